/*
 * Integration tests for ReIndex, run against a live Solr that holds a source core and a target
 * core. The helper product builds a test document, lay uses ReIndex itself to empty a core, index
 * documents and commit them, and all fetches a core's documents keyed by id. The tests of main
 * pass the two cores through the system properties reindex.source and reindex.target, set just
 * before the call, because main is called with no arguments. The other tests call the writer
 * directly and show that connectServer must come before any indexing or clearing.
 */
package org.quabeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

/**
 * Runs against the Solr that solr/start.sh starts.
 */
public class ReIndexTest {
    static final String TARGET = "http://localhost:8983/solr";
    /**
     * SOURCE names a core below the same base URL that TARGET addresses directly.
     */
    static final String SOURCE = TARGET + "/search_shard1_replica1";

    static SolrInputDocument product(String id, String name, String category, int pv, long uptime) {
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", id);
        doc.addField("name", name);
        doc.addField("brand", "brand");
        doc.addField("category", category);
        // int plus float gives a float price from 0.5 to 99.5, for example pv 1234 gives 34.5.
        doc.addField("price", pv % 100 + 0.5f);
        doc.addField("pv", pv);
        // The sid is the id with an "s" prefix, so id "best" yields "sbest", the value SolrApiTest
        // checks.
        doc.addField("sid", "s" + id);
        doc.addField("uptime", new Date(uptime));
        return doc;
    }

    /** Clears the core at url, then sends and commits docs. */
    static void lay(String url, Collection<SolrInputDocument> docs) throws Exception {
        ReIndex writer = new ReIndex();
        writer.connectServer(url);
        writer.clearDocs();
        writer.indexDocs(docs);
        writer.commit();
    }

    static Map<Object, SolrDocument> all(String url) throws Exception {
        Map<Object, SolrDocument> byId = new HashMap<Object, SolrDocument>();
        // The 100000 row limit is above the 12000 documents the largest test lays, so one request
        // returns them all; a repeated id keeps only the last document.
        for(SolrDocument doc : new HttpSolrServer(url).query(new SolrQuery("*:*").setRows(100000)).getResults()) {
            byId.put(doc.getFieldValue("id"), doc);
        }
        return byId;
    }

    /** Two pages of source documents, three to each second, so one second spans the page boundary. */
    @Test(timeout = 60000)
    public void mainCopiesEverySourceDocumentAndEnds() throws Exception {
        Collection<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
        for(int index = 0; index < 12000; ++index) {
            // Each run of three indexes shares one second and differs by milliseconds: index 7
            // gives 7/3=2, so base plus 2000 ms, plus 7%3=1 ms.
            docs.add(product("d" + index, "item " + index, "c" + index % 5, index,
                    1500000000000L + index / 3 * 1000L + index % 3));
        }
        lay(SOURCE, docs);
        // The target is emptied so that everything found in it afterwards came from main.
        lay(TARGET, new ArrayList<SolrInputDocument>());

        System.setProperty("reindex.source", SOURCE);
        System.setProperty("reindex.target", TARGET);
        ReIndex.main(new String[0]);

        Map<Object, SolrDocument> original = all(SOURCE);
        Map<Object, SolrDocument> copied = all(TARGET);
        assertEquals(12000, original.size());
        // Equal id sets show that no document was lost or added.
        assertEquals(original.keySet(), copied.keySet());
        for(SolrDocument doc : original.values()) {
            SolrDocument copy = copied.get(doc.getFieldValue("id"));
            assertEquals(doc.getFieldNames(), copy.getFieldNames());
            for(String fieldName : doc.getFieldNames()) {
                // _version_ is skipped because Solr assigns it anew when a document is written to
                // the target.
                if(!fieldName.equals("_version_")) {
                    assertEquals(doc.getFieldValue(fieldName), copy.getFieldValue(fieldName));
                }
            }
        }
    }

    /** The core strict knows no product fields, so it refuses the batch and main must stop. */
    @Test(expected = SolrServerException.class)
    public void mainStopsWhenTheTargetRefusesABatch() throws Exception {
        lay(SOURCE, Arrays.asList(product("refused", "a", "c", 1, 1000)));
        System.setProperty("reindex.source", SOURCE);
        // The strict core is the target here, so the batch holding the single product document is
        // rejected.
        System.setProperty("reindex.target", TARGET + "/strict");
        ReIndex.main(new String[0]);
    }

    @Test
    public void writesAreSeenOnCommitInUptimeOrderAndCleared() throws Exception {
        ReIndex writer = new ReIndex();
        writer.connectServer(TARGET);
        writer.clearDocs();
        assertTrue(writer.indexDocs(Arrays.asList(product("late", "a", "c", 1, 3000),
                product("early", "b", "c", 1, 1000), product("middle", "c", "c", 1, 2000))));
        // Before commit the indexed documents are not yet visible, so zero are found.
        assertEquals(0, writer.readDocs("*:*").getNumFound());
        writer.commit();
        List<Object> ids = new ArrayList<Object>();
        for(SolrDocument doc : writer.readDocs("*:*")) {
            ids.add(doc.getFieldValue("id"));
        }
        // The expected order follows uptime 1000, 2000, 3000 rather than the order of insertion,
        // so readDocs must return results sorted by ascending uptime.
        assertEquals(Arrays.asList("early", "middle", "late"), ids);
        assertTrue(writer.clearDocs());
        assertEquals(0, writer.readDocs("*:*").getNumFound());
    }

    @Test
    public void writerNeedsOneConnection() {
        ReIndex writer = new ReIndex();
        // With no connection, indexDocs and clearDocs return false instead of failing.
        assertFalse(writer.indexDocs(Arrays.asList(product("unsent", "a", "c", 1, 1000))));
        assertFalse(writer.clearDocs());
        assertTrue(writer.connectServer(TARGET));
        HttpSolrServer first = writer.server;
        // A second connectServer is refused and leaves the first server instance in place.
        assertFalse(writer.connectServer(SOURCE));
        assertSame(first, writer.server);
    }
}

/*
 * Integration tests for SolrApi's search, facet and reconnect behavior against the TARGET core,
 * reusing ReIndexTest's product and lay helpers to reset core contents before each check. counts
 * connects a fresh SolrApi and turns readFacet's values into a map from facet value to count. Most
 * tests lay their own documents, and sampleDocumentsFallIntoTwentyCategories lays the set that
 * Docs generates.
 */
package org.quabeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.quabeno.ReIndexTest.SOURCE;
import static org.quabeno.ReIndexTest.TARGET;
import static org.quabeno.ReIndexTest.lay;
import static org.quabeno.ReIndexTest.product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

/**
 * Runs against the Solr that solr/start.sh starts.
 */
public class SolrApiTest {
    /**
     * Fixed once, when the class loads, at 24 hours before that moment.
     */
    static final long DAY_AGO = System.currentTimeMillis() - 86400000L;

    static Map<String, Long> counts(String q, String field) {
        SolrApi api = new SolrApi();
        api.connectServer(TARGET);
        Map<String, Long> counts = new HashMap<String, Long>();
        for(FacetField.Count count : api.readFacet(q, field).getValues()) {
            counts.put(count.getName(), count.getCount());
        }
        return counts;
    }

    @Test
    public void searchRanksMatchesBestFirstWithListedFields() throws Exception {
        List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
        for(int index = 0; index < 24; ++index) {
            // The 24 cases share the query term but have pv 10 and an uptime 31 days back, while
            // "best" has pv 5000 and an uptime one day back; the test expects "best" to rank
            // first.
            docs.add(product("case" + index, "小米2S 保护壳 " + index, "case", 10, DAY_AGO - 30 * 86400000L));
        }
        docs.add(product("best", "小米2S 手机", "phone", 5000, DAY_AGO));
        docs.add(product("other", "iPhone 5", "phone", 5000, DAY_AGO));
        lay(TARGET, docs);

        SolrApi api = new SolrApi();
        api.connectServer(TARGET);
        SolrDocumentList found = api.readDocs("小米2S");
        // 25 documents match "小米2S" (the 24 cases plus "best", not "iPhone 5"), but only the first
        // page of 20 is returned.
        assertEquals(25, found.getNumFound());
        assertEquals(20, found.size());
        assertEquals("sbest", found.get(0).getFieldValue("sid"));
        HashSet<String> listed = new HashSet<String>(
                Arrays.asList("name", "brand", "price", "sid", "uptime", "pv", "score"));
        float last = Float.MAX_VALUE;
        for(SolrDocument doc : found) {
            assertEquals(listed, new HashSet<String>(doc.getFieldNames()));
            // Scores must be non-increasing from one result to the next.
            assertTrue((Float) doc.getFieldValue("score") <= last);
            last = (Float) doc.getFieldValue("score");
        }
    }

    @Test
    public void facetCountsOnlyMatchingDocuments() throws Exception {
        lay(TARGET, Arrays.asList(product("a", "phone a", "new", 1, DAY_AGO),
                product("b", "phone b", "new", 1, DAY_AGO), product("c", "phone c", "used", 1, DAY_AGO),
                product("d", "case d", "new", 1, DAY_AGO)));
        // "phone" matches a, b and c but not d, so "new" counts 2 and "used" counts 1, and d's
        // "new" is left out.
        Map<String, Long> counts = counts("phone", "category");
        assertEquals(Long.valueOf(2), counts.get("new"));
        assertEquals(Long.valueOf(1), counts.get("used"));
    }

    @Test
    public void sampleDocumentsFallIntoTwentyCategories() throws Exception {
        Docs sample = new Docs();
        sample.createRandDocs();
        lay(TARGET, sample.docs);
        Map<String, Long> counts = counts("*:*", "category");
        // Requires Docs to produce 20 categories of 500 documents each, 10000 in all.
        assertEquals(20, counts.size());
        for(int index = 0; index < 20; ++index) {
            assertEquals(Long.valueOf(500), counts.get("category" + index));
        }
    }

    @Test
    public void breakConnectionLetsConnectServerReachNewAddress() throws Exception {
        lay(SOURCE, Arrays.asList(product("old", "old core", "c", 1, DAY_AGO)));
        lay(TARGET, Arrays.asList(product("new", "new core", "c", 1, DAY_AGO)));
        SolrApi api = new SolrApi();
        api.connectServer(SOURCE);
        // While connected, a second connectServer is refused; breakConnection returns the same
        // api, so the call can be chained.
        assertFalse(api.connectServer(TARGET));
        assertTrue(api.breakConnection().connectServer(TARGET));
        SolrDocumentList found = api.readDocs("core");
        // Both cores hold a name containing "core", so finding only "new" proves the query went to
        // TARGET.
        assertEquals(1, found.size());
        assertEquals("snew", found.get(0).getFieldValue("sid"));
    }
}

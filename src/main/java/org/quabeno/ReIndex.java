/*
 * Copies every document from one Solr server to another. main opens a reader and a writer instance
 * on separate servers, pages through the source with uptime range queries sorted ascending, drops
 * the _version_ field from each result, and buffers the copies. The buffer is sent and committed
 * whenever the running count hits a multiple of 50000, and once more after the loop. Each instance
 * holds its own server, set once by connectServer, which the other methods rely on.
 */
package org.quabeno;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TimeZone;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class ReIndex {
    /**
     * Null until connectServer runs.
     */
    public HttpSolrServer server;
    /**
     * Page size for every query; main adds it to count per page.
     */
    private int rows = 10000;
    
    /**
     * Creates the client only on the first call; later calls return false and keep the existing
     * server.
     */
    public boolean connectServer(String url) {
        if(server != null) {
            return false;
        }
        server = new HttpSolrServer(url);
        return true;
    }
    
    /**
     * Sends the whole collection in one add without committing; returns false when no server is
     * set or the add throws.
     */
    public boolean indexDocs(Collection<SolrInputDocument> docs) {
        if(server == null) {
            return false;
        }
        try {
            server.add(docs.iterator());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    public boolean clearDocs() {
        if(server == null) {
            return false;
        }
        
        try {
            // Deletes every document; the commit makes the deletion visible to searches.
            server.deleteByQuery("*:*");
            server.commit();
        } catch (SolrServerException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Returns null when the query throws, otherwise at most rows documents.
     */
    public SolrDocumentList readDocs(String q) {
        ModifiableSolrParams query = createQuery(q);
        QueryResponse rep;
        try {
            rep = server.query(query);
        } catch (SolrServerException e) {
            e.printStackTrace();
            return null;
        }
        return rep.getResults();
    }
    
    public void commit() throws SolrServerException, IOException {
        server.commit();
    }
    
    private ModifiableSolrParams createQuery(String q) {
        ModifiableSolrParams param = new ModifiableSolrParams();
        param.set("q", q);
        param.set("rows", rows);
        // Ascending uptime order lets main resume each page from the last uptime it saw.
        param.set("sort", "uptime asc");
        return param;
    }
    
    public static void main(String[] argvs) throws SolrServerException, IOException {
        ReIndex reader = new ReIndex();
        reader.connectServer(System.getProperty("reindex.source", "http://source.example/solr/search_shard1_replica1"));
        
        ReIndex writer = new ReIndex();
        writer.connectServer(System.getProperty("reindex.target", "http://192.168.1.30:8080/solr"));
        
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Formats dates in UTC with a trailing Z, the form Solr date range literals take.
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        // An asterisk leaves the lower bound open, so the first page starts at the earliest
        // uptime.
        String uptime = "*";
        int count = 0;
        
        String query = "uptime:[";
        String cs = " TO *]";
        
        long times = 0;
        Collection<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
        // page through the source ordered by uptime, copying documents to the writer in batches
        while(true) {
            SolrDocumentList rsp = reader.readDocs(query + uptime + cs);
            if(rsp == null) {
                throw new SolrServerException("source query failed: " + query + uptime + cs);
            }
            if(rsp.size() <= 0) {
                break;
            }
            for(SolrDocument doc : rsp){
                SolrInputDocument newdoc = new SolrInputDocument();
                for(String fieldName : doc.getFieldNames()){
                    if(fieldName.equals("_version_")) {
                        continue;
                    }
                    newdoc.addField(fieldName, doc.getFieldValue(fieldName));
                }
                docs.add(newdoc);
                // After the page ends, uptime holds the latest value read, which becomes the lower
                // bound of the next range query.
                uptime = fmt.format(doc.getFieldValue("uptime"));
            }
            // Adds the page size rather than the number of documents received; with rows at 10000,
            // count reaches 50000 after the fifth page and triggers a flush.
            count += reader.rows;
            System.out.println(count);
            System.out.println(uptime);
            if(count % 50000 == 0) {
                long starttime = System.currentTimeMillis();
                if(!writer.indexDocs(docs)) {
                    throw new SolrServerException("target refused " + docs.size() + " documents");
                }
                writer.commit();
                long finishtime = System.currentTimeMillis();
                // Only the flushes inside the loop are added to times; the final flush below is
                // not timed.
                times += finishtime - starttime;
                System.out.println(finishtime - starttime);
                // Clearing after a successful commit keeps each batch from being sent twice.
                docs.clear();
            }
            // A page shorter than rows holds the last documents of the source.
            if(rsp.size() < reader.rows) {
                break;
            }
        }
        
        // Sends and commits whatever remains after the last page ends the loop.
        if(!writer.indexDocs(docs)) {
            throw new SolrServerException("target refused " + docs.size() + " documents");
        }
        writer.commit();
        System.out.print("cost time: ");
        System.out.println(times);
    }
}

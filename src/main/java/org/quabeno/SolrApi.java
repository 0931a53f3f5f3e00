/*
 * Runs relevance-ranked eDisMax searches against one Solr server. createQuery builds the shared
 * parameters that both readDocs and readFacet send, and readFacet adds faceting on one field.
 * breakConnection shuts the client down and nulls it so connectServer can open a new one. main
 * connects, runs one fixed query and prints each returned document.
 */
package org.quabeno;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SolrApi {
    public HttpSolrServer server;
    
    public boolean connectServer(String url) {
        if(server != null) {
            return false;
        }
        server = new HttpSolrServer(url);
        return true;
    }
    
    /**
     * Shuts the server down and clears it so connectServer will create a new one; returns this for
     * chaining.
     */
    public SolrApi breakConnection() {
        if(server != null) {
            server.shutdown();
            server = null;
        }
        return this;
    }
    
    /**
     * Returns the facet counts for field over the matching documents, or null when the query
     * throws.
     */
    public FacetField readFacet(String q, String field) {
        ModifiableSolrParams query = createQuery(q);
        query.set("facet", true);
        query.set("facet.field", field);
        QueryResponse rep;
        try {
            rep = server.query(query);
        } catch (SolrServerException e) {
            e.printStackTrace();
            return null;
        }
        return rep.getFacetField(field);
    }
    
    public ModifiableSolrParams createQuery(String q) {
        ModifiableSolrParams param = new ModifiableSolrParams();
        param.set("defType", "edismax");
        // Matches in brand weigh 2 against 1.8 for name.
        param.set("qf", "name^1.8 brand^2");
        // Adds three boosts: 0.8 raised to (age in milliseconds divided by 6e8, minus 3), log(1 +
        // pv), and 1/(price + 1). A document one 6e8 ms old with price 0 gets 1.5625 from recency
        // and 1 from price.
        param.set("bf", "sum(pow(0.8,sub(div(ms(NOW,uptime),6e8),3)),log(sum(1,pv)),div(1,sum(price,1)))");
        // Queries with up to two clauses must match all of them; three to five need half; more
        // than five need 70 percent.
        param.set("mm", "2<50% 5<70%");
        param.set("q", q);
        // Caps each search at 20 documents.
        param.set("rows", 20);
        param.set("fl", "name, brand, price, sid, uptime, pv, score");
        return param;
    }
    
    /**
     * Returns null when the query throws, so callers must check before iterating.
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
    
    /**
     * Prints message directly followed by the string form of o.
     */
    public static final void play(String message, Object o) {
        System.out.println(message + o);
   }
    
    public static void main(String[] argvs) throws SolrServerException, IOException {
        SolrApi api = new SolrApi();
        api.connectServer(System.getProperty("solrapi.url", "http://192.168.1.30:8080/solr"));
        String query = "小米2S";
        SolrDocumentList rsp = api.readDocs(query);
        if(rsp == null) {
            throw new SolrServerException("search failed: " + query);
        }
        for(SolrDocument doc : rsp){
            System.out.println(doc);
        }
    }
}

/*
 * Builds ten thousand synthetic Solr input documents in memory and exposes them through an
 * iterator; createRandDocs must run first, and each further call appends another ten thousand.
 */
package org.quabeno;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.solr.common.SolrInputDocument;

public class Docs {
    Collection<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
    String id = "id";
    String price = "price";
    String name = "name";
    String category = "category";
    
    public void createRandDocs() {
        for(int index = 1; index <= 10000; ++index) {
            SolrInputDocument doc = new SolrInputDocument ();
            doc.addField(id, id + index);
            doc.addField(name, name + index);
            // Category cycles through twenty values and price through 0 to 99, so index 25 gives
            // id25, name25, category5 and price 25.
            doc.addField(category, category + index % 20);
            doc.addField(price, index % 100);
            docs.add(doc);
        }
    }
    
    public Iterator<SolrInputDocument> iterator() {
        return docs.iterator();
    }
    
}

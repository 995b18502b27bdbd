/*
 * Tests IndexingService against a fresh Index in each test: setUp stores an index whose id, path
 * and name come from a new UUID, and tearDown removes it. Index and unindex calls return before
 * the documents are written, because an indexing thread consumes a queue. Tests therefore poll
 * searchIndexCount (through waitForCount), or a Lucene reader, before asserting. The extra field
 * name "author" is passed when indexing, and searches that name that field can then match author
 * values, while plain searches do not.
 */
package test.kacang.services.indexing;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kacang.Application;
import kacang.model.DefaultDataObject;
import kacang.services.indexing.Index;
import kacang.services.indexing.Indexable;
import kacang.services.indexing.IndexingQueue;
import kacang.services.indexing.IndexingService;
import kacang.services.indexing.QueryException;
import kacang.services.indexing.SearchResult;
import kacang.util.JUnitTestCase;
import kacang.util.UuidGenerator;

import org.apache.lucene.index.IndexReader;

/**
 * Indexes a few articles through the scheduler, the queue and the indexing thread, and searches
 * them as a caller would.
 */
public class TestIndexingService extends JUnitTestCase {
    private IndexingService service;
    private Index index;

    /**
     * A small indexable data object.
     */
    public static class Article extends DefaultDataObject implements Indexable {
        private String name;
        private String content;
        private String author;

        public Article(String id, String name, String content, String author) {
            setId(id);
            this.name = name;
            this.content = content;
            this.author = author;
        }

        public boolean isIndexable() {
            return true;
        }

        public String getName() {
            return name;
        }

        public String getIndexableContent() {
            return content;
        }

        public String getAuthor() {
            return author;
        }
    }

    public void setUp() throws Exception {
        service = (IndexingService) Application.getInstance().getService(IndexingService.class);
        String id = UuidGenerator.getInstance().getUuid();
        index = new Index();
        index.setIndexId(id);
        index.setName("articles " + id);
        index.setPath(id);
        // Storing the index creates its directory under the service's base path, as the first test
        // checks.
        service.storeIndex(index);
    }

    public void tearDown() throws Exception {
        service.removeIndex(index);
    }

    private void indexArticles() throws Exception {
        List articles = new ArrayList();
        articles.add(new Article("a1", "Gardening in spring", "Roses need pruning before the spring rains arrive.", "ann"));
        articles.add(new Article("a2", "Spring cleaning", "Open the windows and clean the house.", "bob"));
        service.indexDataObjectCollection(index, articles, new String[] {"author"});
        service.indexDataObject(index, new Article("a3", "Winter roses", "Roses in winter want a sheltered wall.", "ann"), new String[] {"author"});
        // Three articles in all, so the wait ends when all three match the query.
        waitForCount("roses OR spring OR cleaning", 3);
    }

    /**
     * Waits, as a caller would, until the indexing thread has written what was asked.
     */
    private void waitForCount(String query, int count) throws Exception {
        // Polls up to 200 times, 100 ms apart (about 20 seconds). The assertion after the loop
        // fails with both counts shown if the writes never arrive.
        for (int i = 0; i < 200 && service.searchIndexCount(index, query, null) != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, service.searchIndexCount(index, query, null));
    }

    /**
     * Collects each hit's key field and sorts the keys, so the checks do not depend on relevance
     * order.
     */
    private List keys(SearchResult result) {
        List keys = new ArrayList();
        for (int i = 0; i < result.size(); i++) {
            keys.add(result.get(i, IndexingService.FIELD_KEY));
        }
        java.util.Collections.sort(keys);
        return keys;
    }

    public void testIndexIsStoredAndFound() throws Exception {
        assertTrue(new File(service.getIndexingServiceInfo().getIndexBasePath(), index.getPath()).isDirectory());
        assertEquals(index.getName(), service.getIndexWithId(index.getIndexId()).getName());
        assertEquals(index.getIndexId(), service.getIndexWithName(index.getName()).getIndexId());
        // A null id lists every index. Passing this index's id narrows the list to this index
        // alone.
        assertTrue(names(service.getIndexes(null, null, 0, -1)).contains(index.getName()));
        assertEquals(Arrays.asList(new String[] {index.getName()}), names(service.getIndexes(index.getIndexId(), null, 0, -1)));
        service.removeIndex(index);
        assertNull(service.getIndexWithId(index.getIndexId()));
        // The index is stored again so that tearDown still has an index to remove.
        service.storeIndex(index);
    }

    private List names(Collection indexes) {
        List names = new ArrayList();
        for (Iterator i = indexes.iterator(); i.hasNext();) {
            names.add(((Index) i.next()).getName());
        }
        return names;
    }

    public void testSearchFindsIndexedObjectsWithHighlights() throws Exception {
        indexArticles();
        SearchResult result = service.searchIndex(index, "roses", null);
        assertEquals(Arrays.asList(new String[] {"a1", "a3"}), keys(result));
        // The highlight field wraps the matched word in a span with class "hilite", and it keeps
        // the word's case as written in the text.
        assertTrue(result.get(0, "hilite").indexOf("<span class=\"hilite\">Roses</span>") >= 0);
        assertEquals(TestIndexingService.Article.class.getName(), result.get(0, IndexingService.FIELD_CLASS));
        assertEquals(Arrays.asList(new String[] {"a2"}), keys(service.searchIndex(index, "bob", new String[] {"author"})));
        // Without "author" in the fields, a search for the author name finds nothing.
        assertEquals(0, service.searchIndex(index, "bob", null).size());

        // A page of one hit is returned, while getTotalSize still reports all three matches.
        SearchResult page = service.searchIndex(index, "roses OR spring", null, null, 1, 1);
        assertEquals(1, page.size());
        assertEquals(3, page.getTotalSize());
        assertEquals(3, service.searchIndexCount(index, "roses OR spring", null));
    }

    public void testUnindexRemovesDocuments() throws Exception {
        indexArticles();
        // A value that is not an indexing message is pushed straight onto the queue. The waits
        // that follow show that the thread still handles the later requests.
        IndexingQueue.getInstance().push("not a message");
        service.unindexDataObject(index, "a1");
        waitForCount("roses OR spring OR cleaning", 2);
        // Removes every document whose author field is "bob", which leaves only a3.
        service.unindex(index, new String[] {"author"}, new String[] {"bob"});
        waitForCount("roses OR spring OR cleaning", 1);
        assertEquals(Arrays.asList(new String[] {"a3"}), keys(service.searchIndex(index, "roses", null)));
    }

    public void testOptimizeMergesSegments() throws Exception {
        indexArticles();
        File path = new File(service.getIndexingServiceInfo().getIndexBasePath(), index.getPath());
        service.optimizeIndex(index);
        // Optimizing also runs on the indexing thread, so the directory is polled until Lucene
        // reports a single optimized index.
        for (int i = 0; i < 200 && !optimized(path); i++) {
            Thread.sleep(100);
        }
        assertTrue(optimized(path));
        assertEquals(3, service.searchIndexCount(index, "roses OR spring OR cleaning", null));
    }

    private boolean optimized(File path) throws Exception {
        // A reader is opened for each check and closed in finally, so repeated polling does not
        // leave files open.
        IndexReader reader = IndexReader.open(path);
        try {
            return reader.isOptimized();
        }
        finally {
            reader.close();
        }
    }

    public void testBadQueryAndEmptyIndex() throws Exception {
        assertEquals(0, service.searchIndex(index, "roses", null).size());
        assertEquals(0, service.searchIndexCount(index, "roses", null));
        try {
            // The unbalanced parenthesis makes the query fail to parse, and the error message
            // includes the query text.
            service.searchIndex(index, "name:(roses", null);
            fail("the query does not parse");
        }
        catch (QueryException e) {
            assertTrue(e.getMessage().indexOf("name:(roses") >= 0);
        }
    }

    public void testIndexerStopsAndStarts() throws Exception {
        assertTrue(service.getIndexingServiceInfo().isIndexerActive());
        // The active flag changes at once, but the thread named "IndexingThread" may take a while
        // to end, so it is polled for up to about 5 seconds.
        service.stopIndexer();
        assertFalse(service.getIndexingServiceInfo().isIndexerActive());
        for (int i = 0; i < 50 && indexerAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(indexerAlive());
        service.startIndexer();
        assertTrue(service.getIndexingServiceInfo().isIndexerActive());
        // After a restart, indexing completes and the queue drains to zero.
        indexArticles();
        assertEquals(0, service.getIndexingServiceInfo().getQueueSize());
    }

    private boolean indexerAlive() {
        // Ten spare slots leave room for threads started while enumerating, since enumerate fills
        // at most the array's length.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int count = Thread.enumerate(threads);
        for (int i = 0; i < count; i++) {
            if ("IndexingThread".equals(threads[i].getName()) && threads[i].isAlive()) {
                return true;
            }
        }
        return false;
    }
}

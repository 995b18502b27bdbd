package kacang.services.indexing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kacang.Application;
import kacang.model.DaoException;
import kacang.model.DataObject;
import kacang.services.DefaultService;
import kacang.services.scheduling.JobSchedule;
import kacang.services.scheduling.JobTaskData;
import kacang.services.scheduling.SchedulingService;
import kacang.util.Log;
import kacang.util.UuidGenerator;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.w3c.tidy.Tidy;

/**
 * The indexing service.
 */
public class IndexingService extends DefaultService {
    /**
     * Identifier under which this service is registered.
     */
    public static final String SERVICE_ID = "kacang.services.indexing";
    
    public static final String FIELD_KEY = "key";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_CLASS = "class";
    public static final String FIELD_SUMMARY = "summary";
    public static final String QM_INDEX_DATA_OBJECTS = "index-data-objects";
    public static final String QM_UNINDEX = "unindex";
    public static final String QM_OPTIMIZE = "optimize";

    private Log log = Log.getLog(getClass());
    private String indexBasePath;
    private IndexingThread indexer;
    private IndexingQueue queue;

    public static final String PROPERTY_INDEX_BASE_PATH = "services.indexing.index-base-path";
    public static final String PROPERTY_START_INDEXING_THREAD = "services.indexing.start-indexing-thread";

    /**
     * Property key for the retry interval.
     */
    public static final String PROPERTY_RETRY_INTERVAL = "services.indexing.retry-interval";

    /**
     * Property key for the maximum number of retries.
     */
    public static final String PROPERTY_MAX_RETRY_COUNT = "services.indexing.retry-count";

    /**
     * Default retry interval.
     */
    public static final int DEFAULT_RETRY_INTERVAL = 5;

    /**
     * Default maximum number of retries.
     */
    public static final int DEFAULT_MAX_RETRY_COUNT = 10;

    /**
     * Initialize the service.
     */
    public void init() {
        Application application = Application.getInstance();

            // get the base index path
        try {
            String indexPath = application.getProperty(PROPERTY_INDEX_BASE_PATH);
            File file = null;
            if (indexPath != null) {
                file = new File(indexPath);
            } else {
                // Without the property, the index lives under WEB-INF/data/index of the deployed
                // application.
                file = new File(application.getApplicationRealPath(),"/WEB-INF/data/index");
            }
            // Resolves a relative or dotted path to a canonical form. This form is also used as
            // the Lucene lock directory.
            this.indexBasePath = file.getCanonicalPath();
            log.debug("index-base-path set to "+indexBasePath);

            // set lock dir to same as index base path
            System.setProperty("org.apache.lucene.lockDir", this.indexBasePath);
        } catch (IOException e) {
            // On failure indexBasePath stays null. Index paths then resolve through File(null,
            // child), i.e. relative to the working directory.
            log.error("index-base-path property not set for this module");
        }

        // instantiate indexing queue
        this.queue = IndexingQueue.getInstance();

        // start indexer thread
        if ("true".equalsIgnoreCase(application.getProperty(PROPERTY_START_INDEXING_THREAD))) {
            // The thread starts only when the property equals "true", ignoring case. Otherwise
            // queued messages are not consumed by this service.
            log.info("Starting indexing thread");
            startIndexer();
        }
    }

    /**
     * Destroy the service.
     */
    public void destroy() {
        stopIndexer();
    }

    /**
     * Clean up resources used by this indexing service.
     */
    public void finalize() {
        this.destroy();
    }

    /**
     * Starts the indexing thread.
     */
    public void startIndexer() {
        // Guards against starting a second thread while one is registered.
        if (this.indexer == null) {
            this.indexer = new IndexingThread(this, this.queue);

            // set retry interval
            int retryInterval = DEFAULT_RETRY_INTERVAL;
            String retryIntervalProperty = Application.getInstance().getProperty(PROPERTY_RETRY_INTERVAL);
            if (retryIntervalProperty != null) {
                try {
                    // A value that does not parse as an int falls back to the default. Zero and
                    // negative values are passed through unchanged.
                    retryInterval = Integer.parseInt(retryIntervalProperty);
                }
                catch (Exception e) {
                    retryInterval = DEFAULT_RETRY_INTERVAL;
                }
            }
            this.indexer.setRetryInterval(retryInterval);

            // set maximum number of retries
            int maxRetries = DEFAULT_MAX_RETRY_COUNT;
            String maxRetryProperty = Application.getInstance().getProperty(PROPERTY_MAX_RETRY_COUNT);
            if (maxRetryProperty != null) {
                try {
                    maxRetries = Integer.parseInt(maxRetryProperty);
                }
                catch (Exception e) {
                    maxRetries = DEFAULT_MAX_RETRY_COUNT;
                }
            }
            this.indexer.setMaxRetryCount(maxRetries);

            // start indexing thread
            this.indexer.start();
        }
    }

    /**
     * Stops the indexing thread.
     */
    public void stopIndexer() {
        if (this.indexer != null) {
            // The thread is flagged to stop and woken from its wait on the queue. It is not
            // joined, so it may still be running when this returns.
            this.indexer.setShutdown(true);

            synchronized(this.queue) {
                this.queue.notifyAll();
            }

            // Clearing the field lets startIndexer create a new thread afterwards.
            this.indexer = null;
        }
    }

    /**
     * Get basic info from the indexing service.
     *
     * @return IndexingServiceInfo
     */
    public IndexingServiceInfo getIndexingServiceInfo() {
        IndexingServiceInfo info = new IndexingServiceInfo();

        // Reflects only whether a thread is registered, not whether it is still alive.
        info.setIndexerActive(this.indexer != null);
        info.setIndexBasePath(this.indexBasePath);
        info.setQueue(this.queue);
        info.setQueueSize(this.queue.size());

        return info;
    }

    /**
     * Perform a search in this Index.
     *
     * @param index The index to apply the search against.
     * @param query The QueryParser formatted query string.
     * @param fields An array of fields that the search is to be performed on.
     * If this value is null it will search the FIELD_NAME and FIELD_SUMMARY fields.
     * @return SearchResult A SearchResult object containing the search results.
     * @throws kacang.services.indexing.QueryException if there is an error parsing query.
     * @throws kacang.services.indexing.IndexingException if there is an error with indexing operations.
     */
    public SearchResult searchIndex(Index index, String query, String[] fields) throws QueryException, IndexingException {
        // start 0 with maxResults -1 returns every hit, sorted by relevance.
        return searchIndex(index, query, fields, null, 0, -1);
    }

    /**
     * Perform a search in this Index.
     *
     * @param index The index to apply the search against.
     * @param query The QueryParser formatted query string.
     * @param fields An array of fields that the search is to be performed on.
     * If this value is null it will search the FIELD_NAME and FIELD_SUMMARY fields.
     * @param sort If non-empty, the results are sorted by date in descending order.
     * If this value is null or empty the results will be sorted by relevancy.
     * @param start The start point of the search results to return.
     * @param maxResults The maximum number of search results to return.
     * @return SearchResult A SearchResult object containing the search results.
     * @throws kacang.services.indexing.QueryException if there is an error parsing query.
     * @throws kacang.services.indexing.IndexingException if there is an error with indexing operations.
     */
    public SearchResult searchIndex(Index index, String query, String[] fields, String sort, int start, int maxResults) throws QueryException, IndexingException {
        IndexSearcher searcher = null;
        Hits hits = null;
        String indexPath = null;
        try {
            if (query == null) throw new QueryException("Query cannot be null");

            // get index path
            indexPath = new File(getIndexingServiceInfo().getIndexBasePath(), index.getPath()).getAbsolutePath();
            // Opened per call and always closed in the finally block.
            searcher = new IndexSearcher(indexPath);

            // create query
            BooleanQuery booleanQuery = new BooleanQuery();
            // Each field is parsed on its own with AND between terms, and the per-field queries
            // are joined with SHOULD, so a hit needs every term within a single field. For "foo
            // bar" on name and summary, a document with both words in its name matches, but one
            // with "foo" only in its name and "bar" only in its summary does not. An empty array
            // yields a query with no clauses.
            if (fields != null) {
                for (int fieldIndex=0; fieldIndex<fields.length; fieldIndex++) {
                    QueryParser parser = new QueryParser(fields[fieldIndex], new KacangAnalyzer());
                    parser.setDefaultOperator(QueryParser.AND_OPERATOR);
                    booleanQuery.add(parser.parse(query), BooleanClause.Occur.SHOULD);
                }
            }
            else {
                QueryParser parser = new QueryParser(FIELD_NAME, new KacangAnalyzer());
                parser.setDefaultOperator(QueryParser.AND_OPERATOR);
                booleanQuery.add(parser.parse(query), BooleanClause.Occur.SHOULD);
                parser = new QueryParser(FIELD_SUMMARY, new KacangAnalyzer());
                parser.setDefaultOperator(QueryParser.AND_OPERATOR);
                booleanQuery.add(parser.parse(query), BooleanClause.Occur.SHOULD);
            }

            // do search
            if (sort!=null && sort.trim().length()>0) {
                Sort sortField = new Sort("date", true);
                hits = searcher.search(booleanQuery, sortField);
            }
            else {
                hits = searcher.search(booleanQuery);
            }

            // get sub list
            if (start > hits.length()) {
                start = 0;
            }
            int end = start + maxResults;
            if (maxResults < 0 || end < 0 || end > hits.length()) {
                end = hits.length();
            }

            // create result object
            SearchResult searchResult = new SearchResult();
            // Total size counts all hits, not just the returned page.
            searchResult.setTotalSize(hits.length());

            KacangAnalyzer analyzer = new KacangAnalyzer();
            // One tidy instance is configured once and reused for every item in the page.
            Tidy tidy = new Tidy();
            tidy.setXHTML(false);
            tidy.setQuiet(true);
            tidy.setShowWarnings(false);

            for (int i=start; i<end; i++) {
                SearchResultItem searchResultItem = new SearchResultItem();
                searchResultItem.setScore(new Float(hits.score(i)));

                // set fields
                Map valueMap = new HashMap();
                // Copies every stored field by name. A repeated field name keeps its last value.
                Enumeration fieldEnum = hits.doc(i).fields();
                while (fieldEnum.hasMoreElements()) {
                    Field field = (Field) fieldEnum.nextElement();
                    valueMap.put(field.name(), field.stringValue());
                }

                // hilite summary
                QueryScorer scorer = new QueryScorer(booleanQuery);
                SimpleHTMLFormatter formatter = new SimpleHTMLFormatter("<span class=\"hilite\">", "</span>");
                Highlighter highlighter = new Highlighter(formatter, scorer);
                // Fragments are about 50 characters long. Up to 5 of the best fragments are joined
                // with "...".
                Fragmenter fragmenter = new SimpleFragmenter(50);
                highlighter.setTextFragmenter(fragmenter);
                // Every hit is expected to carry a stored summary field, since a StringReader
                // cannot be built from null.
                String summary = hits.doc(i).get(FIELD_SUMMARY);
                TokenStream tokenStream = analyzer.tokenStream("f", new StringReader(summary));
                String result = null;
                try {
                    result = highlighter.getBestFragments(tokenStream, summary, 5, "...");

                } catch (Exception e) {
                    log.debug("Error hiliting search result", e);
                    // If highlighting fails, the whole unmarked summary is shown instead.
                    result = summary;
                }

                // run the output through tidy if it ends with an unclosed tag
                StringWriter writer = new StringWriter();
                writer.write(result);
                writer.close();
                String output = writer.getBuffer().toString();
                // A fragment cut inside a tag leaves a '<' after the last '>', e.g. "a <b>c</b> d
                // <i". Only then is the text passed through tidy. Text with no '<', or whose tags
                // all close, is kept as is.
                int idx = output.lastIndexOf("<");
                if (idx >= 0) {
                    int idx2 = output.lastIndexOf(">");
                    if(idx > idx2) {
                        // getBytes and out.toString both use the platform default charset, so the
                        // round trip through tidy keeps the characters consistent.
                        ByteArrayInputStream in = new ByteArrayInputStream(output.getBytes());
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        tidy.parse(in, out);
                        output = out.toString();
                    }
                }

                // set value map
                valueMap.put("hilite", output);
                searchResultItem.setValueMap(valueMap);

                // add to result
                searchResult.add(searchResultItem);
            }

            return searchResult;
        }
        catch (ParseException e) {
            // The query text is kept in the message, but the parse cause is not chained.
            throw new QueryException("Could not parse query string '"+query+"'");
        }
        catch (IOException e) {
            throw new IndexingException(e.toString());
        }
        finally {
            try {
                // Close failures are swallowed so they do not replace the result or the original
                // exception.
                if (searcher != null) searcher.close();
            }
            catch (IOException e) {}
        }
    }

    /**
     * Get the total number of hits for a search.
     *
     * @param index The index to apply the search against.
     * @param query The QueryParser formatted query string.
     * @param fields An array of fields that the search is to be performed on.
     * If this value is null it will search the FIELD_NAME and FIELD_SUMMARY fields.
     * @return int The total number of hits for this search.
     * @throws kacang.services.indexing.QueryException if there is an error parsing query.
     * @throws kacang.services.indexing.IndexingException if there is an error with indexing operations.
     */
    public int searchIndexCount(Index index, String query, String[] fields) throws QueryException, IndexingException {
        IndexSearcher searcher = null;
        Hits hits = null;
        String indexPath = null;
        int count = 0;
        try {
            // The query is built exactly as in searchIndex, but without sorting or paging.
            if (query == null) throw new QueryException("Query cannot be null");

            // get index path
            indexPath = new File(getIndexingServiceInfo().getIndexBasePath(), index.getPath()).getAbsolutePath();
            searcher = new IndexSearcher(indexPath);

            // create query
            BooleanQuery booleanQuery = new BooleanQuery();
            if (fields != null) {
                for (int fieldIndex=0; fieldIndex<fields.length; fieldIndex++) {
                    QueryParser parser = new QueryParser(fields[fieldIndex], new KacangAnalyzer());
                    parser.setDefaultOperator(QueryParser.AND_OPERATOR);
                    booleanQuery.add(parser.parse(query), BooleanClause.Occur.SHOULD);
                }
            }
            else {
                QueryParser parser = new QueryParser(FIELD_NAME, new KacangAnalyzer());
                parser.setDefaultOperator(QueryParser.AND_OPERATOR);
                booleanQuery.add(parser.parse(query), BooleanClause.Occur.SHOULD);
                parser = new QueryParser(FIELD_SUMMARY, new KacangAnalyzer());
                parser.setDefaultOperator(QueryParser.AND_OPERATOR);
                booleanQuery.add(parser.parse(query), BooleanClause.Occur.SHOULD);
            }

            // do search
            hits = searcher.search(booleanQuery);

            count = hits.length();
            return count;
        }
        catch (ParseException e) {
            throw new QueryException("Could not parse query string '"+query+"'");
        }
        catch (IOException e) {
            throw new IndexingException(e.toString());
        }
        finally {
            try {
                if (searcher != null) searcher.close();
            }
            catch (IOException e) {}
        }
    }

    /**
     * Index a data object.
     *
     * @param index The index to add the object to.
     * @param dataObject The data object to be indexed.
     * @param fields An array of fields to index.
     * @throws IndexingException
     */
    public void indexDataObject(Index index, DataObject dataObject, String[] fields) throws IndexingException {
        // The single object is wrapped in a collection so it goes through the same scheduling
        // path.
        Collection dataObjects = new HashSet();
        dataObjects.add(dataObject);
        indexDataObjectCollection(index, dataObjects, fields);
    }

    /**
     * Index a collection of data objects.
     *
     * @param index The index to add the objects to.
     * @param dataObjects A collection of data objects.
     * @param fields An array of fields to index.
     * @throws IndexingException
     */
    public void indexDataObjectCollection(Index index, Collection dataObjects, String[] fields) throws IndexingException {
        // A null index is logged and ignored rather than thrown.
        if (index == null) {
            log.warn("Index is null");
            return;
        }
        try {
            // A fresh UUID in the name gives each call its own one-shot job. The group collects
            // the jobs of one index under its name.
            String uuid = UuidGenerator.getInstance().getUuid();
            JobSchedule jobSched = new JobSchedule("Indexing: " + uuid , JobSchedule.SECONDLY);
            jobSched.setGroup("Indexing: " + index.getName());
            jobSched.setRepeatCount(0);

            // make a copy of the collection
            Collection tempDataObjects = new ArrayList(dataObjects);

            // insert data
            JobTaskData message = new JobTaskData();
            // These keys must match the ones IndexingTask reads and forwards to the queue.
            message.put("queue-message", QM_INDEX_DATA_OBJECTS);
            message.put("index-id", index.getIndexId());
            // This is a shallow copy, so the caller can change its collection after the call
            // without affecting the queued job. The data objects themselves are shared.
            message.put("data-objects", tempDataObjects);
            message.put("fields", fields);

            IndexingTask jobTask = new IndexingTask();
            jobTask.setName("Indexing: " + uuid);
            jobTask.setGroup("Indexing: " + index.getName());
            jobTask.setJobTaskData(message);

            // get scheduling service
            Application app = Application.getInstance();
            SchedulingService schedServ = (SchedulingService)app.getService(SchedulingService.class);

            // delete the old job task if any
            schedServ.deleteJobTask(jobTask);
            // The work runs later as a scheduled job, so this returns before indexing happens.
            // Failures during indexing are not reported to the caller.
            schedServ.scheduleJob(jobTask, jobSched);
        }
        catch (Exception e) {
            log.error("Error indexing objects", e);
            throw new IndexingException("Error indexing objects", e);
        }
    }

    /**
     * Unindex a data object from the specified index.
     *
     * @param index The index to remove the object from.
     * @param objectId The id of the data object to be unindexed.
     * @throws IndexingException
     */
    public void unindexDataObject(Index index, String objectId) throws IndexingException {
        // Unindexing by id matches documents on the key field.
        String[] fields = new String[] {FIELD_KEY};
        String[] values = new String[] {objectId};

        unindex(index, fields, values);
    }

    /**
     * Unindex an object from the specified index.
     *
     * @param index The index to remove the object from.
     * @param fields The list of fields to unindex
     * @param values The list of values to unindex
     * @throws IndexingException
     */
    public void unindex(Index index, String[] fields, String[] values) throws IndexingException {
        if (index == null) {
            log.warn("Index is null");
            return;
        }
        try {
            String uuid = UuidGenerator.getInstance().getUuid();
            JobSchedule jobSched = new JobSchedule("Unindexing: " + uuid , JobSchedule.SECONDLY);
            jobSched.setGroup("Unindexing: " + index.getName());
            jobSched.setRepeatCount(0);

            // unindex data
            JobTaskData message = new JobTaskData();
            message.put("queue-message", QM_UNINDEX);
            message.put("index-id", index.getIndexId());
            // Fields and values are passed to the queue as given.
            message.put("fields", fields);
            message.put("values", values);

            IndexingTask jobTask = new IndexingTask();
            jobTask.setName("Unindexing: " + uuid);
            jobTask.setGroup("Unindexing: " + index.getName());
            jobTask.setJobTaskData(message);

            // get scheduling service
            Application app = Application.getInstance();
            SchedulingService schedServ = (SchedulingService)app.getService(SchedulingService.class);

            // delete the old job task if any
            schedServ.deleteJobTask(jobTask);
            schedServ.scheduleJob(jobTask, jobSched);
        }
        catch (Exception e) {
            log.error("Error unindexing objects", e);
            throw new IndexingException("Error unindexing objects", e);
        }
    }

    /**
     * Optimize the specified index.
     *
     * @param index The index to be optimized.
     * @throws IndexingException
     */
    public void optimizeIndex(Index index) throws IndexingException {
        // No null check here: a null index raises a NullPointerException, which the catch below
        // wraps in an IndexingException.
        try {
            String uuid = UuidGenerator.getInstance().getUuid();
            JobSchedule jobSched = new JobSchedule("OptimizingIndex: " + uuid , JobSchedule.SECONDLY);
            jobSched.setGroup("OptimizingIndex: " + index.getName());
            jobSched.setRepeatCount(0);

            // optimize index
            JobTaskData message = new JobTaskData();
            message.put("queue-message", QM_OPTIMIZE);
            message.put("index-id", index.getIndexId());

            IndexingTask jobTask = new IndexingTask();
            jobTask.setName("OptimizingIndex: " + uuid);
            jobTask.setGroup("OptimizingIndex: " + index.getName());
            jobTask.setJobTaskData(message);

            // get scheduling service
            Application app = Application.getInstance();
            SchedulingService schedServ = (SchedulingService)app.getService(SchedulingService.class);

            // delete the old job task if any
            schedServ.deleteJobTask(jobTask);
            schedServ.scheduleJob(jobTask, jobSched);
        }
        catch (Exception e) {
            log.error("Error optimizing index", e);
            throw new IndexingException("Error optimizing index", e);
        }
    }

    /**
     * Store (create or update) the specified index.
     *
     * @param index The index to storeIndex.
     * @throws IndexingException If the index could not be stored.
     */
    public void storeIndex(Index index) throws IndexingException {
        IndexingDao dao = (IndexingDao) getDao();
        String indexPath = null;
        try
        {
        	// An update touching 0 rows means the index is new. In that case the directory and an
        	// empty Lucene index are created before the row is inserted, so a failed creation
        	// leaves no row behind. For an existing index only the row is updated and the
        	// directory is left alone.
        	if (dao.updateIndex(index) == 0) {
        		try {
        			File file = new File(getIndexingServiceInfo().getIndexBasePath(), index.getPath());
        			file.mkdirs();
        			indexPath = file.getAbsolutePath();
        			// create=true replaces any index already at this path. The null analyzer is
        			// acceptable because no documents are added before close.
        			IndexWriter indexWriter = new IndexWriter(indexPath, null, true); // to create index
        			indexWriter.close();
        			dao.insertIndex(index);
        		}
        		catch (IOException e) {
        			throw new IndexingException("Could not create index writer at "+indexPath);
        		}
        	}

        }
        catch (DaoException e)
        {
            // The DAO cause is not chained, only the index id is kept.
            throw new IndexingException("Could not store index "+index.getIndexId());
        }
    }

    /**
     * Remove the specified index.
     *
     * @param index The index to removeIndex.
     * @throws IndexingException If the index could not be removed.
     */
    public void removeIndex(Index index) throws IndexingException {
        IndexingDao dao = (IndexingDao) getDao();
        try
        {
            File file = new File(getIndexingServiceInfo().getIndexBasePath(), index.getPath());
            // The index's files go first, as File.delete removes only an empty directory. The
            // result is not checked, and the database row is deleted either way.
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    files[i].delete();
                }
                file.delete();
            }
            dao.deleteIndex(index.getIndexId());
        }
        catch (DaoException e)
        {
            throw new IndexingException("Could not remove index "+index.getIndexId());
        }
    }

    /**
     * Get index with specified indexId. The index must be stored in order
     * to be successfully retrieved.
     *
     * @param indexId The indexId of the index to be retrieved.
     * @return Index
     * @throws IndexingException If error occured retrieving index.
     */
    public Index getIndexWithId(String indexId) throws IndexingException {
        IndexingDao dao = (IndexingDao) getDao();
        try
        {
            Index index = dao.loadIndexWithId(indexId);

            if (index != null) {
                // A stored index whose directory is missing gets a fresh, empty index created on
                // load, so later searches have a directory to open.
                File indexPath = new File(getIndexingServiceInfo().getIndexBasePath(), index.getPath());

                if (!indexPath.exists()) {
                    indexPath.mkdirs();
                    IndexWriter writer = new IndexWriter(indexPath, null, true);
                    writer.close();
                }
            }

            return index;
        }
        catch (Exception e)
        {
            // Catches both DAO and IndexWriter failures and reports them under the id.
            throw new IndexingException("Error loading index with indexId of "+indexId);
        }
    }

    /**
     * Get index with specified name. The index must be stored in order
     * to be successfully retrieved.
     *
     * @param indexName The name of the index to be retrieved.
     * @return Index
     * @throws IndexingException If error occured retrieving index.
     */
    public Index getIndexWithName(String indexName) throws IndexingException {
        IndexingDao dao = (IndexingDao) getDao();
        try
        {
            Index index = dao.loadIndexWithName(indexName);

            if (index != null) {
                File indexPath = new File(getIndexingServiceInfo().getIndexBasePath(), index.getPath());

                if (!indexPath.exists()) {
                    indexPath.mkdirs();
                    IndexWriter writer = new IndexWriter(indexPath, null, true);
                    writer.close();
                }
            }

            return index;
        }
        catch (Exception e)
        {
            throw new IndexingException("Error loading index called "+indexName);
        }
    }
    /**
     * Get a collection of indexes, optinally by some search criteria. A start and
     * maxResults parameter can be set for paging purposes.
     *
     * @param query A search query. E.g, forums.
     * @param sortBy The field to sort collection by. A null or empty string value
     * will result in the indexes being sorted by their names.
     * @param start The start record.
     * @param maxResults The number of records to return.
     * @return Collection of Index objects.
     * @throws IndexingException
     */
    public Collection getIndexes(String query, String sortBy, int start, int maxResults) throws IndexingException {

        // A negative start is clamped to 0. maxResults is passed to the DAO unchanged.
        start = start < 0 ? 0 : start;

        String sqlQuery;
        Object[] params;
        // Matches the text as a substring of the name or path, e.g. "forum" is bound as "%forum%".
        // Any % or _ inside the text keeps its LIKE meaning.
        if (query != null && query.trim().length() > 0) {
            sqlQuery = "name LIKE ? OR path LIKE ?";
            params = new Object[] {"%" + query + "%", "%" + query + "%"};
        }
        else {
            // Always-true condition, so a blank query lists every index.
            sqlQuery = "1=1";
            params = new Object[0];
        }

        // A blank sort falls back to name. Any other value is passed to the DAO as given.
        if (sortBy == null || sortBy.trim().length() == 0) {
            // sort by indexname
            sortBy = "name";
        }

        IndexingDao dao = (IndexingDao) getDao();
        try
        {
            return dao.loadIndexes(sqlQuery, params, sortBy, start, maxResults);
        }
        catch (DaoException e)
        {
            throw new IndexingException("Error loading indexes");
        }
   }

}

package kacang.services.indexing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kacang.util.Log;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * This thread takes items from the indexing queue and processes it.
 */
public class IndexingThread extends Thread {
    /** Format to use for a Date. */
    public static final String DATE_FORMAT = "yyyyMMdd";

    /** Log for this class. */
    private Log log;

    /** Indexing queue. */
    private IndexingQueue queue;

    /** Shutdown flag. */
    private volatile boolean shutdown;

    /** Indexing Service. */
    private IndexingService ih;

    private int retryInterval = 5;
    private int maxRetryCount = 10;

    /**
     * Constructs a new Indexing Thread.
     *
     * @param ih Indexing Service
     * @param queue indexing queue to read messages from
     */
    public IndexingThread(IndexingService ih, IndexingQueue queue) {
        // Daemon, so a thread left waiting on the queue does not keep the JVM from exiting. Lowest
        // priority, so indexing yields to other threads.
        log = Log.getLog(getClass());
        setName("IndexingThread");
        setDaemon(true);
        setPriority(MIN_PRIORITY);
        this.ih = ih;
        this.queue = queue;
        shutdown = false;
    }

    /**
     * Processes queue messages until shutdown.
     */
    public void run() {
        log.info("Indexing thread started");

        // Errors are logged and the loop carries on; only the shutdown flag or a RuntimeException
        // ends it.
        while (!shutdown) {
            // Wait for queue to become active
            try {
                log.debug("Waiting for item in indexing queue");
                // wait() must hold the queue's monitor. An interrupt only ends the wait early; the
                // loop then checks the queue size and the shutdown flag. Messages left from an
                // earlier pass are taken at once.
                synchronized (queue) {
                    if (queue.size() == 0) {
                        queue.wait();
                    }
                }
            } catch (InterruptedException e) {}

            try {
                // If queue is empty, wait again
                if (queue.size() == 0) {
                    log.debug("Indexing queue is empty");
                    continue;
                }

                // Cycle through the messages in the indexing queue
                int retryCount = 0;
                while (queue.size() > 0 && !shutdown) {
                    log.debug("Indexing queue processing "+queue.size()+" items");
                    // Peek, not pop: the message stays at the head until it succeeds, runs out of
                    // retries or is rejected, so a retry reads the same message.
                    Object obj = (Object) queue.peek();
                    boolean successful = true;

                    if (obj instanceof Map) {
                        Map messageMap = (Map) obj;
                        String queueMessage = (String) messageMap.get("queue-message");

                        // process indexable objects
                        if (IndexingService.QM_INDEX_DATA_OBJECTS.equals(queueMessage)) {
                            successful = processIndexableObjects((String) messageMap.get("index-id"),
                                                         (Collection) messageMap.get("data-objects"),
                                                         (String[]) messageMap.get("fields"));
                        }

                        // unindex (delete) objects
                        else if (IndexingService.QM_UNINDEX.equals(queueMessage)) {
                            successful = processUnindex((String) messageMap.get("index-id"),
                                                         (String[]) messageMap.get("fields"),
                                                         (String[]) messageMap.get("values"));
                        }

                        // optimize index
                        else if (IndexingService.QM_OPTIMIZE.equals(queueMessage)) {
                            successful = processOptimize((String) messageMap.get("index-id"));
                        }

                        // error processing message
                        else {
                            // Popped before throwing, so an unknown message is dropped instead of
                            // being read again on the next pass.
                            queue.pop();
                            throw new IndexingException("Unknown queue message "+queueMessage);
                        }

                        int retryInterv = getRetryInterval();
                        int maxRetries = getMaxRetryCount();

                        // A retry interval of zero or less turns retries off. With the defaults of
                        // 5 seconds and 10 retries, a failing message is tried 11 times, with
                        // about 50 seconds of sleeping, before it is dropped.
                        if (!successful && retryInterv > 0 && retryCount < maxRetries) {
                            // wait for seconds before processing again
                            Thread.sleep(retryInterv * 1000);
                            retryCount++;
                            log.debug("Waited for "+retryInterv+" seconds, retry number "+retryCount);
                            continue; // process the same message again
                        }

                        // Reached on success, on giving up, or when retries are off; in every case
                        // the message leaves the queue.
                        queue.pop();
                        if (retryCount >= maxRetries) {
                            log.debug("Maximum retries "+maxRetries+" reached, ignoring item");
                        }

                        retryCount = 0;
                    }
                    else {
                        // dropped like an unknown message, so the messages behind it still run
                        queue.pop();
                        throw new IndexingException("Invalid queue message object type "+obj.getClass().getName());
                    }
                }

                log.debug("Indexing queue processing completed");
            }
            catch (IndexingException e) {
                log.error("Indexing exception in IndexingThread", e);
            }
            catch (RuntimeException e) {
                log.error("Exception in IndexingThread", e);
                throw e;
            }
            catch (Exception e) {
                log.error("Exception in IndexingThread", e);
            }
        }

        log.info("Indexing thread stopped");
    }

    /**
     * @return Retry Interval in seconds
     */
    public int getRetryInterval() {
        return retryInterval;
    }

    /**
     * Assign Retry Interval.
     * @param retryInterval Retry Interval in seconds
     */
    public void setRetryInterval(int retryInterval) {
        // Read again for every message, so a change applies from the next message on.
        this.retryInterval = retryInterval;
    }

    /**
     * @return Maximum retry count
     */
    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * Assign maximum retry count.
     * @param maxRetryCount Maximum retry count
     */
    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    /**
     * Processes the indexable objects
     *
     * @param indexId ID of the index
     * @param objects Collection of Indexable objects to index
     * @param fields set of field names to take the value from
     * @return TRUE when done processing, FALSE if the index could not be loaded or an I/O error occurred.
     */
    private boolean processIndexableObjects(String indexId, Collection objects, String[] fields) {
        // Returns false only for index lookup and I/O failures, which the run loop retries. A
        // missing index directory, or objects that cannot be indexed, still count as success.
        IndexWriter iw = null;
        boolean successful = true;

        try {
            Index index = ih.getIndexWithId(indexId);
            File indexPath = new File(ih.getIndexingServiceInfo().getIndexBasePath(), index.getPath());
            if (indexPath.exists() && indexPath.isDirectory()) {
                // create=false opens the existing index and never creates one, which is why the
                // directory is checked first.
                iw = new IndexWriter(indexPath, new KacangAnalyzer(), false);
                Iterator iterator = objects.iterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();

                    if (obj instanceof Indexable) {
                        if (((Indexable) obj).isIndexable()) {
                            Document doc = makeDocument((Indexable) obj, fields);
                            if (doc != null) {
                                iw.addDocument(doc);
                                log.debug("Indexed document "+((Indexable) obj).getId());
                            }
                            else {
                                log.error("Indexing skipped an "+obj.getClass().getName()+" object due to error");
                            }
                        }
                        else {
                            log.debug(obj.getClass().getName()+" is not indexable. Skipped from indexing");
                        }
                    }
                    else {
                        log.error(obj.getClass().getName() + " is not Indexable. Skipped from indexing");
                    }
                }
            }
            else {
                log.error("Index path for "+index.getName()+" does not exist");
            }
        }
        catch (IndexingException e) {
            successful = false;
            log.error("DAO exception while loading index "+indexId, e);
        }
        catch (IOException e) {
            successful = false;
            // A lock timeout means another writer holds the index. It is logged as a warning
            // because the message will be retried.
            if (e.getMessage().indexOf("Lock obtain timed out") >= 0) {
                log.warn("Index locked for "+indexId, e);
            }
            else {
                log.error("I/O exception while indexing "+indexId, e);
            }
        }
        finally {
            // Closing releases the index write lock, so it runs on every path; otherwise later
            // messages for this index would time out on the lock.
            if (iw != null) {
                try {
                    iw.close();
                } catch (IOException e) {
                    log.warn("I/O exception while closing IndexWriter "+indexId, e);
                }
            }
        }
        return successful;
    }

    /**
     * Creates a document for the indexable object.
     *
     * @param obj Indexable object
     * @param fields set of field names to take the value from
     */
    private Document makeDocument(Indexable obj, String[] fields) {
        // Returns null if any field fails, so the caller skips the whole object rather than
        // indexing it with fields missing.
        Document doc = null;
        String fieldName = null;

        try {
            doc = new Document();
            // key and class are untokenized, so each is one exact term. processUnindex deletes by
            // such terms, for example the key field with the object's id.
            doc.add(new Field(IndexingService.FIELD_KEY, obj.getId(), Field.Store.YES, Field.Index.UN_TOKENIZED));
            doc.add(new Field(IndexingService.FIELD_CLASS, obj.getClass().getName(), Field.Store.YES, Field.Index.UN_TOKENIZED));
            doc.add(new Field(IndexingService.FIELD_NAME, obj.getName(), Field.Store.YES, Field.Index.TOKENIZED));
            doc.add(new Field(IndexingService.FIELD_SUMMARY, obj.getIndexableContent(), Field.Store.YES, Field.Index.TOKENIZED));

            // get the values of specified fields
            if (fields != null) {
                for (int c=0; c<fields.length; c++) {
                    fieldName = fields[c];
                    // fieldName is kept outside the loop so the catch blocks can name the property
                    // that failed. It is still null if one of the fixed fields above failed.
                    Object fieldObject = PropertyUtils.getProperty(obj, fieldName);

                    if (fieldObject instanceof InputStream) { // field is a binary stream
                        // Stream fields are indexed and tokenized but not stored. The bytes are
                        // decoded with the platform default charset.
                        BufferedReader br = new BufferedReader(new InputStreamReader((InputStream) fieldObject));
                        doc.add(new Field(fieldName, br));
                    }
                    else if (fieldObject instanceof Reader) { // field is a character stream
                        doc.add(new Field(fieldName, (Reader) fieldObject));
                    }
                    else if (fieldObject instanceof Date) {
                        // yyyyMMdd makes text order match date order. Untokenized keeps the eight
                        // digits as one term for exact and range queries.
                        doc.add(new Field(fieldName, new SimpleDateFormat(DATE_FORMAT).format(fieldObject), Field.Store.YES, Field.Index.UN_TOKENIZED));
                    }
                    else {
                        // A null property value fails here and drops the whole object through the
                        // generic catch.
                        doc.add(new Field(fieldName, fieldObject.toString(), Field.Store.YES, Field.Index.TOKENIZED));
                    }
                }
            }
        }
        catch (NoSuchMethodException e) {
            log.error("Invalid method to index while indexing field "+fieldName, e);
            doc = null;
        }
        catch (IllegalAccessException e) {
            log.error("Illegal access exception while indexing field "+fieldName, e);
            doc = null;
        }
        catch (InvocationTargetException e) {
            log.error("Invocation target exception while indexing field "+fieldName, e);
            doc = null;
        }
        catch (Exception e) {
            log.error("Exception while indexing field "+fieldName, e);
            doc = null;
        }

        return doc;
    }

    /**
     * Unindex (delete) documents from index
     * @param indexId ID of the index
     * @param fields set of field names to filter
     * @param values values matching the field names
     */
    private boolean processUnindex(String indexId, String[] fields, String[] values) {
        IndexReader reader = null;
        boolean successful = true;

        // A length mismatch leaves successful true, so the message is popped without retry.
        if (fields.length != values.length) {
            log.error("String array length for fields and values must be the same");
        }
        else {
            try {
                Index index = ih.getIndexWithId(indexId);
                reader = IndexReader.open(new File(ih.getIndexingServiceInfo().getIndexBasePath(), index.getPath()));
                // Each field/value pair is deleted on its own, so a document matching any one pair
                // is removed, not only those matching all of them.
                for (int c=0; c<fields.length; c++) {
                    int result = reader.deleteDocuments(new Term(fields[c], values[c]));
                    log.debug("Unindexed document "+fields[c]+"="+values[c]+"; "+result+" document(s) deleted");
                }
            }
            catch (IndexingException e) {
                successful = false;
                log.error("Could not load index "+indexId, e);
            }
            catch (IOException e) {
                successful = false;
                if (e.getMessage().indexOf("Lock obtain timed out") >= 0) {
                    log.warn("Index locked for "+indexId, e);
                }
                else {
                    log.error("I/O exception while removing indexed documents from "+indexId, e);
                }
            }
            finally {
                if (reader != null) {
                    // Closing the reader writes the deletions and releases the index lock.
                    try { reader.close(); }
                    catch (IOException e) {
                        successful = false;
                        log.error("I/O exception while writing the deletions of "+indexId, e);
                    }
                }
            }
        }
        return successful;
    }

    /**
     * Optimizes the Lucene indexes whenever there is an OPTIMIZE message in the queue.
     *
     * @param indexId ID of the index to optimize
     * @return TRUE when done processing, FALSE if the index could not be loaded or an I/O error occurred.
     */
    private boolean processOptimize(String indexId) {
        IndexWriter writer = null;
        boolean successful = true;
        try {
            Index index = ih.getIndexWithId(indexId);
            // Opening a writer takes the index write lock; the finally block closes it so the lock
            // is released after optimize().
            writer = new IndexWriter(new File(ih.getIndexingServiceInfo().getIndexBasePath(), index.getPath()), new KacangAnalyzer(), false);
            writer.optimize();
        }
        catch (IndexingException e) {
            successful = false;
            log.error("Could not load index "+indexId, e);
        }
        catch (IOException e) {
            successful = false;
            if (e.getMessage().indexOf("Lock obtain timed out") >= 0) {
                log.warn("Index locked for "+indexId, e);
            }
            else {
                log.error("I/O exception while optimizing index "+indexId, e);
            }
        }
        finally {
            if (writer != null) {
                try { writer.close(); }
                catch (IOException e) {  }
            }
        }
        return successful;
    }

    /**
     * @return Indicator for shutdown.
     */
    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Assigns shutdown indicator (TRUE = shutdown).
     */
    public void setShutdown(boolean shutdown) {
        // Takes effect after the current message. A thread blocked in queue.wait() stays there
        // until the queue is notified or the thread is interrupted.
        this.shutdown = shutdown;
    }
}

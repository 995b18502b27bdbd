/*
 * Holds the indexing service's state: whether the indexer runs, the base path of the indexes, the
 * queue and a queue size. Nothing here keeps queueSize in step with the queue, so it holds
 * whatever a caller last set.
 */
package kacang.services.indexing;

/**
 * The state of the indexing service: whether its indexer runs, where its indexes lie, and its
 * queue.
 */
public class IndexingServiceInfo {
    private boolean indexerActive;
    private String indexBasePath;
    private IndexingQueue queue;
    private int queueSize;

    public boolean isIndexerActive() {
        return indexerActive;
    }

    public void setIndexerActive(boolean indexerActive) {
        this.indexerActive = indexerActive;
    }

    public String getIndexBasePath() {
        return indexBasePath;
    }

    public void setIndexBasePath(String indexBasePath) {
        this.indexBasePath = indexBasePath;
    }

    public IndexingQueue getQueue() {
        return queue;
    }

    public void setQueue(IndexingQueue queue) {
        this.queue = queue;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }
}

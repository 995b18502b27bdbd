package kacang.services.indexing;

/**
 * A data object that the indexing service can index: its id is the document's key, its name
 * and its content are searched.
 */
public interface Indexable {

    /**
     * Tells whether the object is to be indexed now; the indexer skips it when false.
     */
    boolean isIndexable();

    String getId();

    String getName();

    /**
     * Gets the text that is indexed and stored as the document's summary; never null.
     */
    String getIndexableContent();
}

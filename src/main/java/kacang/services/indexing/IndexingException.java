package kacang.services.indexing;

/**
 * Thrown when an index cannot be stored, loaded, written or searched.
 */
public class IndexingException extends Exception {

    public IndexingException(String message) {
        super(message);
    }

    public IndexingException(String message, Throwable cause) {
        super(message, cause);
    }
}

package kacang.services.indexing;

/**
 * Thrown when a search query is missing or does not parse.
 */
public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }
}

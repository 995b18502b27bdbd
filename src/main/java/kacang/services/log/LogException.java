package kacang.services.log;

/**
 * Thrown when the log service cannot read or write an entry.
 */
public class LogException extends Exception {

    public LogException(String message, Throwable cause) {
        super(message, cause);
    }
}

package kacang.services.security;

/**
 * Thrown when the security service refuses a login or fails to read or write its data.
 */
public class SecurityException extends Exception {

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}

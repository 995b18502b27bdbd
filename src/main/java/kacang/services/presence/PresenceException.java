package kacang.services.presence;

/**
 * Thrown when the presence service cannot read or store the presences.
 */
public class PresenceException extends Exception {

    public PresenceException(String message, Throwable cause) {
        super(message, cause);
    }
}

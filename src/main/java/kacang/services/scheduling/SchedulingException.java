package kacang.services.scheduling;

/**
 * Thrown when a job cannot be scheduled or run.
 */
public class SchedulingException extends Exception {

    public SchedulingException(String message) {
        super(message);
    }
}

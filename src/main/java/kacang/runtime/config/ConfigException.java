package kacang.runtime.config;

/**
 * Thrown when the configuration cannot be read.
 */
public class ConfigException extends Exception {

    public ConfigException(String message) {
        super(message);
    }
}

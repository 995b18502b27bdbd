package kacang.services.storage;

/**
 * Thrown when the storage cannot store, read, move or delete a file.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }
}

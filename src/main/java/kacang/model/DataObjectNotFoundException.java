package kacang.model;

/**
 * Thrown when a data object with the requested id does not exist.
 */
public class DataObjectNotFoundException extends DaoException {

    public DataObjectNotFoundException() {
        super();
    }
}

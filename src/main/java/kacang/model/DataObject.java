package kacang.model;

/**
 * An object kept by a data access object, known by its id.
 */
public interface DataObject {

    public String getId();
}

package kacang.model;

/**
 * A data access object of a module or service. Configuration calls init once the
 * DAO has its datasource, so that it can create its tables.
 */
public interface Dao {

    public void init() throws DaoException;
}

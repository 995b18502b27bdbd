package kacang.model;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import javax.sql.DataSource;

import kacang.util.JdbcUtil;
import kacang.util.Transaction;

/**
 * Base class for DAOs that obtains its data from a DataSource.
 */
public abstract class DataSourceDao implements Dao {

    /**
     * Must be set before update or select. Both throw DaoException while it is null.
     */
    private DataSource dataSource;

    /**
     * Initialise the DAO.
     */
    public void init() throws DaoException {
        // do nothing
    }

    /**
     * Gets the data source for this DAO.
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Sets the data source to be used for a DAO.
     * @param dataSource    The data source to retrieve data from.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Gets a transaction wrapping a new connection from the database.
     * @return                              A transaction object.
     * @throws DaoException Thrown if it cannot get a connection to the database.
     */
    public Transaction getTransaction() throws DaoException {
        try {
            // The connection is not closed here; it belongs to the returned Transaction. With no
            // data source set, this throws NullPointerException rather than DaoException.
            return new Transaction(getDataSource().getConnection());
        }
        catch (SQLException e) {
            // Only the message text is kept, not the SQLException itself.
            throw new DaoException("getTransaction: " + e.toString());
        }
    }

    /**
     * Performs an update of the DAO.
     * @param   sqlQuery                    The SQL query to use.
     * @param   args                        The arguments of an update.
     * @return                              Number of rows in the database affected.
     * @throws  DaoException Thrown if there is a
     *                                      problem while accessing the database.
     */
    public int update(String sqlQuery, Object args) throws DaoException {
        // Each call takes its own connection and closes it, so separate update and select calls
        // never share a transaction.
        DataSource ds = getDataSource();
        Connection con = null;

        if (ds == null) {
            throw new DaoException("DataSource for " + getClass() + " unavailable");
        }

        try {
            con = ds.getConnection();
            return JdbcUtil.getInstance().update(con, sqlQuery, args);
        }
        catch (SQLException e) {
            throw new DaoException(e.toString());
        }
        finally {
            // A failure while closing is ignored so it cannot replace the returned result or the
            // DaoException already thrown.
            try {
                if (con != null) {
                    con.close();
                }
            }
            catch (SQLException e) {
            }
        }
    }

    /**
     * Retreives a collection of objects from the underlying data
     * source given the SQL Query string.
     * @param   sqlQuery        String representing the SQL query to be used during the
     *                          search
     * @param   resultClass     Class of an JavaBean object that wraps around each element of a
     *                          row retrieved in the RecordSet set.
     * @param   args            The arguments of an SQL statement.
     * @param   start           The first record to retrieve.
     * @param   maxRows         The maximum rows this query returns.
     * @return                  Collection of objects of class resultClass retrieved from the
     *                          underlying data source.
     * @throws  DaoException If there is a problem while accessing the database.
     */
    public Collection select(String sqlQuery, Class resultClass, Object args, int start, int maxRows)
            throws DaoException {
        DataSource ds = getDataSource();
        Connection con = null;

        if (ds == null) {
            throw new DaoException("DataSource for " + getClass() + " unavailable");
        }

        try {
            con = ds.getConnection();
            // start and maxRows are passed to JdbcUtil unchanged.
            return JdbcUtil.getInstance().select(con, sqlQuery, resultClass, args, start, maxRows);
        }
        catch (SQLException e) {
            throw new DaoException(e.toString());
        }
        finally {
            try {
                if (con != null) {
                    con.close();
                }
            }
            catch (SQLException e) {
            }
        }
    }
}

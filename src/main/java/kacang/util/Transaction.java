package kacang.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Wraps one connection for one transaction. Commit or rollback closes it and sets the field to
 * null, so the object cannot be reused afterwards.
 */
public class Transaction
{
    private Log log = Log.getLog(getClass());
    private Connection connection;
    private JdbcUtil jdbcUtil;

    public Transaction(Connection c)
    {
        connection = c;
        jdbcUtil = JdbcUtil.getInstance();
    }

    /**
     * Starts a transaction
     * @throws SQLException
     */
    public void begin()
        throws SQLException
    {
        // Turning off auto-commit groups later update and select calls into one unit until commit
        // or rollback.
        connection.setAutoCommit(false);
    }

    /**
     * Commits a transaction and closes the connection.
     * @throws SQLException
     */
    public void commit()
        throws SQLException
    {
        connection.commit();
        // Auto-commit is restored before closing, so the connection is closed in its default mode.
        connection.setAutoCommit(true);
        connection.close();
        connection = null;
    }

    /**
     * Rollback's a transaction.
     * @return true if rollback was successful, false otherwise
     */
    public boolean rollback()
    {
        try
        {
            // The finally block still runs after this return and closes the connection.
            connection.rollback();
            return true;
        }
        catch (SQLException e)
        {
            log.error("rollback: " + e.toString());
        }
        finally
        {
            try
            {
                connection.setAutoCommit(true);
            }
            catch (SQLException e1) {}
            try
            {
                connection.close();
            }
            catch (SQLException e1) {}
            // Errors while restoring auto-commit or closing are ignored; the connection is closed
            // and dropped either way.
            connection = null;
        }
        return false;
    }

    /**
     * Executes an UPDATE or INSERT SQL statement
     * @param sqlQuery the SQL query to execute
     * @param args the arguments or input values to the SQL query
     * @return the number of affected rows
     */
    public int update(String sqlQuery, Object args)
        throws SQLException
    {
        // Runs on the transaction's own connection, so the change commits or rolls back with the
        // rest.
        return jdbcUtil.update(connection, sqlQuery, args);
    }

    /**
     * Executes a SELECT SQL statement
     * @param sqlQuery the SQL query to execute
     * @param resultClass the Java value object to use to map the results into
     * @param args the arguments or input values to the SQL query
     * @param start the starting row
     * @param maxRows the maximum number of rows to return
     * @return a collection of value objects
     */
    public Collection select(String sqlQuery, Class resultClass, Object args, int start, int maxRows)
        throws SQLException
    {
        return jdbcUtil.select(connection, sqlQuery, resultClass, args, start, maxRows);
    }
}

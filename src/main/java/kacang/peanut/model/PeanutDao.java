/*
 * Persists Peanut objects with SQL that PeanutInspector builds from each object's property
 * metadata. Each operation gets a new inspector and has it build the statement. It then runs the
 * statement either through the inherited DataSourceDao methods or, in the overloads taking a
 * Connection, through JdbcUtil on the caller's connection, which leaves the connection and any
 * transaction to the caller. Rows are matched on the id property, which create fills with a UUID
 * when it is unset. load is built on find, and find and count make a throwaway instance of the
 * requested class so the inspector can read the properties its constructor registers.
 */
package kacang.peanut.model;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;

import kacang.model.DaoException;
import kacang.model.DataObjectNotFoundException;
import kacang.model.DataSourceDao;
import kacang.util.JdbcUtil;
import kacang.util.UuidGenerator;

public class PeanutDao extends DataSourceDao {
    /**
     * Returns a new inspector on every call; Peanut.updateDynaClass also reaches the inspector
     * through here.
     */
    public PeanutInspector getInspector() {
        return new PeanutInspector();
    }

    /**
     * Runs the statement from getSqlCreate with no parameters; destroy is the counterpart that
     * uses getSqlDrop.
     */
    public void init(Peanut object) throws DaoException {
        PeanutInspector inspector = getInspector();
        String sql = inspector.getSqlCreate(object);
        super.update(sql, null);
    }

    public void destroy(Peanut object) throws DaoException {
        PeanutInspector inspector = getInspector();
        String sql = inspector.getSqlDrop(object);
        super.update(sql, null);
    }

    public Peanut create(Peanut object) throws DaoException {
        // The id is set before the insert is built and run, so the row always gets a key and the
        // returned object carries it.
        if (object.getId() == null) {
            UuidGenerator uuid = UuidGenerator.getInstance();
            object.setId(uuid.getUuid());
        }
        PeanutInspector inspector = getInspector();
        String sql = inspector.getSqlInsert(object);
        super.update(sql, object);
        return object;
    }

    public int update(Peanut object) throws DaoException {
        PeanutInspector inspector = getInspector();
        // The condition names the id property and the object itself is passed as the parameter
        // source, so the id must already be set.
        String sql = inspector.getSqlUpdate(object, "id=#id#");
        return super.update(sql, object);
    }

    public int delete(Peanut object) throws DaoException {
        PeanutInspector inspector = getInspector();
        String sql = inspector.getSqlDelete(object, "id=#id#");
        return super.update(sql, object);
    }

    public Peanut load(Class clazz, Object key) throws DataObjectNotFoundException, DaoException {
        // Offset 0 and row count -1 are passed to the select as they stand; no row throws
        // DataObjectNotFoundException, and with several rows the first one returned wins.
        Collection list = find(clazz, "id=?", new Object[] {key}, null, null, false, 0, -1);
        if (list.size() == 0) {
            throw new DataObjectNotFoundException();
        }
        return (Peanut)list.iterator().next();
    }

    public Collection find(Class clazz, String query, Object params, String[] properties, String sort, boolean desc, int start, int rows) throws DaoException {
        try {
            PeanutInspector inspector = getInspector();
            // The class needs a public no-argument constructor; the instance only supplies
            // property metadata for the SQL.
            Peanut object = (Peanut)clazz.newInstance();
            String sql = inspector.getSqlSelect(object, properties, query, sort, desc);
            return super.select(sql, clazz, params, start, rows);
        }
        catch (Exception e) {
            throw new RuntimeException("find(): " + e.toString());
        }
    }

    public int count(Class clazz, String query, Object params) throws DaoException {
        try {
            PeanutInspector inspector = getInspector();
            Peanut object = (Peanut)clazz.newInstance();
            String sql = inspector.getSqlSelectCount(object, query);
            // Each row is read into a HashMap and only the first is fetched, so the count
            // statement's column must be named total. For example, a total of 42 held as a Long
            // prints as "42" and parses to 42. An empty result makes iterator().next() throw, and
            // the catch wraps that exception.
            Collection list = super.select(sql, HashMap.class, params, 0, 1);
            HashMap map = (HashMap)list.iterator().next();
            return Integer.parseInt(map.get("total").toString());
        }
        catch (Exception e) {
            throw new RuntimeException("count(): " + e.toString());
        }
    }

    /**
     * Same steps as create above, but run with JdbcUtil on the given connection, so the work uses
     * that connection and any transaction on it.
     */
    public Peanut create(Connection con, Peanut object) throws DaoException, SQLException {
        if (object.getId() == null) {
            UuidGenerator uuid = UuidGenerator.getInstance();
            object.setId(uuid.getUuid());
        }
        PeanutInspector inspector = getInspector();
        String sql = inspector.getSqlInsert(object);
        JdbcUtil.getInstance().update(con, sql, object);
        return object;
    }

    public int update(Connection con, Peanut object) throws DaoException, SQLException {
        PeanutInspector inspector = getInspector();
        String sql = inspector.getSqlUpdate(object, "id=#id#");
        return JdbcUtil.getInstance().update(con, sql, object);
    }

    public int delete(Connection con, Peanut object) throws DaoException, SQLException {
        PeanutInspector inspector = getInspector();
        String sql = inspector.getSqlDelete(object, "id=#id#");
        return JdbcUtil.getInstance().update(con, sql, object);
    }

    /**
     * Mirrors load above, searching through the connection-based find.
     */
    public Peanut load(Connection con, Class clazz, Object key) throws DataObjectNotFoundException, DaoException {
        Collection list = find(con, clazz, "id=?", new Object[] {key}, null, null, false, 0, -1);
        if (list.size() == 0) {
            throw new DataObjectNotFoundException();
        }
        return (Peanut)list.iterator().next();
    }

    public Collection find(Connection con, Class clazz, String query, Object params, String[] properties, String sort, boolean desc, int start, int rows) throws DaoException {
        try {
            PeanutInspector inspector = getInspector();
            Peanut object = (Peanut)clazz.newInstance();
            String sql = inspector.getSqlSelect(object, properties, query, sort, desc);
            return JdbcUtil.getInstance().select(con, sql, clazz, params, start, rows);
        }
        catch (Exception e) {
            throw new RuntimeException("find(): " + e.toString());
        }
    }

    public int count(Connection con, Class clazz, String query, Object params) throws DaoException {
        try {
            PeanutInspector inspector = getInspector();
            Peanut object = (Peanut)clazz.newInstance();
            String sql = inspector.getSqlSelectCount(object, query);
            Collection list = JdbcUtil.getInstance().select(con, sql, HashMap.class, params, 0, 1);
            HashMap map = (HashMap)list.iterator().next();
            return Integer.parseInt(map.get("total").toString());
        }
        catch (Exception e) {
            throw new RuntimeException("count(): " + e.toString());
        }
    }
}

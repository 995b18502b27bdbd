/*
 * Tests the data access helper's update and select against the default data source, on a table
 * test_jdbc that setUp drops and recreates before each test. Parameters are bound either from a
 * bean's properties through #name# markers or from an Object array through ? markers, and rows
 * come back as Item beans or HashMaps filled by column name.
 */
package test.kacang.util;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kacang.model.DaoException;
import kacang.model.DataSourceDao;
import kacang.model.DataSourceFactory;
import kacang.util.JUnitTestCase;

public class TestJdbcUtil extends JUnitTestCase {
    private DataSourceDao dao;

    public void setUp() throws DaoException {
        // An empty anonymous subclass gives a dao with the base class's behaviour.
        dao = new DataSourceDao() {};
        dao.setDataSource(DataSourceFactory.getInstance().getDataSource("default"));
        // Dropping first makes every test start from an empty table; when there is nothing to
        // drop, the failure is ignored.
        try {
            dao.update("DROP TABLE test_jdbc", null);
        }
        catch (DaoException e) {
            // not there yet
        }
        dao.update("CREATE TABLE test_jdbc(id VARCHAR(35), name VARCHAR(50), active INT, created DATETIME)", null);
    }

    public void testUpdateAndSelectBindAndMapRows() throws DaoException {
        // 365 days of milliseconds after the epoch: 31,536,000,000 ms, midnight 1 January 1971
        // UTC.
        Date created = new Date(1000L * 60 * 60 * 24 * 365);
        Item item = new Item();
        item.setId("i1");
        item.setName("first");
        item.setActive(true);
        item.setCreated(created);
        // Each #property# marker takes its value from the bean's getter, so item supplies id,
        // name, active and created.
        assertEquals(1, dao.update("INSERT INTO test_jdbc(id, name, active, created) VALUES(#id#, #name#, #active#, #created#)", item));
        // Positional markers take the array in order; Boolean.FALSE goes into the INT column
        // active.
        assertEquals(1, dao.update("INSERT INTO test_jdbc(id, name, active, created) VALUES(?, ?, ?, ?)",
                new Object[] {"i2", "second", Boolean.FALSE, created}));

        Collection rows = dao.select("SELECT id, name, active, created FROM test_jdbc WHERE id=?", Item.class, new Object[] {"i1"}, 0, -1);
        assertEquals(1, rows.size());
        Item read = (Item) rows.iterator().next();
        assertEquals("first", read.getName());
        assertTrue(read.isActive());
        // The date survives the round trip through the DATETIME column unchanged.
        assertEquals(created, read.getCreated());

        // The bean just read back serves as the parameter source, its name filling #name#.
        rows = dao.select("SELECT id, name, active FROM test_jdbc WHERE name=#name#", Item.class, read, 0, -1);
        assertEquals(1, rows.size());
        // The row stored with Boolean.FALSE reads back with active false.
        rows = dao.select("SELECT id, active FROM test_jdbc WHERE id=?", Item.class, new Object[] {"i2"}, 0, -1);
        assertFalse(((Item) rows.iterator().next()).isActive());

        // With start 1 and count 1, and rows ordered by id, only the second row, i2, comes back,
        // here as a map keyed by column name.
        rows = dao.select("SELECT id, name FROM test_jdbc ORDER BY id", HashMap.class, null, 1, 1);
        assertEquals(1, rows.size());
        assertEquals("second", ((Map) rows.iterator().next()).get("name"));
    }

    /**
     * Bean whose properties match the table's columns, used both to bind parameters and to receive
     * rows.
     */
    public static class Item {
        private String id;
        private String name;
        private boolean active;
        private Date created;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public Date getCreated() { return created; }
        public void setCreated(Date created) { this.created = created; }
    }
}

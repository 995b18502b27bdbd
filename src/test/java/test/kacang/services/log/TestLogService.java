/*
 * Tests writing log entries through the Log utility and reading them back from LogService. The
 * first test only checks that a write does not throw. The second test writes an entry under a
 * unique session id and queries the service by that id. It then checks that exactly one entry
 * comes back, with the written label and with the test class name as its module.
 */
package test.kacang.services.log;

import java.util.Collection;
import java.util.Date;

import kacang.Application;
import kacang.model.DaoQuery;
import kacang.model.operator.OperatorEquals;
import kacang.services.log.Entry;
import kacang.services.log.LogException;
import kacang.services.log.LogService;

import kacang.util.JUnitTestCase;
import kacang.util.Log;
import kacang.util.UuidGenerator;

public class TestLogService extends JUnitTestCase
{
    public void testInsertEntry()
    {
        // Writes one entry with fixed sample values. The test passes if no exception is thrown.
        Log.getLog(getClass()).write(new Date(), "test_object", "manager", "Add Log Entry", "Testing log service", "127.0.0.1", "test_session");
    }

    public void testEntryIsStored() throws LogException {
        // A fresh UUID as the session id keeps entries from earlier runs out of the query, so the
        // expected count of 1 is exact.
        String sessionId = UuidGenerator.getInstance().getUuid();
        Log.getLog(getClass()).write(new Date(), "test_object", "manager", "Add Log Entry", "Testing log service", "127.0.0.1", sessionId);
        LogService service = (LogService) Application.getInstance().getService(LogService.class);
        Collection entries = service.getEntries(new DaoQuery().addProperty(new OperatorEquals("sessionId", sessionId, "AND")), 0, -1, null, false);
        assertEquals(1, entries.size());
        Entry entry = (Entry) entries.iterator().next();
        assertEquals("Add Log Entry", entry.getEntryLabel());
        // The module is expected to be the class name that was passed to Log.getLog, not any of
        // the string arguments to write.
        assertEquals(getClass().getName(), entry.getModule());
    }
}

package test.kacang.services.log;

import java.util.Date;

import kacang.util.JUnitTestCase;
import kacang.util.Log;

public class TestLogService extends JUnitTestCase
{
    public void testInsertEntry()
    {
        // Writes one entry with fixed sample values. The test passes if no exception is thrown.
        Log.getLog(getClass()).write(new Date(), "test_object", "manager", "Add Log Entry", "Testing log service", "127.0.0.1", "test_session");
    }
}

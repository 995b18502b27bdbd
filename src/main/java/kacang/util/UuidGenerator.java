package kacang.util;

import java.util.UUID;

/**
 * Makes unique ids: 32 hex digits, short enough for the VARCHAR(35) id columns.
 */
public class UuidGenerator {
    private static UuidGenerator instance = new UuidGenerator();

    public static UuidGenerator getInstance() {
        return instance;
    }

    public String getUuid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}

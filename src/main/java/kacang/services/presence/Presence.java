/*
 * A serializable value bean holding one presence record: user id and name, the time, the
 * application and session ids, the client's IP address and a state string. It has no logic beyond
 * plain getters and setters, so serializing it writes each of these seven fields.
 */
package kacang.services.presence;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's presence in one session: a row of presence_log.
 */
public class Presence implements Serializable {
    private String userId;
    private String username;
    /**
     * The getter and setter pass this Date object itself, not a copy, so changing the returned
     * Date also changes this presence's timestamp.
     */
    private Date timestamp;
    private String applicationId;
    private String sessionId;
    private String ipAddress;
    private String state;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}

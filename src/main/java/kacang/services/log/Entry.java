/*
 * Bean for one activity log entry, with plain fields for when, which element, which user, from
 * which address and session, and in which module. getUserName turns userId into a user's name
 * through the SecurityService found on the Application.
 */
package kacang.services.log;

import java.io.Serializable;
import java.util.Date;

import kacang.Application;
import kacang.services.security.SecurityService;
import kacang.services.security.User;

/**
 * An entry of the activity log, kept in the table log_entry.
 */
public class Entry implements Serializable {
    private String entryId;
    private Date entryDate;
    private String elementId;
    private String userId;
    private String entryLabel;
    private String entryDescription;
    private String entryIp;
    private String sessionId;
    private String module;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEntryLabel() {
        return entryLabel;
    }

    public void setEntryLabel(String entryLabel) {
        this.entryLabel = entryLabel;
    }

    public String getEntryDescription() {
        return entryDescription;
    }

    public void setEntryDescription(String entryDescription) {
        this.entryDescription = entryDescription;
    }

    public String getEntryIp() {
        return entryIp;
    }

    public void setEntryIp(String entryIp) {
        this.entryIp = entryIp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    /**
     * Gets the name of the entry's user, or its id when the user is unknown.
     */
    public String getUserName() {
        // The service is looked up again on every call, since nothing is cached.
        try {
            SecurityService security = (SecurityService) Application.getInstance().getService(SecurityService.class);
            // userId is passed as stored, null included, and what getUser does with it is up to
            // the service.
            User user = security.getUser(userId);
            return user.getName();
        }
        catch (Exception e) {
            // Any exception falls back to the raw userId, which may itself be null. That includes
            // no SecurityService, a failed lookup, or a null user reaching getName.
            return userId;
        }
    }
}

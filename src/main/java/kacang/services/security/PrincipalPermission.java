/*
 * Records that one principal holds a permission in a module for an object, as a data object whose
 * identity comes from those four strings. getId joins them with underscores and hashCode hashes
 * that joined string, while equals compares the four fields directly, so equal objects hash alike.
 */
package kacang.services.security;

import kacang.model.DefaultDataObject;

public class PrincipalPermission extends DefaultDataObject {

    private String principalId;
    private String moduleId;
    private String permissionId;
    private String objectId;

    public PrincipalPermission() {
    }

    /**
     * Goes through the setters rather than assigning fields, so any subclass override of a setter
     * also applies here.
     */
    public PrincipalPermission(String principalId, String moduleId, String permissionId, String objectId) {
        setPrincipalId(principalId);
        setModuleId(moduleId);
        setPermissionId(permissionId);
        setObjectId(objectId);
    }

    /**
     * Rebuilds the identifier on each call from the current fields, so it follows later setter
     * calls. For principal "u1", module "m", permission "p" and object "o" it returns "u1_m_p_o",
     * and a null field appears as "null".
     */
    public String getId() {
        StringBuffer id = new StringBuffer();
        id.append(getPrincipalId()).append("_").append(getModuleId()).append("_").append(getPermissionId()).append("_").append(getObjectId());
        return id.toString();
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    public String getPrincipalId() {
        return principalId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(String permissionId) {
        this.permissionId = permissionId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public boolean equals(Object another) {
        return another instanceof PrincipalPermission
                && principalId.equals(((PrincipalPermission) another).getPrincipalId())
                && moduleId.equals(((PrincipalPermission) another).getModuleId())
                && permissionId.equals(((PrincipalPermission) another).getPermissionId())
                && objectId.equals(((PrincipalPermission) another).getObjectId());
    }

    /**
     * Uses the joined identifier, which is the same whenever all four fields match.
     */
    public int hashCode() {
        return getId().hashCode();
    }
}

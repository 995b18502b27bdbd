/*
 * Holds one grant as a fixed triple of permission, module and object identifiers. They are set
 * once in the constructor and only read afterwards, and both equals and hashCode use all three
 * strings.
 */
package kacang.services.security;

/**
 * Immutable
 */
public class Permission {
    private String permissionId;
    private String moduleId;
    private String objectId;

    public Permission(String permissionId,String moduleId,String objectId) {
        this.permissionId = permissionId;
        this.moduleId = moduleId;
        this.objectId = objectId;
    }

    public String getPermissionId() {
        return permissionId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getObjectId() {
        return objectId;
    }

    public boolean equals(Object another) {
        return another instanceof Permission
                && permissionId.equals(((Permission)another).getPermissionId())
                && moduleId.equals(((Permission)another).getModuleId())
                && objectId.equals((((Permission)another).getObjectId()));
    }

    /**
     * Sums the three string hashes, so two permissions that are equal under equals always give the
     * same hash code.
     */
    public int hashCode() {
        return getPermissionId().hashCode() + getModuleId().hashCode() + getObjectId().hashCode();
    }
}

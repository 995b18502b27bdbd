/*
 * Stores users, groups, user-group links and principal permissions in four tables, and answers the
 * permission checks that SecurityService makes. init creates the tables the other methods use and,
 * while they are empty, seeds an anonymous user, an admin user, an administrators group holding
 * every permission in the application's permissions map, and an optional default group. Writes
 * bind #name# placeholders from a bean's properties, while filtered reads bind ? markers from an
 * Object array in the order the markers appear. Counts go through count, which reads the "total"
 * column of one row, so each counting query aliases COUNT(*) AS total.
 */
package kacang.services.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kacang.Application;
import kacang.model.DaoException;
import kacang.model.DaoQuery;
import kacang.model.DataSourceDao;
import kacang.util.Encryption;
import kacang.util.JdbcUtil;
import kacang.util.UuidGenerator;

/**
 * Keeps users, groups, their links and the principals' permissions.
 */
public class SecurityDao extends DataSourceDao {
    /**
     * Serves as both the id and the username of the seeded anonymous user; SecurityService loads
     * this row when no one is logged in.
     */
    public static final String ANONYMOUS_ID = "anonymous";
    public static final String ADMIN_ID = "admin";
    public static final String ADMIN_PASSWORD = "admin";
    /**
     * Fixed id of the seeded group that receives every known permission; seeding makes the admin
     * user a member.
     */
    public static final String ADMIN_GROUP_ID = "administrators";
    /**
     * Application property naming an extra group that init creates alongside the administrators
     * group.
     */
    public static final String PROPERTY_DEFAULT_GROUP = "services.security.default-group";

    /**
     * The order here must match the placeholder list in insertUser, and the columns must exist in
     * the CREATE TABLE below; adding a user column means changing all three places.
     */
    static final String USER_COLUMNS = "id, username, password, weakpass, firstName, lastName, email1, address, postcode, " +
            "city, state, country, telOffice, telHome, telMobile, fax, active, locale";
    static final String GROUP_COLUMNS = "id, groupName, description, active";

    /**
     * Creates the tables, then adds the first users and groups while there are none.
     */
    public void init() throws DaoException {
        // Each createTable ignores a failing statement, so against an existing database these
        // calls change nothing, and an existing table does not gain columns added here later.
        createTable("CREATE TABLE security_user(id VARCHAR(35) NOT NULL PRIMARY KEY, username VARCHAR(100) NOT NULL UNIQUE, " +
                "password VARCHAR(255), weakpass VARCHAR(255), firstName VARCHAR(255), lastName VARCHAR(255), email1 VARCHAR(255), " +
                "address VARCHAR(255), postcode VARCHAR(50), city VARCHAR(255), state VARCHAR(255), country VARCHAR(255), " +
                "telOffice VARCHAR(50), telHome VARCHAR(50), telMobile VARCHAR(50), fax VARCHAR(50), active CHAR(1), locale VARCHAR(50))");
        createTable("CREATE TABLE security_group(id VARCHAR(35) NOT NULL PRIMARY KEY, groupName VARCHAR(255) NOT NULL, " +
                "description VARCHAR(255), active CHAR(1))");
        createTable("CREATE TABLE security_user_group(userId VARCHAR(35) NOT NULL, groupId VARCHAR(35) NOT NULL, PRIMARY KEY(userId, groupId))");
        createTable("CREATE TABLE security_principal_permission(principalId VARCHAR(35) NOT NULL, moduleId VARCHAR(255), " +
                "permissionId VARCHAR(255) NOT NULL, objectId VARCHAR(255))");

        // Seeding depends only on the table being empty: once any user exists, a deleted admin or
        // anonymous row is not recreated.
        if (count("SELECT COUNT(*) AS total FROM security_user", null) == 0) {
            User anonymous = new User();
            anonymous.setId(ANONYMOUS_ID);
            anonymous.setUsername(ANONYMOUS_ID);
            anonymous.setProperty("firstName", "Anonymous");
            // Inactive and without a password, so login and the cookie lookup in SecurityService
            // both refuse this user.
            anonymous.setProperty("active", "0");
            insertUser(anonymous);

            User admin = new User();
            admin.setId(ADMIN_ID);
            admin.setUsername(ADMIN_ID);
            // Stored as the Encryption digest, the same form that login compares the digest of a
            // typed password against.
            admin.setPassword(new Encryption().encrypt(ADMIN_PASSWORD));
            admin.setProperty("firstName", "Administrator");
            admin.setProperty("active", "1");
            insertUser(admin);
        }
        // This check runs independently of the user check above; the administrators group and its
        // grants are seeded whenever the group table is empty.
        if (count("SELECT COUNT(*) AS total FROM security_group", null) == 0) {
            Group administrators = new Group();
            administrators.setId(ADMIN_GROUP_ID);
            administrators.setGroupName("Administrators");
            administrators.setProperty("active", "1");
            insertGroup(administrators);
            // Membership is what gives the admin user its rights: countPermissions counts the
            // grants of every active group the user belongs to.
            insertUserGroup(ADMIN_ID, ADMIN_GROUP_ID);

            // Maps each module id to a collection of permission ids; for example {"m": ["read",
            // "write"]} yields two rows for the group, one for each permission in module m.
            Map permissionsMap = Application.getInstance().getPermissionsMap();
            for (Iterator i = permissionsMap.keySet().iterator(); i.hasNext();) {
                String moduleId = (String) i.next();
                Collection permissions = (Collection) permissionsMap.get(moduleId);
                for (Iterator j = permissions.iterator(); j.hasNext();) {
                    // The object id is stored as NULL, and since SQL's objectId=? never matches
                    // NULL, these grants count only in checks made with a null objectId.
                    insertPermission(new PrincipalPermission(ADMIN_GROUP_ID, moduleId, (String) j.next(), null));
                }
            }

            // A blank or whitespace-only value creates no group; otherwise the group gets a random
            // UUID id, no members and no permissions.
            String defaultGroup = Application.getInstance().getProperty(PROPERTY_DEFAULT_GROUP);
            if (defaultGroup != null && defaultGroup.trim().length() > 0) {
                Group group = new Group();
                group.setId(UuidGenerator.getInstance().getUuid());
                group.setGroupName(defaultGroup);
                group.setProperty("active", "1");
                insertGroup(group);
            }
        }
    }

    /**
     * Runs a CREATE TABLE; a table that is already there is left as it is.
     */
    protected void createTable(String sql) {
        // Any DaoException is taken as "table exists", so other failures of the statement are
        // silenced here too.
        try {
            update(sql, null);
        }
        catch (DaoException e) {
            // the table exists
        }
    }

    /**
     * Reads at most one row (start 0, rows 1) as a HashMap and returns its "total" entry; no row
     * or a null total gives 0. Going through Number accepts whichever numeric type the driver
     * returns.
     */
    protected int count(String sql, Object[] args) throws DaoException {
        Collection list = select(sql, HashMap.class, args, 0, 1);
        if (list.size() > 0) {
            Object total = ((HashMap) list.iterator().next()).get("total");
            return total != null ? ((Number) total).intValue() : 0;
        }
        return 0;
    }

    /**
     * Each #name# placeholder is filled from the User's property of that name.
     */
    public void insertUser(User user) throws DaoException {
        update("INSERT INTO security_user(" + USER_COLUMNS + ") VALUES(#id#, #username#, #password#, #weakpass#, #firstName#, " +
                "#lastName#, #email1#, #address#, #postcode#, #city#, #state#, #country#, #telOffice#, #telHome#, #telMobile#, " +
                "#fax#, #active#, #locale#)", user);
    }

    /**
     * Every column is written, password included, so the User passed in must carry all its current
     * values; any property it lacks overwrites the stored one.
     */
    public void updateUser(User user) throws DaoException {
        update("UPDATE security_user SET username=#username#, password=#password#, weakpass=#weakpass#, firstName=#firstName#, " +
                "lastName=#lastName#, email1=#email1#, address=#address#, postcode=#postcode#, city=#city#, state=#state#, " +
                "country=#country#, telOffice=#telOffice#, telHome=#telHome#, telMobile=#telMobile#, fax=#fax#, active=#active#, " +
                "locale=#locale# WHERE id=#id#", user);
    }

    /**
     * Returns null rather than throwing when no row has this id.
     */
    public User selectUser(String id) throws DaoException {
        Collection list = select("SELECT " + USER_COLUMNS + " FROM security_user WHERE id=?", User.class, new Object[] {id}, 0, 1);
        return list.size() > 0 ? (User) list.iterator().next() : null;
    }

    /**
     * Passes rows -1, as the other whole-list reads do. The username column is UNIQUE, so the
     * collection holds at most one user.
     */
    public Collection selectUsersByUsername(String username) throws DaoException {
        return select("SELECT " + USER_COLUMNS + " FROM security_user WHERE username=?", User.class, new Object[] {username}, 0, -1);
    }

    public Collection selectUsers(DaoQuery query, int start, int rows, String sort, boolean desc) throws DaoException {
        // The query's statement is appended after "WHERE 1=1", so it must begin with " AND "; the
        // 1=1 keeps the SQL valid when the statement is empty, and getArray supplies its arguments
        // in the same order.
        String sql = "SELECT " + USER_COLUMNS + " FROM security_user WHERE 1=1 " + query.getStatement() + JdbcUtil.getSort(sort, desc);
        return select(sql, User.class, query.getArray(), start, rows);
    }

    /**
     * Uses the same condition as selectUsers but without sorting, so the total matches the rows
     * that selectUsers pages through.
     */
    public int selectUserCount(DaoQuery query) throws DaoException {
        return count("SELECT COUNT(*) AS total FROM security_user WHERE 1=1 " + query.getStatement(), query.getArray());
    }

    public Collection selectGroupUsers(String groupId, DaoQuery query, int start, int rows, String sort, boolean desc) throws DaoException {
        String sql = "SELECT " + USER_COLUMNS + " FROM security_user WHERE id IN " +
                "(SELECT userId FROM security_user_group WHERE groupId=?) " + query.getStatement() + JdbcUtil.getSort(sort, desc);
        // groupId goes first because its ? comes first in the SQL text, before the query's own
        // markers.
        List args = new ArrayList();
        args.add(groupId);
        args.addAll(Arrays.asList(query.getArray()));
        return select(sql, User.class, args.toArray(), start, rows);
    }

    public void insertGroup(Group group) throws DaoException {
        update("INSERT INTO security_group(" + GROUP_COLUMNS + ") VALUES(#id#, #groupName#, #description#, #active#)", group);
    }

    public void updateGroup(Group group) throws DaoException {
        update("UPDATE security_group SET groupName=#groupName#, description=#description#, active=#active# WHERE id=#id#", group);
    }

    /**
     * Removes the group's memberships and permissions before the group row, so no link or grant
     * keeps pointing at the removed id.
     */
    public void deleteGroup(String id) throws DaoException {
        update("DELETE FROM security_user_group WHERE groupId=?", new Object[] {id});
        update("DELETE FROM security_principal_permission WHERE principalId=?", new Object[] {id});
        update("DELETE FROM security_group WHERE id=?", new Object[] {id});
    }

    public Group selectGroup(String id) throws DaoException {
        Collection list = select("SELECT " + GROUP_COLUMNS + " FROM security_group WHERE id=?", Group.class, new Object[] {id}, 0, 1);
        return list.size() > 0 ? (Group) list.iterator().next() : null;
    }

    public Collection selectGroups(DaoQuery query, int start, int rows, String sort, boolean desc) throws DaoException {
        String sql = "SELECT " + GROUP_COLUMNS + " FROM security_group WHERE 1=1 " + query.getStatement() + JdbcUtil.getSort(sort, desc);
        return select(sql, Group.class, query.getArray(), start, rows);
    }

    public int selectGroupCount(DaoQuery query) throws DaoException {
        return count("SELECT COUNT(*) AS total FROM security_group WHERE 1=1 " + query.getStatement(), query.getArray());
    }

    /**
     * Deleting the pair first means assigning an existing membership again does not break the
     * (userId, groupId) primary key; it leaves exactly one row.
     */
    public void insertUserGroup(String userId, String groupId) throws DaoException {
        update("DELETE FROM security_user_group WHERE userId=? AND groupId=?", new Object[] {userId, groupId});
        update("INSERT INTO security_user_group(userId, groupId) VALUES(#userId#, #groupId#)", new UserGroup(userId, groupId));
    }

    /**
     * Sorted by group name; inactive groups are included.
     */
    public Collection selectUserGroups(String userId) throws DaoException {
        return select("SELECT " + GROUP_COLUMNS + " FROM security_group WHERE id IN (SELECT groupId FROM security_user_group WHERE userId=?) " +
                "ORDER BY groupName", Group.class, new Object[] {userId}, 0, -1);
    }

    public void deleteUserGroups(String userId) throws DaoException {
        update("DELETE FROM security_user_group WHERE userId=?", new Object[] {userId});
    }

    public void deleteGroupUsers(String groupId) throws DaoException {
        update("DELETE FROM security_user_group WHERE groupId=?", new Object[] {groupId});
    }

    /**
     * security_principal_permission has no key, so inserting the same grant twice stores two rows;
     * countPermissions then returns 2, which hasPermission still treats as granted.
     */
    public void insertPermission(PrincipalPermission permission) throws DaoException {
        update("INSERT INTO security_principal_permission(principalId, moduleId, permissionId, objectId) " +
                "VALUES(#principalId#, #moduleId#, #permissionId#, #objectId#)", permission);
    }

    public void deletePermissions(String principalId) throws DaoException {
        update("DELETE FROM security_principal_permission WHERE principalId=?", new Object[] {principalId});
    }

    /**
     * Selects the permissions matching each column named in the map (principalId,
     * moduleId, permissionId or objectId) with its value.
     */
    public Collection selectPermissions(Map conditions, int start, int rows) throws DaoException {
        // Only these four names can reach the SQL text; any other map key is ignored.
        String[] columns = new String[] {"principalId", "moduleId", "permissionId", "objectId"};
        StringBuffer sql = new StringBuffer("SELECT principalId, moduleId, permissionId, objectId FROM security_principal_permission WHERE 1=1");
        List args = new ArrayList();
        for (int i = 0; i < columns.length; i++) {
            // A null map adds no condition and selects every grant. A key present with a null
            // value adds col=?, which in SQL matches no row.
            if (conditions != null && conditions.containsKey(columns[i])) {
                sql.append(" AND ").append(columns[i]).append("=?");
                args.add(conditions.get(columns[i]));
            }
        }
        return select(sql.toString(), PrincipalPermission.class, args.toArray(), start, rows);
    }

    /**
     * Counts the permissions the principal holds itself or through its active groups.
     * A null module or object matches any.
     */
    public int countPermissions(String principalId, String permissionId, String moduleId, String objectId) throws DaoException {
        // principalId is bound twice: once as a direct grantee, and once as a userId whose active
        // groups are grantees. For example, if user u is in active group g and g holds permission
        // p in module m, countPermissions(u, p, m, null) returns 1.
        StringBuffer sql = new StringBuffer("SELECT COUNT(*) AS total FROM security_principal_permission WHERE permissionId=? " +
                "AND (principalId=? OR principalId IN (SELECT ug.groupId FROM security_user_group ug, security_group g " +
                "WHERE ug.groupId=g.id AND g.active='1' AND ug.userId=?))");
        List args = new ArrayList();
        args.add(permissionId);
        args.add(principalId);
        args.add(principalId);
        // A null module adds no condition, so a grant of this permission id in any module counts.
        if (moduleId != null) {
            sql.append(" AND moduleId=?");
            args.add(moduleId);
        }
        // A non-null objectId requires an equal stored value, so grants stored with a NULL
        // objectId, such as the seeded ones, do not count here.
        if (objectId != null) {
            sql.append(" AND objectId=?");
            args.add(objectId);
        }
        return count(sql.toString(), args.toArray());
    }
}

package kacang.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import kacang.Application;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * JdbcUtil provides methods to simplify operations with JDBC. It provides methods to update data and
 * select data from the database using simple search methods that handle null parameters as well as
 * multiple parameters.
 * <p/>
 * There are several datatypes of the object parameters that are acceptable for the below methods.
 * They are String,Boolean,Int,Long,Short,Double,Float,Date.
 * <p/>
 * JdbcUtil also stores the select column names of an SQL query. This
 * information is used to map the returned resultset.column value into an Object's property name.
 * For example, if you have an SQL select "SELECT a, b, c, d FROM table1;", the property list would be
 * a, b, c, d and the returned values will be mapped to the object properties of a, b, c, d respectively.
 */
public class JdbcUtil {

    /**
     * Application property to change the JdbcUtil class.
     */
    public final static String APPLICATION_PROPERTY_JDBC_UTIL = "kacang.jdbc.util.class";

    /**
     * Default JdbcUtil class that is used by Kacang.
     */
    public final static String DEFAULT_JDBC_UTIL = "kacang.util.JdbcUtil";

    /**
     * Character to mark beginning of query variables
     */
    public final static String VARIABLE_START = "#";

    /**
     * Character to mark end of query variables
     */
    public final static String VARIABLE_END = "#";

    /**
     * Singleton
     */
    public static JdbcUtil jdbcUtil;

    /**
     * Comma separated list of column names accepted for the ORDER BY clause.
     */
    private static final Pattern SORT_COLUMNS = Pattern.compile("\\s*[\\w.$]+\\s*(,\\s*[\\w.$]+\\s*)*");

    /**
     * Keyed by the runtime class, so subclasses log under their own name.
     */
    protected Log log = Log.getLog(getClass());

    /**
     * Returns a JdbcUtil instance that is used to query for data in the database.
     *
     * @return JdbcUtil object.
     */
    public synchronized static JdbcUtil getInstance() {

        // Created once and lazily. Synchronized so that concurrent first calls share one instance.
        // A property that is unset or blank falls back to DEFAULT_JDBC_UTIL.
        if (jdbcUtil == null) {
            Application app = Application.getInstance();
            String className = app.getProperty(APPLICATION_PROPERTY_JDBC_UTIL);
            if (className == null || className.trim().length() == 0) {
                className = DEFAULT_JDBC_UTIL;
            }
            if (className != null || className.trim().length() > 0) {
                try {
                    // The named class needs an accessible no-arg constructor. Any failure,
                    // including a class that is not a JdbcUtil, is logged and the base JdbcUtil is
                    // used instead.
                    Class jdbcClass = Class.forName(className);
                    jdbcUtil = (JdbcUtil) jdbcClass.newInstance();
                }
                catch (Exception e) {
                    Log.getLog(JdbcUtil.class).error("Error creating JdbcUtil object for class " + className,e);
                    jdbcUtil = new JdbcUtil();
                }
            }
            else {
                jdbcUtil = new JdbcUtil();
            }
        }
        return jdbcUtil;
    }

    /**
     * Protected constructor
     */
    protected JdbcUtil() {
    }

    /**
     * Updates data with the given connection, SQL string and SQL parameter values.
     * The order of the parameter values is significant.
     *
     * @param connection connection
     * @param sql SQL string to be executed.
     * @param obj SQL parameter value. Can be a String, Boolean, Int, Long, Short, Double, Float, Date, Array, Object.
     * @return Number of records affected.
     * @throws java.sql.SQLException
     */
    public int update( Connection connection, String sql, Object obj ) throws SQLException {
        // The elapsed time is logged at debug in the finally block, so failed updates are timed
        // too.
        long startTime = System.currentTimeMillis();
        PreparedStatement pstmt = null;
        try {
            pstmt = createPreparedStatement(connection, sql, obj);
            return pstmt.executeUpdate();
        }
        catch ( SQLException e ) {
            log.error( e.toString() );
            throw e;
        }
        catch ( Exception e ) {
            // Non-SQL failures are rethrown as SQLException, so callers handle one exception type.
            // Only the message text is carried over.
            log.error( e.toString() );
            throw new SQLException( e.toString() );
        }
        finally {
            // pstmt is null when statement creation failed. That error and any close failure are
            // ignored, so the original result or exception stands.
            try {
                pstmt.close();
            }
            catch ( Exception e1 ) {}
            log.debug( "update [" + ( System.currentTimeMillis() - startTime ) + " ms] " + sql);
        }
    }

    /**
     * Selects data with the given connection, SQL string, SQL parameter values, and a result value object class.
     * The order of the parameter values is significant. The resultClass must have empty constructors because
     * JdbcUtil uses newInstance() to create an object and will set the appropriate properties for that object.
     *
     * @param connection connection
     * @param sql SQL string to be executed. There must be only one SQL statement in this string.
     * @param resultClass The object to be created from a single row resultset.
     * @param obj SQL parameter value. Can be a String, Boolean, Int, Long, Short, Double, Float, Date, Array, Object.
     * @param start Start row of the result returned.
     * @param rows Number of rows returned.
     * @return Collection of row objects. Can be empty but not null.
     * @throws java.sql.SQLException
     */
    public Collection select( Connection connection, String sql, Class resultClass, Object obj, int start, int rows ) throws SQLException {
        // Property names are parsed from the select list, in column order.
        Collection attributeList = null;           //Collection of attributes (String)
        attributeList = extractAttributeList(sql);
        return select(connection, sql, attributeList, resultClass, obj, start, rows);
    }

    /**
     * Selects data with the given connection, SQL string, SQL parameter values, and a result value object class.
     * The order of the parameter values is significant. The resultClass must have empty constructors because
     * JdbcUtil uses newInstance() to create an object and will set the appropriate properties for that object.
     *
     * There are several datatypes of the object parameters that are acceptable for this method.
     * They are String,Boolean,Int,Long,Short,Double,Float,Date.
     *
     * @param connection Any database connection from the connection pool.
     * @param sql SQL string to be executed. There must be only one SQL statement in this string.
     * @param attributeList List of attributes obtained from the sql query.
     * @param resultClass The object to be created from a single row resultset.
     * @param obj SQL parameter value. Can be a String, Boolean, Int, Long, Short, Double, Float, Date, Array, Object.
     * @param start Start row of the result returned.
     * @param rows Number of rows returned.
     * @return Collection of row objects. Can be empty but not null.
     * @throws java.sql.SQLException If connection is null or invalid. Also thrown when error executing the query.
     *
     */
    public Collection select( Connection connection, String sql, Collection attributeList, Class resultClass, Object obj, int start, int rows ) throws SQLException {

        // Two timings are logged: query execution, and conversion of the rows into objects.
        long startTime = System.currentTimeMillis();
        long queryTime = startTime;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Collection resultList = new ArrayList();

        try {
            pstmt = createPreparedStatement( connection, sql, obj );

            // Leading rows before start are still fetched and then skipped, so the cap is start +
            // rows. For example, start 20 and rows 10 give max 30, and rows 20 to 29 are returned.
            // A rows value of 0 or less sets no cap.
            if ( rows > 0 ) {
                // Set max rows only if rows > 0.
                pstmt.setMaxRows( start + rows );
            }

            rs = pstmt.executeQuery();

            queryTime = System.currentTimeMillis();
            resultList = convertResultSetToCollection(rs, resultClass, attributeList, start, rows);
            return resultList;
        }
        catch ( SQLException e ) {
            log.error( e.toString() );
            throw e;
        }
        catch ( Exception e ) {
            log.error( e.toString() );
            throw new SQLException( e.toString() );
        }
        finally {
            // rs or pstmt is null when an earlier step failed. Close errors are ignored so they
            // cannot hide the real outcome.
            try {
                rs.close();
            }
            catch ( Exception e1 ) {}
            try {
                pstmt.close();
            }
            catch ( Exception e2 ) {}

            long endTime = System.currentTimeMillis();
            log.debug( "select [" + ( queryTime - startTime ) + " ms, " + ( endTime - queryTime ) + " ms] " + sql);
        }
    }

    /**
     * Returns a collection of objects from the given resultset.
     *
     * @param rs ResultSet obtained from executing an SQL query.
     * @param resultClass Object bean class which contains the getters and setters to the attributes.
     * @param attributeList Collection of attributes (String) obtained from the SQL query.
     * @param start Row number to start taking into result.
     * @param rows Number of rows to take, starting from start.
     *
     * @return A collection of objects created from the resultset.
     * @throws java.sql.SQLException Thrown if ResultSet cannot be converted.
     * @throws InstantiationException If the resultClass cannot be instantiated.
     * @throws IllegalAccessException If JdbcUtil cannot access resultClass.
     * @throws InvocationTargetException If resultClass' setters or getters cannot be invoked to set the object properties.
     * @throws NoSuchMethodException If resultClass does not implement the necessary setters and getters for an attribute.
     */
    public Collection convertResultSetToCollection(ResultSet rs, Class resultClass, Collection attributeList, int start, int rows)
            throws SQLException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        Object rowObj;
        int currentRow = 0;
        int index;
        String name;
        Object value;
        Collection resultList = new ArrayList();

        // Rows are counted from 0. start is inclusive and end is exclusive. For example, start 5
        // and rows 3 keep rows 5, 6 and 7. A negative rows value keeps every row from start
        // onward.
        int end = start + rows;

        while ( rs.next() ) {
            if ( (currentRow >= start) && ((rows < 0) || (currentRow < end)) ) {

                // resultClass needs a public no-arg constructor. Each kept row gets a fresh
                // object.
                rowObj = resultClass.newInstance();

                // JDBC columns are 1-based. The n-th attribute takes the n-th column, so
                // attributeList must follow the select list order.
                index = 1;

                Iterator it = attributeList.iterator();
                while (it.hasNext()) {
                    name = (String) it.next();

                    value = rs.getObject( index );

                    // A Map result gets one key per attribute. Other objects go through their
                    // setters, with conversion and mapped fallbacks.
                    setBeanProperty( rowObj, name, value );

                    index++;
                }
                resultList.add( rowObj );
            }
            currentRow++;
        }
        return resultList;
    }

    /**
     * Extract the attributeList from the SQL query. This is needed to map the resultset.columnn to
     * javabean property name.
     *
     * @param sql String containing the SQL query. {@link kacang.util.JdbcUtilSelectTokenizer}
     * @return Collection of attributes(String) extracted from the given SQL string.
     */
    public Collection extractAttributeList( String sql ) throws SQLException {
        // Any parse failure is rethrown as an SQLException that includes the SQL text.
        try {
            JdbcUtilSelectTokenizer stmt = new JdbcUtilSelectTokenizer( sql );
            Collection attributeList = stmt.getAttributeList();
            return attributeList;
        }
        catch ( Exception e ) {
            log.error( "Unable to extract attribute list from SQL [" + sql + "]", e );
            throw new SQLException( "Unable to extract attribute list from SQL [" + sql + "]:" + e.toString() );
        }
    }

    /**
     * Populates the prepared statement. Currently this method does not check the order of the parameters.
     *
     * There are several datatypes of the object parameters that are acceptable for this method.
     * They are String,Boolean,Int,Long,Short,Double,Float,Date.
     *
     * @param connection Database connection object which will create the PreparedStatement object.
     * @param sql SQL string which contains "#varname#" or array of Objects.
     * @param obj Object which contains the variables or an array of Objects.
     * @return PreparedStatement with all parameters set and not compiled yet.
     * @throws SQLException If connection is null/invalid or if there is an error executing the PreparedStatement.
     */
    public PreparedStatement createPreparedStatement( Connection connection, String sql, Object obj ) throws SQLException {
        // An Object[] binds its elements positionally to "?" markers. Any other value, including
        // null, is read for "#name#" variables.
        if (obj != null && obj.getClass().isArray()) {
            return createPreparedStatementWithArray(connection, sql, (Object[])obj);
        }
        else {
            return createPreparedStatementWithObject(connection, sql, obj);
        }
    }

    /**
     * Populates the prepared statement. Currently this method does not check the order of the parameters.
     *
     * There are several datatypes of the object parameters that are acceptable for this method.
     * They are String,Boolean,Int,Long,Short,Double,Float,Date.
     *
     * @param connection Database connection object which will create the PreparedStatement object.
     * @param sql SQL string which contains "#varname#".
     * @param obj Object which contains the variables.
     * @return PreparedStatement with all parameters set and not compiled yet.
     * @throws SQLException If connection is null/invalid or if there is an error executing the PreparedStatement.
     */
    public PreparedStatement createPreparedStatementWithObject( Connection connection, String sql, Object obj ) throws SQLException {
        PreparedStatement pstmt = null;

        int base = 0;
        int start = 0;
        int end = 0;
        int count = 1;
        String newSql = "";
        Collection variables = new ArrayList();
        try {

            if ( connection == null ) {
                throw new SQLException( "No connection available." );
            }

            // Each "#name#" becomes "?", and the names are recorded in order. A "##" becomes a
            // literal "#". For example, "WHERE id = #id# AND a = #name#" becomes "WHERE id = ? AND
            // a = ?" with the variables id and name.
            start = sql.indexOf( VARIABLE_START );
            while ( start > 0 ) {
                end = sql.indexOf( VARIABLE_END, start + 1 );
                // An unmatched "#" stops the scan. The remaining text is kept as-is by the append
                // after the loop.
                if ( end < 0 ) {
                    break;
                }

                if (end == start + 1) {
                    // "##" stands for a literal "#"
                    newSql = newSql + sql.substring( base, start );
                    newSql = newSql + VARIABLE_START;
                }
                else {
                    String variable = sql.substring( start + 1, end );
                    variables.add( variable );

                    newSql = newSql + sql.substring( base, start );
                    newSql = newSql + '?';
                }
                // base is the first character of sql not yet copied into newSql.
                base = end + 1;
                start = sql.indexOf( VARIABLE_START, base );
            }
            newSql = newSql + sql.substring( base, sql.length() );
            pstmt = connection.prepareStatement( newSql );

            count = 1;
            // Values are bound in the order the variables appear, so a name used twice is read and
            // bound twice.
            for ( Iterator i = variables.iterator(); i.hasNext(); ) {
                String varName = ( String ) i.next();
                // Read as a simple getter first, falling back to the mapped "property" accessor.
                Object value = getBeanProperty( obj, varName );
                if ( varName.length() == 0 || varName.indexOf( " " ) > 0 ) {
                    throw new SQLException( "Invalid variable \"" + varName + "\" in statement [" + sql + "]" );
                }
                populatePreparedStatement(pstmt, count, value);
                count++;
            }
            return pstmt;
        }
        catch ( SQLException e ) {
            // SQLExceptions pass through unlogged. Anything else is logged and wrapped. Either
            // way a prepared statement is closed.
            if ( pstmt != null ) pstmt.close();
            throw e;
        }
        catch ( Exception e ) {
            log.error( e.toString(), e );
            if ( pstmt != null ) pstmt.close();
            throw new SQLException( e.toString() );
        }
    }

    /**
     * Populates the prepared statement with any array of Objects.
     *
     * There are several datatypes of the object parameters that are acceptable for the
     * {@link JdbcUtil#populatePreparedStatement(java.sql.PreparedStatement, int, Object)} method
     * They are String,Boolean,Int,Long,Short,Double,Float,Date.
     *
     * @param connection Database connection object which will create the PreparedStatement object.
     * @param sql SQL string to be used to create the PreparedStatement object.
     * @param array Objects which are to be set to the PreparedStatement. If null the the PreparedStatement.param will not be set.
     * @return PreparedStatement
     * @throws java.sql.SQLException
     */
    public PreparedStatement createPreparedStatementWithArray( Connection connection, String sql, Object[] array ) throws SQLException {
        PreparedStatement pstmt = null;
        try {
            if ( connection == null ) {
                throw new SQLException( "No connection available." );
            }

            // The SQL is prepared unchanged. Element i binds to the (i + 1)-th "?". A null array
            // leaves every parameter unbound.
            pstmt = connection.prepareStatement( sql );

            if (array != null) {
                for (int i=0; i<array.length; i++) {
                    int index = i + 1;
                    Object value = array[i];
                    populatePreparedStatement(pstmt, index, value);
                }
            }

            return pstmt;
        }
        catch ( SQLException e ) {
            if ( pstmt != null ) pstmt.close();
            throw e;
        }
        catch ( Exception e ) {
            log.error( e.toString(), e );
            if ( pstmt != null ) pstmt.close();
            throw new SQLException( e.toString() );
        }
    }

    /**
     * Retrieves the property for the given object property name. The object can either be a simple property
     * such as obj.getVarname() or a mapped property such as obj.getProperty("varname").
     *
     * @param obj Object which contains the property specified as varName.
     * @param varName Name of the property which contains the property of the object
     * @return Object of the property with the specified name.
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public Object getBeanProperty ( Object obj, String varName ) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        try {
            // Tries the plain getter first. A missing getter, or one that throws, falls back to
            // the mapped accessor. An IllegalAccessException is rethrown as is.
            Object value = PropertyUtils.getSimpleProperty( obj, varName );
            return value;
        }
        catch ( IllegalAccessException e ) {
            throw e;
        }
        catch ( InvocationTargetException e ) {
            return getMappedProperty( obj, varName );
        }
        catch( NoSuchMethodException e ) {
            return getMappedProperty( obj, varName );
        }
    }

    /**
     * Returns a mapped property of the object.
     *
     * @param obj Object whose property will be retrieved.
     * @param varName Property name.
     * @return Value of the mapped property.
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     */
    protected Object getMappedProperty(Object obj, String varName) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // Reads through the bean's mapped property "property", that is, getProperty(String key).
        return PropertyUtils.getMappedProperty( obj, "property", varName );
    }

    /**
     * Sets the object's property to the given value.
     *
     * @param obj Object whose property will be set.
     * @param name Name of the property.
     * @param value Value to be set.
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    public void setBeanProperty( Object obj, String name, Object value ) throws IllegalAccessException, InvocationTargetException,NoSuchMethodException {
        // A Map takes each column as a key, so no setters are involved.
        if (obj instanceof Map) {
            Map map = (Map)obj;
            map.put(name, value);
        }
        else {
            try {
                PropertyUtils.setSimpleProperty( obj, name, value );
            }
            catch ( IllegalAccessException e ) {
                throw e;
            }
            catch ( IllegalArgumentException ie ) {
                // A type mismatch gets one retry with a converted value. For a primitive boolean
                // property, the string "1" gives true and anything else gives false. Other types
                // receive value.toString(). If the retry fails too, the mapped setter is tried.
                try {
                    PropertyDescriptor pd = PropertyUtils.getPropertyDescriptor(obj, name);
                    if(pd.getPropertyType().getName().equals("boolean"))
                    {
                        value =("1".equals(value.toString()))?Boolean.TRUE:Boolean.FALSE;
                        PropertyUtils.setSimpleProperty( obj, name, value );
                    }
                    else
                    {
                        PropertyUtils.setSimpleProperty( obj, name, value.toString());
                    }
                }
                catch(Exception e)
                {
                    setMappedProperty( obj, name, value );
                }
            }
            catch ( InvocationTargetException e ) {
                // A setter that throws or does not exist falls back to setProperty(name, value).
                setMappedProperty( obj, name, value );
            }
            catch( NoSuchMethodException e ) {
                setMappedProperty( obj, name, value );
            }
        }
    }

    /**
     * Sets the mapped property of the object.
     *
     * @param obj Object whose property will be set.
     * @param name Property name
     * @param value New value.
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     */
    protected void setMappedProperty( Object obj, String name, Object value )
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Writes through the bean's mapped setter setProperty(String key, Object value).
        PropertyUtils.setMappedProperty( obj, "property", name, value );
    }

    /**
     * Cast the object into the appropriate datatype and set it to the prepared statement
     * at the given index.
     *
     * There are several datatypes of the object parameters that are acceptable for this method.
     * They are String,Boolean,Int,Long,Short,Double,Float,Date.
     *
     * @param pstmt
     * @param index
     * @param value
     * @throws java.sql.SQLException
     */
    public void populatePreparedStatement(PreparedStatement pstmt, int index, Object value) throws SQLException {
        // Null binds as a string-typed SQL NULL, whatever the column type.
        if ( value == null ) {
            pstmt.setString( index, null );
        }
        else if ( value instanceof String ) {
            pstmt.setString( index, ( String ) value );
        }
        else if ( value instanceof Boolean ) {
            // Booleans are stored as 1 or 0.
            pstmt.setInt( index, (((Boolean) value).booleanValue()?1:0 ));
        }
        else if ( value instanceof Integer ) {
            pstmt.setInt( index, (( Integer ) value ).intValue()) ;
        }
        else if ( value instanceof Long ) {
            pstmt.setLong( index, (( Long ) value ).longValue()) ;
        }
        else if ( value instanceof Double ) {
            pstmt.setDouble( index, (( Double ) value ).doubleValue()) ;
        }
        else if ( value instanceof Float ) {
            pstmt.setFloat( index, (( Float ) value ).floatValue()) ;
        }
        else if ( value instanceof Date ) {
            // Any java.util.Date binds as a Timestamp, so the time of day is kept.
            pstmt.setTimestamp( index, new Timestamp( (( Date ) value).getTime()) );
        }
        else {
            // Everything else, including Short, goes to the driver's setObject.
            pstmt.setObject( index, value );
        }
    }

    /**
     * Static method to return the ORDER BY <sortBy> [DESC] statement
     */
    public static String getSort( String sortBy, boolean descending) {
        StringBuffer b = new StringBuffer("");
        // sortBy is pasted into SQL text, so only comma-separated names of word characters, dots
        // and dollars pass. For example, "name, t.date" is accepted. "name ASC" or anything with
        // other characters gives "", which means no ORDER BY, so direction must come from
        // descending.
        if (sortBy != null && SORT_COLUMNS.matcher(sortBy).matches()) {
            b.append(" ORDER BY ");
            b.append(sortBy);
            if (descending) {
                b.append(" DESC");
            }
        }
        return b.toString();
    }

}

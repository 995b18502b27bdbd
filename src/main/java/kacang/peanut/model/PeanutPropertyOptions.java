/*
 * Supplies the key-to-label map behind a property's choice widgets. The map comes either from a
 * literal option string or from loading Peanut records of a named class. getOptions uses the
 * literal string whenever one was set, otherwise the lookup settings from the seven-argument
 * constructor. Both paths return a SequencedHashMap, so options keep their parse or query order.
 */
package kacang.peanut.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import kacang.util.Log;

import org.apache.commons.collections.SequencedHashMap;

public class PeanutPropertyOptions implements Serializable
{
    /**
     * PeanutInspector uses these same separators to join and split the selected keys it stores as
     * a property value.
     */
    public static final String SEPARATOR_OPTION = ";";
    public static final String SEPARATOR_VALUE = "=";

    public PeanutPropertyOptions()
    {
    }

    public PeanutPropertyOptions(String options)
    {
        this.options = options;
    }

    public PeanutPropertyOptions(String type, String query, Object params, String key, String label, String sort, boolean desc)
    {
        this.type = type;
        this.query = query;
        this.params = params;
        this.key = key;
        this.label = label;
        this.sort = sort;
        this.desc = desc;
    }

    public Map getOptions()
    {
        if (options != null)
        {
            return getTokenizedOptions(options);
        }

        return getFindOptions(type, query, params, key, label, sort, desc);
    }

    protected Map getTokenizedOptions(String options)
    {
        // Example: "a=Apple; b=Banana" yields {a=Apple, b=Banana} in that order, with whitespace
        // trimmed around every token.
        Map optionMap = new SequencedHashMap();
        StringTokenizer st = new StringTokenizer(options, SEPARATOR_OPTION);
        while (st.hasMoreTokens())
        {
            String option = st.nextToken().trim();
            StringTokenizer st2 = new StringTokenizer(option, SEPARATOR_VALUE);
            String key = st2.nextToken().trim();
            // Each token must carry text after "="; a token such as "b" or "b=" makes this second
            // nextToken throw NoSuchElementException.
            String value = st2.nextToken().trim();
            optionMap.put(key, value);
        }

        return optionMap;
    }

    protected Map getFindOptions(String type, String query, Object params, String key, String label, String sort, boolean desc)
    {
        Map optionMap = new SequencedHashMap();
        Collection list = null;
        try
        {
            Class clazz = Class.forName(type);
            Peanut peanut = (Peanut)clazz.newInstance();
            list = peanut.find(query,
                params,
                new String[] {key,label},
                sort, desc, 0, -1);
            Iterator i = list.iterator();
            while (i.hasNext())
            {
                Peanut p = (Peanut)i.next();
                // The displayed label joins both fields, e.g. key 7 and label Red becomes "7 -
                // Red".
                optionMap.put(p.get(key), p.get(key) + " - " + p.get(label));
            }

        }
        catch (Exception e)
        {
            // Any failure is only logged, so callers get whatever map was filled so far, possibly
            // empty.
            Log.getLog(getClass()).error("Unable to retrieve options " + e.toString(), e);
        }

        return optionMap;
    }

    /**
     * The options in the required String format
     */
    private String options;

    /**
     * For reverse lookup
     */
    private String type;
    private String query;
    private Object params;
    private String key;
    private String label;
    private String sort;
    private boolean desc;
}

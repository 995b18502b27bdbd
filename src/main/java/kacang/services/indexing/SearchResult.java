package kacang.services.indexing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores search results.
 */
public class SearchResult {
    /** List of result items */
    private List resultList;

    /** Total size to display. Size may be different as set through paging and limiting. */
    private int totalSize;

    /**
     * Constructs a new SearchResult.
     */
    public SearchResult() {
        resultList = new ArrayList();
    }

    /**
     * Adds a new search result item to the list.
     */
    public void add(SearchResultItem item) {
        resultList.add(item);
    }

    /**
     * Gets a SearchResultItem object with given index.
     *
     * @param i Index of the object to be retrieved. First item has an index of 0.
     * @return SearchResultItem object
     */
    public SearchResultItem getSearchResultItem(int i) {
        // i must be from 0 to size()-1, or the list throws IndexOutOfBoundsException.
        return (SearchResultItem) resultList.get(i);
    }

    /**
     * Gets list of SearchResultItems.
     *
     * @return List object consisting of SearchResultItem objects
     */
    public List getSearchResultItems() {
        // Returns the internal list, so changes to it change this result.
        return resultList;
    }

    /**
     * Gets a Map of the values of the item with the given index.
     *
     * @param i Index of the object to be retrieved. First item has an index of 0.
     * @return Map of the object's keys, field names and corresponding values
     */
    public Map getValueMap(int i) {
        return getSearchResultItem(i).getValueMap();
    }

    /**
     * Gets the value specified by the field name of the item with the given index.
     *
     * @param i Index of the object to be retrieved. First item has an index of 0.
     * @param key Key or field name of the object's value
     * @return Value of the field specified by key
     */
    public String get(int i, String key) {
        // Values must be Strings; any other type fails the cast.
        return (String) getValueMap(i).get(key);
    }

    /**
     * Gets score of item with the specified index.
     *
     * @param i Index of the object to be retrieved. First item has an index of 0.
     * @return Score of the object
     */
    public float getScore(int i) {
        return getSearchResultItem(i).getScore();
    }

    /**
     * Gets key set of values of the item with the given index.
     *
     * @param i Index of the object to be retrieved. First item has an index of 0.
     * @return Set of the object's keys (field names)
     */
    public Set keySet(int i) {
        return getValueMap(i).keySet();
    }

    /**
     * Gets values of the item with the given index.
     *
     * @param i Index of the object to be retrieved. First item has an index of 0.
     * @return Collection object consisting of values of the fields of the object
     */
    public Collection values(int i) {
        return getValueMap(i).values();
    }

    /**
     * Gets size of the search result
     *
     * @return Result list size
     */
    public int size() {
        return resultList.size();
    }

    /**
     * Converts the search result into a String
     *
     * @param i Index of the object to be retrieved. First item has an index of 0.
     * @return String version of the search result.
     */
    public String toString(int i) {
        StringBuffer sb = new StringBuffer();
        sb.append("Search result "+i+" scored "+getScore(i)+". Keys=");
        Iterator iterator = keySet(i).iterator();
        // The first key is read without a hasNext check, so the item must have at least one key.
        sb.append((String) iterator.next());
        while (iterator.hasNext()) {
            sb.append(",");
            sb.append((String) iterator.next());
        }
        return sb.toString();
    }

    /**
     * @return Total size to display. Size may be different as set through paging and limiting.
     */
    public int getTotalSize() {
        // Zero means unset and falls back to the list size. A page of 10 items with totalSize 250
        // reports 250; with totalSize unset it reports 10. A real total of zero cannot be told
        // apart from unset.
        return totalSize != 0 ? totalSize : size();
    }

    /**
     * Assigns total size to display.
     *
     * @param totalSize Total size to display. Size may be different as set through paging and limiting.
     */
    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}

package kacang.services.indexing;

import java.util.Map;

/**
 * One hit of a search: its score, and its stored fields with the highlighted summary under
 * "hilite".
 */
public class SearchResultItem {
    private Float score;
    private Map valueMap;

    public float getScore() {
        return score != null ? score.floatValue() : 0;
    }

    public void setScore(Float score) {
        this.score = score;
    }

    public Map getValueMap() {
        return valueMap;
    }

    public void setValueMap(Map valueMap) {
        this.valueMap = valueMap;
    }
}

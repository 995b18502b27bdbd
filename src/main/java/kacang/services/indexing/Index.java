package kacang.services.indexing;

import java.io.Serializable;

/**
 * A Lucene index: a row of services_index, with its path under the index base path.
 */
public class Index implements Serializable {
    private String indexId;
    private String name;
    private String path;

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

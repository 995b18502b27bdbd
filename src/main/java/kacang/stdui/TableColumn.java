package kacang.stdui;

import java.io.Serializable;

/**
 * A column of a table: the row property it shows, its header, an optional format, and
 * the url parameter that makes its cells links selecting the row.
 */
public class TableColumn implements Serializable {
    private String property;
    private String header;
    private TableFormat format;
    private String urlParam;

    public TableColumn(String property, String header) {
        this.property = property;
        this.header = header;
    }

    public String getProperty() {
        return property;
    }

    public String getHeader() {
        return header;
    }

    public TableFormat getFormat() {
        return format;
    }

    public void setFormat(TableFormat format) {
        this.format = format;
    }

    public String getUrlParam() {
        return urlParam;
    }

    public void setUrlParam(String urlParam) {
        this.urlParam = urlParam;
    }
}

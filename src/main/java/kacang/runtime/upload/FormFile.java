/*
 * Wraps a commons-fileupload FileItem and reads its name, size, content type and stream from it on
 * each call.
 */
package kacang.runtime.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.fileupload.FileItem;

/**
 * A file posted in a multipart form.
 */
public class FormFile implements Serializable {
    private FileItem item;

    public FormFile(FileItem item) {
        this.item = item;
    }

    /**
     * The file's name, without the folders some browsers send.
     */
    public String getFileName() {
        String name = item.getName();
        if (name == null) {
            return null;
        }
        // Takes whichever separator comes last, so "C:\docs\a.txt" gives "a.txt". With no
        // separator, slash is -1 and the whole name is kept.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(slash + 1);
    }

    public long getFileSize() {
        return item.getSize();
    }

    public String getContentType() {
        return item.getContentType();
    }

    public InputStream getInputStream() throws IOException {
        return item.getInputStream();
    }
}

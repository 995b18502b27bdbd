/*
 * Parses a multipart/form-data request with commons-fileupload and sorts its parts. Form fields go
 * into a map of name to String[], and uploaded files into a map of field name to FormFile.
 * handleRequest must run before the getters, which are empty until then. rollback deletes the
 * storage of every parsed item.
 */
package kacang.runtime.upload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Parses a multipart request with commons-fileupload, keeping large files in
 * temporary files on disk until rollback.
 */
public class DiskMultipartRequestHandler implements MultipartRequestHandler {
    private List items = new ArrayList();
    private Map parameterMap = new HashMap();
    private Map fileMap = new HashMap();

    public void handleRequest(HttpServletRequest request) throws Exception {
        // The default DiskFileItemFactory keeps small items in memory and writes larger ones to
        // temporary files.
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        String encoding = request.getCharacterEncoding();
        items = upload.parseRequest(request);
        for (Iterator i = items.iterator(); i.hasNext();) {
            FileItem item = (FileItem) i.next();
            if (item.isFormField()) {
                // Fields are decoded with the request's character encoding when it is set, else
                // with FileItem's default.
                String value = encoding != null ? item.getString(encoding) : item.getString();
                String[] values = (String[]) parameterMap.get(item.getFieldName());
                String[] newValues;
                // Repeated field names collect their values in arrival order: two "tag" fields a
                // then b give {"a", "b"}.
                if (values == null) {
                    newValues = new String[] {value};
                }
                else {
                    newValues = new String[values.length + 1];
                    System.arraycopy(values, 0, newValues, 0, values.length);
                    newValues[values.length] = value;
                }
                parameterMap.put(item.getFieldName(), newValues);
            }
            else if (item.getName() != null && item.getName().length() > 0) {
                fileMap.put(item.getFieldName(), new FormFile(item));
            }
        }
    }

    public Map getParameterMap() {
        return parameterMap;
    }

    public Map getFileMap() {
        return fileMap;
    }

    public void rollback() {
        // Deletes every parsed item, form fields included, not only the files in fileMap.
        for (Iterator i = items.iterator(); i.hasNext();) {
            ((FileItem) i.next()).delete();
        }
    }
}

package kacang.runtime.upload;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a multipart request: its form fields are served as parameters, beside those
 * of the query string, and its files as FormFile.
 */
public class MultipartRequest extends HttpServletRequestWrapper {
    private MultipartRequestHandler multipartHandler;
    private Map parameterMap;

    public MultipartRequest(HttpServletRequest request) {
        super(request);
    }

    public MultipartRequestHandler getMultipartHandler() {
        return multipartHandler;
    }

    /**
     * Sets the handler that read the request, and merges its fields with the query's parameters.
     */
    public void setMultipartHandler(MultipartRequestHandler multipartHandler) {
        this.multipartHandler = multipartHandler;
        Map map = new HashMap(super.getParameterMap());
        map.putAll(multipartHandler.getParameterMap());
        parameterMap = Collections.unmodifiableMap(map);
    }

    /**
     * Gets the file posted under a field name, or null.
     */
    public FormFile getFile(String name) {
        return multipartHandler != null ? (FormFile) multipartHandler.getFileMap().get(name) : null;
    }

    public Map getParameterMap() {
        return parameterMap != null ? parameterMap : super.getParameterMap();
    }

    public Enumeration getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    public String[] getParameterValues(String name) {
        return (String[]) getParameterMap().get(name);
    }

    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        return values != null && values.length > 0 ? values[0] : null;
    }
}

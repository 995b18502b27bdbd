package kacang.runtime.upload;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the fields and files of a multipart request.
 */
public interface MultipartRequestHandler {

    public void handleRequest(HttpServletRequest request) throws Exception;

    /**
     * The form fields: each name with its String[] of values.
     */
    public Map getParameterMap();

    /**
     * The files: each field name with its FormFile.
     */
    public Map getFileMap();

    /**
     * Deletes the temporary files of the request.
     */
    public void rollback();
}

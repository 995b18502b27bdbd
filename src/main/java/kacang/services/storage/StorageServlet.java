/*
 * Serves stored files over HTTP. Each GET or POST turns the request URI into a storage path, looks
 * the file up through StorageService, sets headers from the file's metadata and streams its bytes
 * into the response. processRequest runs these steps in a fixed order. It maps a missing file to
 * 404 and logs any other failure as a 500. A path that holds a '..' segment is treated as missing
 * before storage is asked for it.
 */
package kacang.services.storage;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kacang.Application;
import kacang.util.Log;

/**
 * <p>StorageServlet is a servlet for serving back binary files such as images stored in the StorageService.</p>
 * <p>If a servlet is requesting a /storage/test/logo.png, it will attempt to retrieve the file logo.png
 * from the folder test in the StorageService.</p>
 */
public class StorageServlet extends HttpServlet {
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Headers must be set before output starts, which is why processHeaders runs ahead of
     * processOutput.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String path = processPath(request, response);
            StorageFile file = processFile(request, response, path);
            // A null file ends the request without writing anything or sending an error.
            if (file == null) {
                return;
            }
            processHeaders(request, response, file);
            processOutput(request, response, file);
        }
        catch (FileNotFoundException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        catch (Exception e) {
            Log.getLog(getClass()).error("Error serving " + request.getRequestURI(), e);
            // Once bytes have been streamed, the response may already be committed, and sendError
            // could no longer change the status.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    protected String processPath(HttpServletRequest request, HttpServletResponse response) {
        String path = new String();
        try {
            request.setCharacterEncoding("UTF-8");
            path = request.getRequestURI();
            // Decoding happens before the prefix check, so percent-encoded characters in the
            // prefix or the file name are matched in their decoded form.
            path = URLDecoder.decode(path, "UTF-8");

            // strip the servlet mapping prefix from the path
            if (path.startsWith("/cms/documentstorage")) {
                path = path.substring(20);
            }
            else if (path.startsWith("/cms/storage")) {
                path = path.substring(12);
            }
            else if (path.startsWith("/storage")) {
                path = path.substring(8);
            }
            else if (path.startsWith("/ekms/content/storage")) {
                path = path.substring(21);
            }
        }
        catch (Exception e) {
            // After a failure, path keeps the value it had at that point. If decoding throws, that
            // is the raw URI with its prefix still attached.
            Log.getLog(this.getClass()).error("error in getPathInfo(): " + e.getMessage());
        }
        // Only a null URI reaches this branch; the "name" request parameter then supplies the
        // path, and a missing parameter gives the empty string.
        if (path == null) {
            path = request.getParameter("name");
        }
        return path != null ? path : "";
    }

    protected StorageFile processFile(HttpServletRequest request, HttpServletResponse response, String path) throws Exception {
        Application application = Application.getInstance();
        StorageService storage = (StorageService)application.getService(StorageService.class);
        // The check runs on the decoded path, so an encoded "%2e%2e" segment is rejected as well,
        // and the request ends as a 404.
        if (containsParentReference(path)) {
            throw new FileNotFoundException(path);
        }
        StorageFile file = storage.get(new StorageFile(path));
        return file;
    }

    private static boolean containsParentReference(String path) {
        if (path == null) {
            return false;
        }
        // Splits on both forward and back slashes; "/a/../b" gives the segments "", "a", ".." and
        // "b", so it is rejected, while "a..b" is a single segment and passes.
        String[] segments = path.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++) {
            if ("..".equals(segments[i].trim())) {
                return true;
            }
        }
        return false;
    }

    protected void processHeaders(HttpServletRequest request, HttpServletResponse response, StorageFile file) throws Exception {
        // Determine content type
        String contentType = file.getContentType();
        // The file's own type takes precedence; the container's mapping from the file name is used
        // only when that type is null, and if both are null no content type is set.
        if (contentType == null) {
            contentType = getServletContext().getMimeType(file.getName());
        }
        if (contentType != null) {
            response.setContentType(contentType);
        }

        // Set content length
        response.setContentLength((int)file.getSize());

        //set header for caching purpose
        if (file.getModified() != null) {
            response.setDateHeader("Last-Modified", file.getModified().getTime());
        }
    }

    protected void processOutput(HttpServletRequest request, HttpServletResponse response, StorageFile file) throws Exception {
        InputStream in = file.getInputStream();
        BufferedInputStream bin = new BufferedInputStream(in);
        OutputStream out = response.getOutputStream();
        int readLength = 0;
        int offset = 0;
        int bufferSize = 64 * 1024;
        byte[] bytes = new byte[bufferSize];
        try {
            // offset stays 0, so every read refills the buffer from its start and writes only the
            // readLength bytes just read, in chunks of up to 64 KB.
            while ((readLength = bin.read(bytes, offset, bufferSize)) != -1) {
                out.write(bytes, offset, readLength);
            }
        }
        finally {
            // The file's stream is closed even when writing fails; the response output stream is
            // not closed here.
            in.close();
        }
    }

}

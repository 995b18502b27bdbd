package kacang.util;

/**
 * Parses request paths.
 */
public class FileParser {
    private static FileParser instance = new FileParser();

    public static FileParser getInstance() {
        return instance;
    }

    /**
     * Gets the file name of a path, for example "login.jsp" of "/app/login.jsp".
     */
    public String parseFile(String requestURI) {
        if (requestURI == null) {
            return null;
        }
        return requestURI.substring(requestURI.lastIndexOf('/') + 1);
    }
}

package kacang.services.storage;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.StringTokenizer;

import kacang.Application;
import kacang.model.DefaultDataObject;
import kacang.runtime.upload.FormFile;

/**
 * File entry addressed by a parent path and a name joined with "/". The content stream is either
 * set directly or opened through StorageService.
 */
public class StorageFile extends DefaultDataObject {

    public static final String SEPARATOR = "/";

    /** Absolute parent directory path **/
    private String parentDirectoryPath;

    /** Name of this file/directory **/
    private String name;

    /** Size of file **/
    private long size;

    /** Description of this File/Directory **/
    private String description;

    /** Content type of file **/
    private String contentType;

    /** Input stream if file is to be inserted into storage **/
    private InputStream inputStream;

    /** Owner **/
    private String ownerId;

    /** Date/time of last modification **/
    private Date modified;

    protected StorageFile() {
    }

    /**
     * Constructor for File
     * @param fullPath Full path of file
     */
    public StorageFile(String fullPath) {
        if (fullPath != null) {
            int i = fullPath.lastIndexOf(SEPARATOR);
            if (i >= 0) {
                String parentPath = fullPath.substring(0, i);
                String name = fullPath.substring(i+1);

                setParentDirectoryPath(parentPath);
                setName(name);
            }
            else
                setName(fullPath);
        }
    }

    /**
     * Constructor
     * @param directoryPath Absolute path of directory containing this file
     * @param name Filename
     */
    public StorageFile(String directoryPath, String name) {
        setParentDirectoryPath(directoryPath);
        setName(name);
    }

    /**
     * Constructor to create a file from an existing StorageFile
     * @param directoryPath Directory path
     * @param file File to be stored
     */
    public StorageFile(String directoryPath, StorageFile file) throws StorageException, FileNotFoundException {
        setParentDirectoryPath(directoryPath);
        setName(file.getName());
        setSize(file.getSize());
        setContentType(file.getContentType());
        setInputStream(file.getInputStream());
    }

    /**
     * Constructor to create a file from FormFile
     * @param directoryPath Directory path
     * @param file File to be stored
     */
    public StorageFile(String directoryPath, FormFile file) throws IOException {
        setParentDirectoryPath(directoryPath);
        setName(file.getFileName());
        setSize(file.getFileSize());
        setContentType(file.getContentType());
        setInputStream(file.getInputStream());
    }

    /**
     * Returns the Id or the absolute path of this file. This is
     * analogous to the unique ID given the native file system
     * @return File Id
     */
    public String getId() {
        return getAbsolutePath();
    }

    /**
     * Gets the absolute path of this file
     * @return path of file
     */
    public String getAbsolutePath() {
        // A parent of "/" or null reads as "", so a root file gives "/a.txt" rather than
        // "//a.txt".
        return getParentDirectoryPath()+SEPARATOR+getName();
    }

    /**
     * Gets the string representation of this StorageFile
     * @return String
     */
    public String toString() {
        return getId();
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @internal
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @internal
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * @return the ownerId
     */
    public String getOwnerId() {
        return ownerId;
    }

    /**
     * @internal
     * @param ownerId the ownerId to set
     */
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * @return the modified
     */
    public Date getModified() {
        return modified;
    }

    /**
     * @internal
     * @param modified the modified to set
     */
    public void setModified(Date modified) {
        this.modified = modified;
    }

    /**
     * @return the parentDirectoryPath
     */
    public String getParentDirectoryPath() {
        // Treats "/" and null as the root and returns "" for both.
        return (parentDirectoryPath != null && !SEPARATOR.equals(parentDirectoryPath)) ?
            parentDirectoryPath : "";
    }

    /**
     * @internal
     * @param parentDirectoryPath the parentDirectoryPath to set
     */
    public void setParentDirectoryPath(String parentDirectoryPath) {
        this.parentDirectoryPath = parentDirectoryPath;
    }

    /**
     * @return the name
     */
    public String getName() {
        return (name != null) ? name : "";
    }

    /**
     * @internal
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the fileSize
     */
    public long getSize() {
        return size;
    }

    /**
     * @internal
     * @param size the fileSize to set
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Reads the entire stream into memory, then closes it, so the set stream is consumed by this
     * call.
     */
    public byte[] getData() throws StorageException {
        try {
            InputStream in = getInputStream();

            if (in == null)
                throw new StorageException("InputStream is NULL!");

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            int readLength = 0;
            int offset = 0;
            int bufferSize = 65536; // 64kb
            byte[] bytes = new byte[bufferSize];

            try {
                while ((readLength = in.read(bytes, offset, bufferSize)) != -1)
                    byteStream.write(bytes, offset, readLength);
            }
            finally {
                in.close();
            }

            bytes = byteStream.toByteArray();

            // close all stuff
            byteStream.close();

            return bytes;
        }
        catch (StorageException e) {
            throw e;
        }
        catch (Exception e) {
            throw new StorageException(e.toString());
        }
    }

    public StorageService getService() {
        StorageService storage = (StorageService) Application.getInstance().getService(
                StorageService.class);
        return storage;
    }

    /**
     * @return the inputStream
     */
    public InputStream getInputStream() throws FileNotFoundException, StorageException {
        // A stream set through setInputStream wins. Otherwise each call opens a new stream from
        // storage.
        if (inputStream != null)
            return inputStream;

        StorageService h = getService();

        if (h == null)
            throw new StorageException("StorageService unavailable");

        return h.getInputStream(this);
    }

    /**
     * @internal
     * Sets the inputStream of this file. It is only used internally
     * @param inputStream the inputStream to set
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * @internal
     * Tells whether this is a directory or not
     * @return true if directory, false otherwise
     */
    public boolean isDirectory() {
        return false;
    }

    /**
     * Gets the parent directory of the current file
     * @return Calling file's parent directory
     */
    public StorageDirectory getParentDirectory() throws FileNotFoundException, StorageException {
        StorageService h = getService();

        if (h == null)
            throw new StorageException("StorageService unavailable");

        try {
            // Throws StorageException when the parent path resolves to a file instead of a
            // directory.
            StorageDirectory dir = (StorageDirectory) h.get(new StorageDirectory(getParentDirectoryPath()));
            return dir;
        }
        catch (ClassCastException e) {
            throw new StorageException("Invalid Parent Directory");
        }
    }

    /**
     * Getting depth of this file within the directory hierarchy.
     * Files directly under root directory have a depth of 1.
     * @return Depth of file.
     */
    public int getDepth() {
        // Counts path segments. "/docs/a.txt" has depth 2, while the directory "/docs/reports" has
        // depth 1 and "/docs" has depth 0.
        StringTokenizer t = new StringTokenizer(getAbsolutePath(), SEPARATOR);
        int depth = t.countTokens();
        if(isDirectory()) {
            depth -= 1;
        }
        return depth;
    }
}

/*
 * Stores StorageFile and StorageDirectory entries as real files and folders under one root
 * directory, which init picks. Every method maps an entry's absolute path through resolve, which
 * needs root set and rejects paths whose canonical form leaves the root, so init must run first.
 * The store methods write a stream or copy an entry (directories recursively), rename and move use
 * File.renameTo, and delete removes trees. get builds a metadata object with a directories-first
 * name listing, which getListing and StorageDirectory build on. Errors other than
 * FileNotFoundException are rethrown as DaoException carrying only the original exception's
 * toString text.
 */
package kacang.services.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import kacang.Application;
import kacang.model.DaoException;
import kacang.util.Log;

public class StorageDaoFileSystem implements StorageDao {

    /** Property name for the root path **/
    public static final String PROPERTY_STORAGE_ROOT = "services.storage.root";

    /** Root directory **/
    private File root;

    private Log log = Log.getLog(getClass());

    public void init() throws DaoException {
        Application application = Application.getInstance();
        // When the property is absent, the root defaults to WEB-INF/data/storage under the
        // application's real path. A relative property value is resolved by java.io.File against
        // the working directory.
        String rootPath = application.getProperty(PROPERTY_STORAGE_ROOT);
        if (rootPath == null)
            root = new File(application.getApplicationRealPath(), "/WEB-INF/data/storage");
        else
            root = new File(rootPath);

        log.debug("Using directory " + root.getAbsolutePath() + " as storage root");
    }

    /**
     * Returns the path of the root folder
     * @return String of the root folder absolute path
     */
    public String getRootPath() {
        // Returns an empty string until init has set the root.
        return (root != null) ? root.getAbsolutePath() : "";
    }

    /**
     * For a directory, the result is mkdirs(), which is false when the folder already exists. For
     * a file, the result is true once the whole stream has been copied.
     */
    public boolean store(StorageFile file) throws DaoException {
        FileOutputStream out = null;
        InputStream in = null;

        try {
            // storing a directory
            if (file instanceof StorageDirectory) {
                File tempDir = resolve(root, file.getAbsolutePath());
                return tempDir.mkdirs();
            }

            // create the parent directory to file
            File tempDir = resolve(root, file.getParentDirectoryPath());
            // The mkdirs result is ignored. If the parent cannot be created, the FileOutputStream
            // constructor throws and the error surfaces as a DaoException.
            tempDir.mkdirs();

            // create the file
            File tempFile = resolve(tempDir, file.getName());

            // Opening a FileOutputStream truncates an existing file, so storing over an existing
            // name replaces its content.
            out = new FileOutputStream(tempFile);
            in = file.getInputStream();

            int readLength = 0;
            int offset = 0;
            int bufferSize = 65536; // 64 kb
            byte[] bytes = new byte[bufferSize];

            // Copies in 64 KB chunks until read returns -1. Offset stays 0, so each read refills
            // the buffer from its start.
            while ((readLength = in.read(bytes, offset, bufferSize)) != -1)
                out.write(bytes, offset, readLength);

            return true;
        }
        catch (Exception e) {
            // Also catches the IOException from resolve for paths outside the root. Only the
            // message text survives; the cause and stack trace are dropped.
            throw new DaoException(e.toString());
        }
        finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close; close errors are swallowed. The caller's input stream is closed here as well.
            try {
                if (in != null)
                    in.close();
            }
            catch (Exception e) {}

            try {
                if (out != null)
                    out.close();
            }
            catch (Exception e) {}
        }
    }

    public boolean store(StorageFile source, StorageFile destination) throws FileNotFoundException, DaoException {
        FileOutputStream out = null;
        InputStream in = null;

        try {
            // copying a directory
            if (source instanceof StorageDirectory) {
                // A directory can only be copied onto a destination that reports itself as a
                // directory.
                if (!destination.isDirectory())
                    throw new StorageException("Invalid destination "+destination.getAbsolutePath());

                // Reloading through get yields a StorageDirectory with its listing filled. It
                // throws FileNotFoundException if the source is gone.
                source = get(source);
                File tempDir = resolve(root, destination.getAbsolutePath());
                tempDir.mkdirs();
                boolean result = true;

                // getFileListing returns an entry for every child, subdirectories included, so
                // each is copied recursively. The loop stops at the first false result.
                Collection list = ((StorageDirectory) source).getFileListing();
                Iterator i = list.iterator();

                while (i.hasNext() && result) {
                    StorageFile tempFile = (StorageFile) i.next();
                    // Children land under destination/sourceName. For example, copying /a holding
                    // x.txt to /b builds StorageDirectory("/b", "a"), and x.txt is written as
                    // /b/a/x.txt.
                    StorageDirectory newDest = new StorageDirectory(destination.getAbsolutePath(), source.getName());
                    result = store(tempFile, newDest);
                }

                return result;
            }

            // Reloads the source file, so a missing source raises FileNotFoundException before
            // anything is written. If the destination is a directory, the file keeps its own name
            // inside it; otherwise the destination is the full target path. For example,
            // /docs/a.txt to StorageDirectory("/backup") gives /backup/a.txt, while to
            // StorageFile("/backup/b.txt") it gives /backup/b.txt.
            source = get(source);

            // copying a file
            // who is the destination ?
            String destPath = (destination.isDirectory()) ? destination.getAbsolutePath() : destination.getParentDirectoryPath();
            String destName = (destination.isDirectory()) ? source.getName() : destination.getName();

            // create the parent directory to file
            File tempDir = resolve(root, destPath);
            tempDir.mkdirs();

            // create the file
            File tempFile = resolve(tempDir, destName);

            out = new FileOutputStream(tempFile);
            in = source.getInputStream();

            int readLength = 0;
            int offset = 0;
            int bufferSize = 65536; // 64 kb
            byte[] bytes = new byte[bufferSize];

            while ((readLength = in.read(bytes, offset, bufferSize)) != -1)
                out.write(bytes, offset, readLength);

            return true;
        }
        catch (FileNotFoundException e) {
            // Rethrown unwrapped, ahead of the generic catch, so callers can tell a missing source
            // from other failures.
            throw e;
        }
        catch (Exception e) {
            throw new DaoException(e.toString());
        }
        finally {
            try {
                if (in != null)
                    in.close();
            }
            catch (Exception e) {}

            try {
                if (out != null)
                    out.close();
            }
            catch (Exception e) {}
        }

    }

    /**
     * Renames an existing file
     * @param file File to be renamed
     * @param name New file name
     * @return True if rename is successful
     * @throws DaoException
     */
    public boolean rename(StorageFile file, String name) throws DaoException {
        try {
            // existing file
            File tempFile = resolve(root, file.getAbsolutePath());
            // The new name is resolved against the file's current parent, so a name that climbs
            // out of the root is rejected by resolve. Failure shows up as a false renameTo result,
            // not an exception.
            File parentFile = resolve(root, file.getParentDirectoryPath());
            File destFile;

            // where to move
            destFile = resolve(parentFile, name);

            return tempFile.renameTo(destFile);
        }
        catch (Exception e) {
            throw new DaoException(e.toString());
        }
    }

    /**
     * Moves a file/directory
     * @param source Source for move
     * @param dest Destination
     * @return True if move is successful
     * @throws DaoException Throws when any error occurs
     */
    public boolean move(StorageFile source, StorageFile dest) throws DaoException {
        try {
            // existing file
            File tempFile = resolve(root, source.getAbsolutePath());
            // If dest is a directory, the source is moved into it under its own name; otherwise
            // dest is the new full path. The parent is created first because renameTo does not
            // create missing folders.
            File destFile = resolve(root, dest.getAbsolutePath());

            // where to move
            if (dest.isDirectory())
                destFile = resolve(destFile, source.getName());

            File parentFile = destFile.getParentFile();

            // make the directory
            parentFile.mkdirs();

            return tempFile.renameTo(destFile);
        }
        catch (Exception e) {
            throw new DaoException(e.toString());
        }
    }

    public boolean delete(StorageFile file) throws FileNotFoundException, DaoException {
        try {
            // A path that does not exist returns false rather than throwing.
            File temp = resolve(root, file.getAbsolutePath());

            if (!temp.exists())
                return false;

            // Directories are removed with their contents through deleteFile.
            if (temp.isDirectory())
                return deleteFile(temp);

            return temp.delete();
        }
        catch (FileNotFoundException e) {
            throw e;
        }
        catch (Exception e) {
            throw new DaoException(e.toString());
        }
    }

    public StorageFile get(StorageFile file) throws FileNotFoundException, DaoException {
        try {
            // A missing path raises FileNotFoundException, which store's copy and getListing pass
            // on to their callers.
            File temp = resolve(root, file.getAbsolutePath());

            if (!temp.exists())
                throw new FileNotFoundException("File or directory "+file.getAbsolutePath()+" not found!");

            if (temp.isDirectory()) {
                // The single-path constructor splits the path at its last "/" into parent path and
                // name.
                StorageDirectory dir = new StorageDirectory(file.getAbsolutePath());

                // populate the listings
                Collection fileList = new ArrayList();
                // Only child names are kept, not objects; StorageDirectory turns them back into
                // entries through the service. Directories come first, then files, each group in
                // listFiles order, which the JDK does not sort.
                Collection dirList = new ArrayList();

                File[] files = temp.listFiles();

                if (files != null) {
                    for (int i=0; i<files.length; i++) {
                        String tempFile = files[i].getName();

                        if (files[i].isFile()) // file list
                            fileList.add(tempFile);
                        else // directory list
                            dirList.add(tempFile);
                    }
                }

                // merge two types of list, directories first
                // then files
                dirList.addAll(fileList);

                // add to directory list
                dir.setListing(dirList);
                dir.setModified(new Date(temp.lastModified()));

                return dir;
            }

            // The returned file has no stream set; StorageFile.getInputStream asks the
            // StorageService for one when it is needed.
            StorageFile result = new StorageFile(file.getParentDirectoryPath(), file.getName());
            result.setModified(new Date(temp.lastModified()));
            result.setSize(temp.length());

            return result;
        }
        catch (FileNotFoundException e) {
            throw e;
        }
        catch (Exception e) {
            throw new DaoException(e.toString());
        }
    }

    public Collection getListing(StorageDirectory directory) throws FileNotFoundException, DaoException {
        // get returns a StorageDirectory only for a folder, so a plain file path ends in a
        // FileNotFoundException with no message.
        StorageFile dir = get(directory);

        if (!(dir instanceof StorageDirectory))
            throw new FileNotFoundException();

        return ((StorageDirectory) dir).getFileListing();
    }

    public InputStream getInputStream(StorageFile file) throws FileNotFoundException, DaoException {
        try {
            // Folders are refused as well as missing paths, since only regular files can be
            // streamed.
            File temp = resolve(root, file.getAbsolutePath());

            if (!temp.exists() || !temp.isFile())
                throw new FileNotFoundException("InputStream for file "+file.getAbsolutePath()+" not available!");

            return new FileInputStream(temp);
        }
        catch (FileNotFoundException e) {
            throw e;
        }
        catch (Exception e) {
            throw new DaoException(e.toString());
        }
    }

    /**
     * Resolves a path against a base directory, ensuring that the
     * result lies within the storage root.
     */
    private File resolve(File base, String path) throws IOException {
        // java.io.File(parent, child) joins even a child that begins with "/", so "/docs/a.txt"
        // becomes root/docs/a.txt. Canonical paths resolve ".." and symbolic links. With root
        // /data/storage, "/../etc" becomes /data/etc and is rejected. The trailing separator on
        // the prefix keeps a sibling such as /data/storage2 from passing. The uncanonicalized File
        // is what is returned.
        File file = new File(base, path);
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (!filePath.equals(rootPath) && !filePath.startsWith(prefix))
            throw new IOException("Path " + path + " is outside the storage root");
        return file;
    }

    /**
     * Deletes all the files and sub directories if any. Returns the
     * result of deleting the given file itself; failures deleting
     * its contents are ignored.
     *
     * @param file file to be delete, could be a directory
     * @return true if file is deleted
     * @throws IOException
     */
    protected boolean deleteFile(File file) throws IOException {
        // Depth first: children are deleted before their folder. If a child cannot be deleted, the
        // folder is still not empty and its own delete returns false.
        if (file.isDirectory()) {
            File[] list = file.listFiles();

            for (int i=0; i<list.length; i++)
                deleteFile(list[i]);
        }

        return file.delete();
    }
}

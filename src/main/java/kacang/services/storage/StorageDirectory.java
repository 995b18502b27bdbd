/*
 * StorageFile variant for a folder: isDirectory is always true, and it holds a listing of child
 * names that the DAO's get fills in. getFileListing and getDirectoryListing turn each name back
 * into an entry by asking StorageService.get for parent path plus name. Any error is logged, and
 * whatever was gathered so far is returned instead of being thrown.
 */
package kacang.services.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kacang.util.Log;

public class StorageDirectory extends StorageFile {

    /** Listing of all files/directories under this directory **/
    private Collection listing;
    private Log log = Log.getLog(getClass());

    /**
     * Constructor with only one parameter
     * @param directoryPath
     */
    public StorageDirectory(String directoryPath) {
        if (directoryPath != null) {
            // Splits at the last "/". For example, "/docs/reports" gives parent "/docs" and name
            // "reports", while "/docs" gives parent "" and name "docs". A path with no "/", or
            // null, leaves both unset, so getName returns "".
            int i = directoryPath.lastIndexOf(SEPARATOR);
            
            if (i >= 0) {
                String parentPath = directoryPath.substring(0, i);
                String dirName = directoryPath.substring(i+1);

                setParentDirectoryPath(parentPath);
                setName(dirName);
            }
        }
    }

    public StorageDirectory(String parentDirectoryPath, String dirName) {
        super(parentDirectoryPath, dirName);
    }

    /**
     * @return the listing
     */
    public Collection getListing() {
        // Null until setListing is called, for instance on a directory built by hand rather than
        // returned by get.
        return listing;
    }

    /**
     * @param listing the listing to set
     */
    public void setListing(Collection listing) {
        this.listing = listing;
    }

    public boolean isDirectory() {
        return true;
    }

    /**
     * Gets all files in this directory only
     * @return Collection of StorageFile objects
     */
    public Collection getFileListing() {
        // Every child is returned, folders as well as files, since each name goes through the
        // service's get; the DAO's recursive copy relies on this.
        Collection result = new ArrayList();
        try {
            StorageService h = getService();

            if (h == null)
                throw new StorageException("StorageService unavailable");
            
            Iterator i = getListing().iterator();

            while (i.hasNext()) {
                String path = (String) i.next();
                StorageFile file = h.get(new StorageFile(getAbsolutePath(), path));
                result.add(file);
            }
        }
        catch (Exception e) {
            // Failures such as a missing service, a null listing or a child that vanished are only
            // logged; the partial list is still returned.
            log.error(e.toString());
        }

        return result;
    }

    /**
     * Gets all directories in this directory only
     * @return Collection of StorageFile objects
     */
    public Collection getDirectoryListing() {
        Collection result = new ArrayList();
        try {
            StorageService h = getService();

            if (h == null)
                throw new StorageException("StorageService unavailable");
            
            Iterator i = getListing().iterator();

            while (i.hasNext()) {
                String path = (String) i.next();
                StorageFile file = h.get(new StorageFile(getAbsolutePath(), path));

                // Same lookup as getFileListing, but keeps only the entries that report themselves
                // as directories.
                if (file.isDirectory())
                    result.add(file);
            }
        }
        catch (Exception e) {
            log.error(e.toString());
        }

        return result;
    }
}

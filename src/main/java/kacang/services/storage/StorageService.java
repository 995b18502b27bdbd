/*
 * Exposes file storage operations by handing each call to the service's DAO, cast to StorageDao,
 * and turning any failure into a StorageException built from the failure's text. Lookup methods
 * rethrow FileNotFoundException unchanged, so callers can tell a missing file apart from other
 * errors. move first asks the DAO for a direct move; if the DAO reports false, it copies and then
 * deletes, and both of those steps go back through this service. getRootPath yields a value only
 * when the DAO is the file-system implementation.
 */
package kacang.services.storage;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;

import kacang.model.Dao;
import kacang.services.DefaultService;

public class StorageService extends DefaultService {

    public void init() {
    }

    /**
     * Any other DAO type leaves the empty string as the result.
     */
    public String getRootPath() {
        String rootPath = "";
        Dao dao = getDao();
        if (dao instanceof StorageDaoFileSystem) {
            rootPath = ((StorageDaoFileSystem)dao).getRootPath();
        }
        return rootPath;
    }

    public boolean store(StorageFile file) throws StorageException {
        try {
            // A DAO that is not a StorageDao fails this cast, and the catch below wraps that
            // failure too.
            StorageDao dao = (StorageDao) getDao();
            return dao.store(file);
        }
        catch (Exception e) {
            // Only the failure's toString text reaches the new exception; the original exception
            // object is not passed on.
            throw new StorageException(e.toString());
        }
    }

    public boolean delete(StorageFile file) throws StorageException {
        try {
            StorageDao dao = (StorageDao) getDao();
            return dao.delete(file);
        }
        catch (Exception e) {
            throw new StorageException(e.toString());
        }
    }

    public StorageFile get(StorageFile file) throws FileNotFoundException, StorageException {
        try {
            StorageDao dao = (StorageDao) getDao();
            return dao.get(file);
        }
        catch (FileNotFoundException e) {
            throw e;
        }
        catch (Exception e) {
            throw new StorageException(e.toString());
        }
    }

    public Collection get(StorageDirectory directory) throws FileNotFoundException, StorageException {
        try {
            StorageDao dao = (StorageDao) getDao();
            return dao.getListing(directory);
        }
        catch (FileNotFoundException e) {
            throw e;
        }
        catch (Exception e) {
            throw new StorageException(e.toString());
        }
    }

    public InputStream getInputStream(StorageFile file) throws FileNotFoundException, StorageException {
        try {
            StorageDao dao = (StorageDao) getDao();
            return dao.getInputStream(file);
        }
        catch (FileNotFoundException e) {
            throw e;
        }
        catch (Exception e) {
            throw new StorageException(e.toString());
        }
    }

    public boolean rename(StorageFile file, String name) throws StorageException {
        try {
            StorageDao dao = (StorageDao) getDao();
            return dao.rename(file, name);
        }
        catch (Exception e) {
            throw new StorageException(e.toString());
        }
    }

    public boolean move(StorageFile source, StorageFile dest) throws FileNotFoundException, StorageException {
        boolean result = false;
        try {
            StorageDao dao = (StorageDao) getDao();
            result = dao.move(source, dest);
            // The fallback runs only when the DAO returns false; an exception from dao.move skips
            // it and goes to the handlers below.
            if (! result) {
                // fall back to copy and delete when a direct move fails
                result = copy(source, dest);
                // The source is deleted only after a successful copy, so a failed copy leaves the
                // source in place; delete's own return value is not checked, so the result
                // reflects the copy alone.
                if (result) {
                    delete(source);
                }
            }
        }
        catch (StorageException e) {
            // StorageException from copy or delete is rethrown as is rather than being wrapped a
            // second time by the generic handler.
            throw e;
        }
        catch (Exception e) {
            throw new StorageException(e.toString());
        }
        return result;
    }

    public boolean copy(StorageFile source, StorageFile dest) throws StorageException {
        boolean result = false;
        try {
            StorageDao dao = (StorageDao) getDao();
            // A directory source needs a directory destination; for example, copying a directory
            // onto a plain file throws before the DAO is called.
            if (source.isDirectory()) {
                if (! dest.isDirectory()) {
                    throw new StorageException("Invalid destination "+dest.getAbsolutePath());
                }
                result = dao.store(source, dest);
            }
            else {
                result = dao.store(source, dest);
            }
        }
        catch (StorageException e) {
            throw e;
        }
        catch (Exception e) {
            throw new StorageException(e.toString());
        }
        return result;
    }

}

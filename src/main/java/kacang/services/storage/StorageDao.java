package kacang.services.storage;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;

import kacang.model.Dao;
import kacang.model.DaoException;

/**
 * Where the storage service keeps its files and directories, addressed by their absolute
 * paths in the storage.
 */
public interface StorageDao extends Dao {

    /**
     * Stores a file from its stream, or creates a directory.
     */
    boolean store(StorageFile file) throws DaoException;

    /**
     * Copies the source, a directory with its contents, to the destination.
     */
    boolean store(StorageFile source, StorageFile destination) throws FileNotFoundException, DaoException;

    boolean rename(StorageFile file, String name) throws DaoException;

    boolean move(StorageFile source, StorageFile destination) throws DaoException;

    /**
     * Deletes a file, or a directory with its contents.
     */
    boolean delete(StorageFile file) throws FileNotFoundException, DaoException;

    /**
     * Gets a file with its size and date, or a directory with its listing.
     */
    StorageFile get(StorageFile file) throws FileNotFoundException, DaoException;

    Collection getListing(StorageDirectory directory) throws FileNotFoundException, DaoException;

    InputStream getInputStream(StorageFile file) throws FileNotFoundException, DaoException;
}

/*
 * Reads and writes rows of the services_index table, one per Index with id, unique name and path.
 * init creates the table and must run first; writes fill #name# placeholders from Index
 * properties, while lookups bind positional ? arguments and map rows back to Index.
 */
package kacang.services.indexing;

import java.util.Collection;

import kacang.model.DaoException;
import kacang.model.DataSourceDao;
import kacang.util.JdbcUtil;

public class IndexingDao extends DataSourceDao {

    public void init() throws DaoException {

        // Because name is UNIQUE, inserting a repeated name fails in the database.
        super.update("CREATE TABLE services_index(indexId VARCHAR(35) NOT NULL, name VARCHAR(255) NOT NULL UNIQUE, path VARCHAR(255), PRIMARY KEY(indexId))", null);
    }

    public int insertIndex(Index index) throws DaoException {

        return super.update("INSERT INTO services_index(indexId, name, path) VALUES(#indexId#, #name#, #path#)", index);
    }

    public int updateIndex(Index index) throws DaoException {

        return super.update("UPDATE services_index SET name=#name#, path=#path# WHERE indexId=#indexId#", index);
    }

    public Index loadIndexWithId(String indexId) throws DaoException {
        Object[] args = {indexId};
        Index index = new Index();
        Collection list = super.select("SELECT indexId, name, path FROM services_index WHERE indexId=?", index.getClass(), args, 0, -1);
        // indexId is the primary key, so at most one row can match.
        if (list.size() == 0) {
            return null;
        } else {
            return(Index) list.iterator().next();
        }
    }

    public Index loadIndexWithName(String name) throws DaoException {
        Object[] args = {name};
        Index index = new Index();
        Collection list = super.select("SELECT indexId, name, path FROM services_index WHERE name=?", index.getClass(), args, 0, -1);
        if (list.size() == 0) {
            return null;
        } else {
            return(Index) list.iterator().next();
        }
    }

    public Collection loadIndexes(String condition, Object[] parameters, String sortBy, int start, int maxResults) throws DaoException {

        // condition is raw SQL placed after WHERE, so it must be non-empty (for example "1=1");
        // its ? marks are filled from parameters in order.
        String query = "SELECT indexId, name, path FROM services_index WHERE " + condition + JdbcUtil.getSort(sortBy, false);
        return super.select(query, new Index().getClass(), parameters, start, maxResults);
    }

    public int deleteIndex(String indexId) throws DaoException {

        // Only indexId is set, as it is the DELETE's single placeholder.
        Index index = new Index();
        index.setIndexId(indexId);
        return super.update("DELETE FROM services_index WHERE indexId=#indexId#", index);
    }
}

/*
 * Replaces the way Quartz's JobStoreTX gets connections: each connection comes from the DataSource
 * of the SchedulingService's DAO, looked up through the Application instance on every call, with
 * auto-commit turned off so the store's own transaction handling decides when to commit.
 */
package kacang.services.scheduling;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import kacang.Application;
import kacang.util.Log;

import org.quartz.JobPersistenceException;
import org.quartz.impl.jdbcjobstore.JobStoreTX;

public class JobStore extends JobStoreTX {
	
	static Log log = Log.getLog(JobStore.class);

  protected Connection getConnection() throws JobPersistenceException {

      try {
      	Application app = Application.getInstance();
      	SchedulingService schedServ =
      		              (SchedulingService) app.getService(SchedulingService.class);
      	SchedulingDao schedDao = (SchedulingDao) schedServ.getDao();
      	DataSource ds = schedDao.getDataSource();
      	Connection conn = ds.getConnection();
        if (conn == null) {
          throw new SQLException("Could not get connection from DataSource '" + getDataSource() + "'");
        }
        conn.setAutoCommit(false);
        return conn;
      } catch (SQLException sqle) {
        throw new JobPersistenceException("Failed to obtain DB connection from data source '"
                + getDataSource() + "': " + sqle.toString(), sqle);
      }
      catch(Exception e){
      	log.error(e.toString(), e);
      }

      return null;
  }
}

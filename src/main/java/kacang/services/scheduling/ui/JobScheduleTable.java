/*
 * Shows the scheduling service's jobs in a paged, unsortable table with name, group and start-date
 * columns, and deletes the selected jobs. On each getTableRows call the inner model asks the
 * service for all job names by group and counts every job. It fetches full JobSchedule objects
 * only for rows on the current page, then stores the count, so getTotalRowCount reflects the most
 * recent getTableRows call. Deleting turns each selected row key into a DummyJob carrying a group
 * and name and passes it to deleteJobTask.
 */
package kacang.services.scheduling.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kacang.Application;
import kacang.services.scheduling.JobSchedule;
import kacang.services.scheduling.SchedulingException;
import kacang.services.scheduling.SchedulingService;
import kacang.stdui.Table;
import kacang.stdui.TableAction;
import kacang.stdui.TableColumn;
import kacang.stdui.TableDateFormat;
import kacang.stdui.TableModel;
import kacang.ui.Event;
import kacang.ui.Forward;
import kacang.util.Log;

/**
 * Lists the scheduled jobs of the scheduling service and allows deleting them.
 */
public class JobScheduleTable extends Table {
    public JobScheduleTable() {
    }

    public JobScheduleTable(String name) {
        super(name);
    }

    public void init() {
        // The model is created here rather than in the constructors, so the table has no model
        // until init runs.
        setModel(new JobScheduleTableModel());
        setSortable(false);
        setShowPageSize(true);
    }

    public class JobScheduleTableModel extends TableModel {


        Collection taskList = new ArrayList();
        /**
         * Stays 0 until getTableRows first finishes without an exception, and keeps its previous
         * value whenever loading throws.
         */
        int total = 0;

        public JobScheduleTableModel() {
            Application application = Application.getInstance();
            addColumn(new TableColumn("name", application.getMessage("scheduling.label.name","Name")));
            addColumn(new TableColumn("group", application.getMessage("scheduling.label.group","Group")));
            TableColumn dateColumn = new TableColumn("startTime", application.getMessage("scheduling.label.date","Date"));
            dateColumn.setFormat(new TableDateFormat("dd MMM yyyy"));
            addColumn(dateColumn);

            addAction(new TableAction("delete", application.getMessage("scheduling.label.delete","Delete"), application.getMessage("scheduling.label.confirmDelete","Confirm?")));
        }

        /**
         * Row keys come from each JobSchedule's fullName property; processAction receives them as
         * selectedKeys, and DummyJob.setId splits each one at its first dot into group and name.
         */
        public String getTableRowKey() {
            return "fullName";
        }

        public Collection getTableRows() {

            taskList = new ArrayList();

            try {
                Application application = Application.getInstance();
                SchedulingService scheduler = (SchedulingService) application.getService(SchedulingService.class);

                Map taskMap = scheduler.getAllJobScheduleNames();
                int rowCounter = 0;
                int start = getStart();
                // Example: start 10 and rows 5 give end 15. Only rowCounter values 11 to 15 pass
                // the test below, so the 11th to 15th jobs, in the map's iteration order, are
                // loaded.
                int end = getRows() >= 0 ? start + getRows() : Integer.MAX_VALUE;

                // all jobs are counted, but only those on the current page are loaded
                for (Iterator i = taskMap.keySet().iterator(); i.hasNext() ;) {
                    String group = (String) i.next();
                    String[] taskArray = (String[]) taskMap.get(group);
                    for (int j = 0; j < taskArray.length; j++) {
                        rowCounter++;
                        boolean addNewRow = rowCounter > start && rowCounter < end + 1;
                        if (addNewRow) {
                            JobSchedule schedule = scheduler.getJobSchedule(taskArray[j],group);
                            taskList.add(schedule);                            
                        }
                    }
                }
                total = rowCounter;

            } catch (SchedulingException e) {
                // After a failure, the rows loaded so far are still returned, and total keeps the
                // value from the previous call.
                Log.getLog(getClass()).error(e.toString(), e);
            }

            return taskList;
        }

        public int getTotalRowCount() {
            return total;
        }

        public Forward processAction(Event evt, String action, String[] selectedKeys) {

            try {

                if ("delete".equals(action)) {
                    Application app = Application.getInstance();
                    SchedulingService scheduler = (SchedulingService) app.getService(SchedulingService.class);
                    for (int i = 0; i < selectedKeys.length; i++) {
                        String id = selectedKeys[i];
                        // One DummyJob is built per key. Because the try wraps the whole loop, the
                        // first SchedulingException is logged and stops the remaining deletions.
                        DummyJob dummy = new DummyJob();
                        dummy.setId(id);
                        scheduler.deleteJobTask(dummy);                        
                    }
                }

            } catch (SchedulingException e) {
                Log.getLog(getClass()).error(e);
            }

            return null;
        }
    }
}

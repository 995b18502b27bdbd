/*
 * Relays a scheduled indexing, unindexing or optimize request to the shared indexing queue: it
 * copies the job data's entries into a plain map, pushes that map, then wakes any threads waiting
 * on the queue.
 */
package kacang.services.indexing;

import java.util.HashMap;
import java.util.Map;

import kacang.services.scheduling.BaseJob;
import kacang.services.scheduling.JobTaskData;
import kacang.services.scheduling.JobTaskExecutionContext;
import kacang.services.scheduling.SchedulingException;

public class IndexingTask extends BaseJob {

    public void execute(JobTaskExecutionContext context) throws SchedulingException {
        JobTaskData data = context.getJobTaskData();
    
        // get data
        Object messageType = data.get("queue-message");
        Object indexId = data.get("index-id");
        Object dataObjects = data.get("data-objects");
        Object fields = data.get("fields");
        Object values = data.get("values");
    
        // push onto queue
        Map message = new HashMap();
        message.put("queue-message", messageType);
        message.put("index-id", indexId);
        message.put("data-objects", dataObjects);
        message.put("fields", fields);
        message.put("values", values);
        IndexingQueue queue = IndexingQueue.getInstance();
        queue.push(message);
    
        // notifyAll is only legal while holding the queue's monitor, and waking the waiting
        // indexing thread lets it take the new message.
        synchronized(queue) {
            queue.notifyAll();
        }
    }
}

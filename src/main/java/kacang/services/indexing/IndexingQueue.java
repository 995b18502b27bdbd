package kacang.services.indexing;

import java.util.LinkedList;

/**
 * The in-memory first-in first-out queue of indexing messages, shared by the scheduled
 * IndexingTasks that push and the IndexingThread that takes. The queue itself is the monitor
 * the thread waits on and the tasks notify.
 */
public class IndexingQueue {
    private static IndexingQueue instance;

    private LinkedList messages = new LinkedList();

    public static synchronized IndexingQueue getInstance() {
        if (instance == null) {
            instance = new IndexingQueue();
        }
        return instance;
    }

    public synchronized void push(Object message) {
        messages.addLast(message);
    }

    /**
     * Gets the oldest message without taking it off; null when the queue is empty.
     */
    public synchronized Object peek() {
        return messages.isEmpty() ? null : messages.getFirst();
    }

    /**
     * Takes the oldest message off; null when the queue is empty.
     */
    public synchronized Object pop() {
        return messages.isEmpty() ? null : messages.removeFirst();
    }

    public synchronized int size() {
        return messages.size();
    }
}

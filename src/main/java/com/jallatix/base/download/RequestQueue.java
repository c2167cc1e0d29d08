/*
 * Keeps one process-wide list of pending requests ordered by priority and feeds them to thread
 * pools one at a time. submit inserts a request and calls runNext. Each finished task pauses 200
 * ms and calls runNext again, so the list drains as work completes. runNext sends typePriority
 * requests to the priority pool and all others to the default pool. When the default pool rejects
 * a task, rejectHandler moves it to the single-thread background pool.
 */
package com.jallatix.base.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class RequestQueue {
    private static volatile RequestQueue instance;
    private static final Object instanceLock = new Object();
    /**
     * Once 256 requests are pending, submit refuses new ones and returns false.
     */
    private int queueCapacity = 256;

    /**
     * runNext dispatches only while the default pool has fewer than 12 active threads, and this
     * check applies to priority-pool tasks as well.
     */
    private static int maxActive = 12;
    private static int bufferSize = 1024;
    private static int minThreads = 3;
    private static int threadLimit = minThreads;
    private static int maxPending = 20;
    /**
     * Filled once in getInstance, keyed by the queue type constants.
     */
    private static HashMap<Integer, ThreadPoolExecutor> poolsByType = new HashMap<Integer, ThreadPoolExecutor>();
    public static int typeDefault = 0;
    public static int typePriority = 1;
    public static int typeBackground = 2;
    /**
     * When the default pool is saturated, the task runs on the background pool instead. If the
     * default pool has been shut down, the task is dropped.
     */
    private static RejectedExecutionHandler rejectHandler = new RejectedExecutionHandler() {

        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            if (!executor.isShutdown()) {
                backgroundPool.execute(r);
            }
        }
    };
    private ArrayList<QueueTask> pendingTasks = new ArrayList<QueueTask>(queueCapacity);
    private static BlockingQueue<Runnable> SMALL_POOL_WORKQUEUE = new ArrayBlockingQueue<Runnable>(1);
    private static BlockingQueue<Runnable> LARGE_POOL_WORKQUEUE = new LinkedBlockingQueue<Runnable>();
    private static ThreadPoolExecutor defaultPool = new ThreadPoolExecutor(0, maxActive,
            60L, TimeUnit.SECONDS, SMALL_POOL_WORKQUEUE, rejectHandler);
    /**
     * This pool has one thread and an unbounded queue, so its CallerRunsPolicy only applies once
     * it has been shut down.
     */
    private static ThreadPoolExecutor backgroundPool = new ThreadPoolExecutor(0, 1, 60L,
            TimeUnit.SECONDS, LARGE_POOL_WORKQUEUE, new ThreadPoolExecutor.CallerRunsPolicy());
    private static ThreadPoolExecutor priorityPool = new ThreadPoolExecutor(5, 10, 0,
            TimeUnit.SECONDS, SMALL_POOL_WORKQUEUE, new ThreadPoolExecutor.CallerRunsPolicy());
    /**
     * This lock guards pendingTasks; submit and runNext both take it.
     */
    private Object lock = new Object();

    /**
     * The pools are registered before the volatile instance is published, so every caller that
     * sees the instance also sees the filled map.
     */
    public static RequestQueue getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    poolsByType.put(typeDefault, defaultPool);
                    poolsByType.put(typePriority, priorityPool);
                    poolsByType.put(typeBackground, backgroundPool);
                    instance = new RequestQueue();
                }
            }
        }
        return instance;
    }

    private RequestQueue() {
    }

    // Inserts the request before the first pending one of lower priority.
    public final boolean submit(HttpRequest request) {
        int idx = -1;
        int size;
        boolean ret = false;
        QueueTask newTask;
        synchronized (lock) {
            size = pendingTasks.size();
            if (size < queueCapacity) {
                ret = true;
                // For example, with pending priorities [400, 100, 100], a new 100 finds nothing
                // lower and is appended after them. A new 400 goes to index 1, ahead of the first
                // 100. Equal priorities therefore keep their arrival order.
                for (int i = 0; i < size; i++) {
                    QueueTask task = pendingTasks.get(i);
                    if (task.request.getPriority() < request.getPriority()) {
                        idx = i;
                        break;
                    }
                }
                newTask = new QueueTask(request, request.queueType);
                if (idx == -1) {
                    pendingTasks.add(newTask);
                } else {
                    pendingTasks.add(idx, newTask);
                }
            }
        }
        if (ret) {
            // This is called outside the lock because runNext takes the lock itself. A refused
            // request does not trigger dispatch.
            runNext();
        }
                
        return ret;
    }

    /**
     * At most one task is dispatched per call. If the checks fail, the head stays pending until a
     * later submit or task completion calls this again.
     */
    private void runNext() {
        synchronized (lock) {
            if (pendingTasks.size() > 0 && defaultPool.getActiveCount() < maxActive
                    && !defaultPool.isShutdown() && !priorityPool.isShutdown()) {
                QueueTask task = pendingTasks.remove(0);
                if (task != null) {
                    if (task.request.queueType == typePriority) {
                        priorityPool.execute(task);
                    } else {
                        defaultPool.execute(task);
                    }
                }
            }
        }
    }

    /**
     * Wraps a request so that finishing it pulls the next pending request.
     */
    private final class QueueTask implements Runnable {
        public HttpRequest request;
        public int queueType;

        public QueueTask(HttpRequest request, int queueType) {
            this.request = request;
            this.queueType = queueType;
        }

        @Override
        public final void run() {
            request.run();
            try {
                // Pauses 200 ms before pulling the next request. An interrupt only cuts the pause
                // short.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            runNext();
        }
    }
}

/*
 * Runs ScheduledTask objects on one shared four-thread executor. Each task's future is kept under
 * the task id so the task can be cancelled later, including by the task itself when it reaches its
 * repeat limit.
 */
package com.jallatix.base.task;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 计划任务
 */
public final class TaskScheduler {
	private static volatile TaskScheduler instance = null;
	private static final Object instanceLock = new Object();

	private ScheduledThreadPoolExecutor executor;
	private ConcurrentHashMap<UUID, ScheduledFuture<?>> futures;

	public static TaskScheduler getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new TaskScheduler();
				}
			}
		}
		return instance;
	}

	/**
	 * 构造函数
	 */
	private TaskScheduler() {
		// Four core threads; tasks beyond that wait in the executor's queue.
		this.executor = new ScheduledThreadPoolExecutor(4);
		this.futures = new ConcurrentHashMap<UUID, ScheduledFuture<?>>(8);
	}

	// Synchronized with cancel: a task that ends itself at once finds its future already stored.
	public final synchronized void schedule(ScheduledTask task) {
		ScheduledFuture<?> future;

		// A repeat count of 1 runs once after the delay. Any other value runs at a fixed rate, and
		// the executor rejects a period of 0 or less.
		if (task.getRepeatCount() == 1) {
			future = this.executor.schedule(task, task.getInitialDelay(), TimeUnit.SECONDS);
		}
		else {
			future = this.executor.scheduleAtFixedRate(task, task.getInitialDelay(), task.getPeriod(), TimeUnit.SECONDS);
		}
        // Scheduling the same task again replaces the future stored under its id.
        this.futures.put(task.getTaskId(), future);
	}

	public final synchronized void cancel(ScheduledTask task) {
		ScheduledFuture<?> future;

		if (this.futures.containsKey(task.getTaskId()) == false) {
			return;
		}

		future = this.futures.get(task.getTaskId());

		// Passing true interrupts the task's thread if it is running, and that includes a task
		// cancelling itself from run().
		future.cancel(true); /* 是否中断 */
		this.futures.remove(task.getTaskId());
	}

}

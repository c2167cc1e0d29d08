/*
 * Base unit of work for TaskScheduler. It carries a random id, an initial delay and period in
 * seconds, and a repeat limit that defaults to one run.
 */
package com.jallatix.base.task;

import java.util.UUID;

/**
 * 计划任务
 */
public class ScheduledTask implements Runnable {
	protected UUID taskId;
	protected long period;
	protected int repeatCount;
	protected int runCount;
	protected long initialDelay;

	public final long getInitialDelay() {
		return this.initialDelay;
	}

	public final UUID getTaskId() {
		return this.taskId;
	}

	public final long getPeriod() {
		return this.period;
	}

	public final int getRepeatCount() {
		return this.repeatCount;
	}

	/**
	 * 构造函数
	 */
	public ScheduledTask() {
		this.period = 0;
		this.repeatCount = 1;
		this.runCount = 0;
		this.initialDelay = 0;

		this.taskId = UUID.randomUUID();
	}

	@Override
	public void run() {
		// Each call counts one run. Once repeatCount runs are reached, the task cancels its own
		// future and resets the counter. A repeatCount of 0 or less never stops the task.
		if (this.repeatCount > 0) {
			this.runCount += 1;
			if (this.runCount >= this.repeatCount) {
				TaskScheduler.getInstance().cancel(this);
				this.runCount = 0;
			}
		}
	}
}

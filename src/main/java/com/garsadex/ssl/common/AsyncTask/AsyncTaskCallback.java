/*
 * Abstract callback base whose four task lifecycle hooks default to doing nothing, so subclasses
 * override only the events they need.
 */
package com.garsadex.ssl.common.AsyncTask;

/**
 * 任务回调接口定义
 */
public abstract class AsyncTaskCallback {

	/**
	 * 任务开始执行
	 */
	public void onTaskStart(AsyncTaskType type) {

	}

	public void onTaskRunning(AsyncTaskType type) {
		
	}

	/**
	 * 任务执行结束返回结果
	 */
	public void onTaskFinish(AsyncTaskType type, AsyncResult result) {
		
	}

	/**
	 * 任务取消
	 */
	public void onTaskCancel(AsyncTaskType type) {
		
	}
}

package com.garsadex.ssl.common.AsyncTask;

/**
 * The result a task hands to AsyncTaskCallback.onTaskFinish.
 */
public class AsyncResult {
}

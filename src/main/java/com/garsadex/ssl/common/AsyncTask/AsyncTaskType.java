package com.garsadex.ssl.common.AsyncTask;

/**
 * The kind of task an AsyncTaskCallback reports on.
 */
public enum AsyncTaskType {
}

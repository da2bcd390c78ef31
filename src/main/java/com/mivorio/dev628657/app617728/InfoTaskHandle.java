/*
 * FileInfoTask meets this through AsyncTask.cancel, so a caller can stop a lookup without knowing
 * the task's type.
 */
package com.mivorio.dev628657.app617728;

/**
 * A running track info lookup, kept by the screen so it can be cancelled.
 */
interface InfoTaskHandle {
    boolean cancel(boolean mayInterruptIfRunning);
}

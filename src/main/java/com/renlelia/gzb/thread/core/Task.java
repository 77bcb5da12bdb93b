package com.renlelia.gzb.thread.core;

/**
 * The work of a {@link Request2}: {@link #doInBackground()} runs on a worker thread and its result
 * is handed to the request's target on the main thread.
 *
 * @param <RESOURCE> The type of the result.
 */
public abstract class Task<RESOURCE> {

    /**
     * Does the work off the main thread.
     *
     * @return The result for the target (may be null).
     */
    public abstract RESOURCE doInBackground();
}

package fr.galvirio.flegtWatch.app.utils;

/**
 * Follows the progress of a long task, and tells whether the task was cancelled.
 */
public interface TaskMonitor {

    enum Status {
        RUNNING,
        CANCELLED
    }

    /**
     * Sets the range the progress moves in, for example 0 to 100.
     */
    void initProgress(int min, int max);

    void setProgress(int progress);

    Status getStatus();
}

package fr.galvirio.flegtWatch.app.task;

import java.io.File;

/**
 * Callback shared by ImageCompressTask and VideoCompressAsyncTask.
 */
public interface CompressTaskListener {
    /**
     * Notify observer when compression has been success
     *
     * @param compressedFile The compressed media
     */
    void compressionSuccess(File compressedFile);

    /**
     * Notify observer when compression has failed
     */
    void compressionFailed();
}

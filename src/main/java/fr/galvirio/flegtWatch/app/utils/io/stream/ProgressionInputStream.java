/*
 * Wraps an input stream so that each read reports progress to an optional TaskMonitor on a 0–100
 * scale, measured against a byte total given by the caller. A cancelled task is turned into an
 * InterruptedIOException. All three read overloads pass their result through updateCount, which
 * advances the running count and returns the read result unchanged.
 */
package fr.galvirio.flegtWatch.app.utils.io.stream;

import fr.galvirio.flegtWatch.app.utils.TaskMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class ProgressionInputStream extends AdapterInputStream {

    private final TaskMonitor taskMonitor;
    private static final int maxProgress = 100;
    private final long fileSize;
    private long count = 0;

    public ProgressionInputStream(InputStream in, long fileSize, TaskMonitor taskMonitor) {
        super(in);
        this.fileSize = fileSize;
        this.taskMonitor = taskMonitor;
        if (taskMonitor != null) {
            taskMonitor.initProgress(0, maxProgress);
        }
    }

    /**
     * The size flag says whether readCount is a byte count from an array read or the value of one
     * byte from read(), which adds one. Example: fileSize 2000 and count 500 give progress
     * 500*100/2000 = 25. A negative result marks end of stream and sets progress to 100.
     * Cancellation is checked after every update, including at end of stream.
     */
    private int updateCount(int readCount, boolean size) throws InterruptedIOException {
        if (readCount >= 0) {
            if (size) {
                count += readCount;
            } else {
                count += 1;
            }

            if (taskMonitor != null) {
                taskMonitor.setProgress((int) (count * maxProgress / fileSize));
                if (taskMonitor.getStatus() == TaskMonitor.Status.CANCELLED) {
                    throw new InterruptedIOException();
                }
            }

        } else {
            // readCount < 0, end of the input reached
            if (taskMonitor != null) {
                taskMonitor.setProgress(maxProgress);
                if (taskMonitor.getStatus() == TaskMonitor.Status.CANCELLED) {
                    throw new InterruptedIOException();
                }
            }
        }
        return readCount;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getReadedCount() {
        return count;
    }

    @Override
    public int read() throws IOException, InterruptedIOException {
        return updateCount(super.read(), false);
    }

    @Override
    public int read(byte[] b) throws IOException, InterruptedIOException {
        return updateCount(super.read(b), true);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException, InterruptedIOException {
        return updateCount(super.read(b, off, len), true);
    }


}

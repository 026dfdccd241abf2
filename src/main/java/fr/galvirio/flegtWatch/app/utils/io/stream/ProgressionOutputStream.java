/*
 * Wraps an output stream so that writes report progress to an optional TaskMonitor on a 0–100
 * scale, measured against a byte total given by the caller. Unlike the input wrapper, it never
 * checks for cancellation. Each write overload forwards to the wrapped stream and adds the number
 * of bytes handed over through updateCount.
 */
package fr.galvirio.flegtWatch.app.utils.io.stream;

import fr.galvirio.flegtWatch.app.utils.TaskMonitor;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressionOutputStream extends AdapterOutputStream {

    private final TaskMonitor taskMonitor;
    private static final int maxProgress = 100;
    private final long filesize;
    private long count = 0;

    public ProgressionOutputStream(OutputStream out, long filesize, TaskMonitor taskMonitor) {
        super(out);
        this.filesize = filesize;
        this.taskMonitor = taskMonitor;
        if (taskMonitor != null) {
            taskMonitor.initProgress(0, maxProgress);
        }
    }

    private void updateCount(int writtenCount, boolean count_size) {
        if (writtenCount >= 0) {
            if (count_size) {
                count += writtenCount;
            } else {
                count += 1;
            }

            if (taskMonitor != null) {
                // Example: filesize 400 and count 100 after a 100-byte write give progress
                // 100*100/400 = 25.
                taskMonitor.setProgress((int) (count * maxProgress / filesize));
            }

        } else {
            // writtenCount < 0, end of the input reached
            if (taskMonitor != null) {
                taskMonitor.setProgress(maxProgress);
            }
        }
    }

    public long getFileSize() {
        return filesize;
    }

    public long getWrittenCount() {
        return count;
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
        // A single-byte write counts as one byte, whatever the value of b.
        updateCount(1, false);
    }

    @Override
    public void write(byte[] b) throws IOException {
        updateCount(b.length, true);
        super.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        updateCount(len, true);
    }


}

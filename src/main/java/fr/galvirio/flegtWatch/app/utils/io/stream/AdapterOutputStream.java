package fr.galvirio.flegtWatch.app.utils.io.stream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every call straight to the wrapped stream. Unlike FilterOutputStream, write(byte[]) is
 * not routed through write(byte[], int, int), so a subclass counts each write once.
 */
public class AdapterOutputStream extends OutputStream {

    protected final OutputStream out;

    public AdapterOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}

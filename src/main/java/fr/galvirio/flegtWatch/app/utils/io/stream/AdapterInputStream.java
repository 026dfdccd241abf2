package fr.galvirio.flegtWatch.app.utils.io.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes every call straight to the wrapped stream. Unlike FilterInputStream, read(byte[]) is not
 * routed through read(byte[], int, int), so a subclass counts each read once.
 */
public class AdapterInputStream extends InputStream {

    protected final InputStream in;

    public AdapterInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return in.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}

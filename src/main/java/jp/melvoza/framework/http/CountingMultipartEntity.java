/*
 * Extends the HttpClient multipart entity so that sending it calls a ProgressListener after every
 * write. Each call carries the running byte count and the entity's full length.
 */
package jp.melvoza.framework.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports the bytes written so far while it is sent.
 */
public class CountingMultipartEntity extends MultipartEntity {

    /**
     * Called on the sending thread after each chunk. num only grows, and total is the length read
     * before sending, which is -1 when the entity cannot tell it.
     */
    public interface ProgressListener {
        void transferred(long num, long total);
    }

    private final ProgressListener listener;

    public CountingMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        final long total = getContentLength();
        // The wrapper counts bytes on their way to outstream. The array write is overridden
        // because FilterOutputStream would otherwise split it into single-byte writes, costing one
        // listener call per byte.
        super.writeTo(new FilterOutputStream(outstream) {
            private long transferred;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                transferred += len;
                listener.transferred(transferred, total);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                transferred++;
                listener.transferred(transferred, total);
            }
        });
    }
}

/*
 * Wraps a stream that should yield a known number of bytes and turns an early end into an error.
 * Every read path goes through onBytesRead. That method adds each count to bytesRead, and if the
 * wrapped stream returns -1 while bytes are still owed it throws an IOException naming both
 * counts.
 */
package app.cache.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final  class ExpectedLengthInputStream extends FilterInputStream {

    private final long expectedLength;
    private int bytesRead;

    public static InputStream wrap(InputStream other, long expectedLength){
        return new ExpectedLengthInputStream(other, expectedLength);
    }


    ExpectedLengthInputStream(InputStream other, long expectedLength) {
        super(other);
        this.expectedLength = expectedLength;

    }

    @Override
    public synchronized int available() throws IOException {
        // Reports the larger of the bytes still owed and what the wrapped stream reports, so a
        // caller sizing a buffer sees at least the remaining expected count.
        return (int)Math.max(expectedLength - bytesRead, in.available());
    }

    @Override
    public synchronized int read() throws IOException {
        int read = super.read();
        return onBytesRead(read);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Routed to the three-argument read so each byte is counted once.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int read = super.read(buffer, byteOffset, byteCount);
        return onBytesRead(read);
    }

    private int onBytesRead(int read) throws IOException {
        // Example: with expectedLength 100 and bytesRead 60, a -1 from the source throws; once
        // bytesRead reaches 100, a -1 passes through as a normal end.
        if(read >= 0){
            bytesRead += read;
        }else if(expectedLength - bytesRead > 0){
            throw new IOException("Failed to read all expected data"
            + ", expected: "+ expectedLength
            + ", but read: "+ bytesRead);
        }
        return read;
    }
}

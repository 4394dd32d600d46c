/*
 * Delegates to a wrapped stream, records read and skip failures instead of throwing them, and
 * reuses instances from a shared pool. Callers get an instance from obtain, read through it, then
 * check getException to learn whether the data ended early because of an error. They then call
 * release, which clears both fields and returns the instance to the pool. After release the
 * instance has no wrapped stream and must not be used until obtain hands it out again.
 */
package app.cache.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public class RecyclableInputStream  extends InputStream{

    /**
     * Shared by all threads; every poll and offer holds its lock.
     */
    private static final Queue<RecyclableInputStream> POOL = Util.newQueue(0);

    private InputStream wrapped;
    private IOException exception;

    public static RecyclableInputStream obtain(InputStream other){
        RecyclableInputStream result;
        synchronized (POOL) {
            result = POOL.poll();
        }
        if (result == null) {
            result = new RecyclableInputStream();
        }

        result.setWrapped(other);
        return result;

    }


    RecyclableInputStream() {
    }

    public IOException getException() {
        return exception;
    }

    @Override
    public int available() throws IOException {
        return wrapped.available();
    }

    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    void setWrapped(InputStream other){
        wrapped = other;
    }


    @Override
    public void mark(int readlimit) {
        wrapped.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int result = -1;
        try{
            result = wrapped.read(buffer);
        }catch (IOException e){
            // The exception is stored and -1 returned, so callers see a normal end of stream
            // unless they check getException.
            exception = e;
        }
        return result;
    }

    public void release(){
        exception = null;
        wrapped = null;
        synchronized (POOL){
            POOL.offer(this);
        }

    }

    @Override
    public synchronized void reset() throws IOException {
        wrapped.reset();
    }

    @Override
    public long skip(long num) throws IOException {
        long result = 0;
        try{
            result = wrapped.skip(num);
        }catch (IOException e){
            // A failed skip reports zero bytes skipped.
            exception = e;
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, int i, int i1) throws IOException {
        int result = -1;
        try{
            result = wrapped.read(buffer, i, i1);
        }catch (IOException e){
            exception = e;
        }
        return result;
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        try{
            result = wrapped.read();
        }catch (IOException e){
            exception = e;
        }
        return result;
    }
}

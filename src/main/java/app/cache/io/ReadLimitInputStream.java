/*
 * Caps reads at the byte count given to mark, so a caller that marks and then reads cannot move
 * past the point reset can return to. Each read or skip first asks getAvailableLimit how many
 * bytes it may take. consumeMarkLimit then subtracts what was actually consumed. Once the budget
 * reaches zero, reads report end of stream and skip returns -1; reset clears the cap.
 */
package app.cache.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadLimitInputStream extends FilterInputStream {

    /**
     * Integer.MIN_VALUE means no mark is active, so no cap applies.
     */
    private int markLimit = Integer.MIN_VALUE;

    public ReadLimitInputStream(InputStream other) {
        super(other);
    }


    @Override
    public int available() throws IOException {
        return markLimit == Integer.MIN_VALUE ? super.available() : Math.min(markLimit, super.available());
    }

    @Override
    public void mark(int readlimit) {
        super.mark(readlimit);
        markLimit = readlimit;
    }

    /**
     * Get the available limit we currently have. It's the smallest value of what was requested and what's left 
     * @param requestedLimit Requested limit
     * @return possible available limit
     */
    private long getAvailableLimit(long requestedLimit){
        if(markLimit == 0){
            return -1L;
        }else{
            if(markLimit != Integer.MIN_VALUE){
                // Example: after mark(10), a request for 16 bytes is cut to 10; once those are
                // read the budget is 0 and the next call returns -1.
                return requestedLimit > (long)markLimit ? markLimit : requestedLimit;
            }else{
                return requestedLimit;
            }
        }
    }

    private void consumeMarkLimit(long count){
        if(markLimit != Integer.MIN_VALUE && count != -1L){
            markLimit = (int)(markLimit - count);
        }
        
    }

    @Override
    public int read() throws IOException {
        long result = getAvailableLimit(1L);
        if(result == -1L){
            return -1;
        }else{
            int b = super.read();
            // The budget drops by one even when the wrapped stream returned -1.
            consumeMarkLimit(1L);
            return b;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = (int)getAvailableLimit((long)len);
        if(result == -1){
            return -1;
        }else{
            int c = super.read(b, off, result);
            // A -1 end-of-stream result leaves the budget unchanged, because consumeMarkLimit
            // ignores -1.
            consumeMarkLimit(c);
            return c;
        }
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        markLimit = Integer.MIN_VALUE;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long result = getAvailableLimit(byteCount);
        if(result == -1L){
            return -1L;
        }else{
            result = super.skip(result);
            consumeMarkLimit(result);
            return result;
        }
    }
}

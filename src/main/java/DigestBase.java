/**
 * Base for implementations of derived digest algorithms.
 */
public abstract class DigestBase {
    /**
     * Buffer of the input to the digest.
     */
	private byte[] buffer = new byte[4];
    
    /**
     * Number of bytes in the buffer at the moment.
     */
    private int bufferPos = 0;
    
    /**
     * Number of bytes of input given so far.
     */
    private long byteCount;

    /**
     * Creates a <code>DigestBase</code>.
     */
    protected DigestBase() {
    }

    /**
     * Updates the digest with a single byte.
     */
    public void updateByte(byte by) {
        // Bytes gather until the buffer is full; a block is processed only then.
        buffer[bufferPos++] = by;
        
        if (bufferPos == buffer.length) {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        
        byteCount += 1;
    }

    /**
     * Updates the digest with multiple bytes.
     */
    public void updateBytes(byte[] inBuf, int offsetIn, int count) {
        //Fill up any partial buffer
        while ( (bufferPos != 0) && (count > 0) ) {
            updateByte(inBuf[offsetIn]);
            ++offsetIn;
            --count;
        }
        
        //Process complete blocks
        while (count > buffer.length) {
            // A strict greater-than leaves a last full block to updateByte, which processes it and
            // keeps bufferPos at zero.
            processBlock(inBuf, offsetIn);
            
            offsetIn += buffer.length;
            count -= buffer.length;
            // updateByte counts its own bytes; blocks taken straight from inBuf are counted here.
            byteCount += buffer.length;
        }
        
        //Keep the remainder
        while (count > 0) {
            updateByte(inBuf[offsetIn]);
            ++offsetIn;
            --count;
        }
    }

    /**
     * Finishes the digest: pads the input, writes the bit length and
     * processes the final block.
     */
    public void finish() {
        // The length is captured before padding so the pad bytes are not counted.
        long bitCount = byteCount * 8;
        
        //Add the pad bytes.
        updateByte((byte) 128);
        // Zero bytes fill out the current block; no room is reserved for the length, which
        // writeLength handles.
        while (bufferPos != 0)
            updateByte((byte) 0);
        
        writeLength(bitCount);
        processFinalBlock();
    }

    /**
     * Resets the digest back to it's initial state.
     */
    public void reset() {
        byteCount = 0;
        bufferPos = 0;
        
        for (int i = 0; i < buffer.length; ++i)
            buffer[i] = 0;
    }

    /**
     * Processes one blocksize worth of data in buffer.
     */
    protected abstract void processBlock(byte[] buffer, int offset);

    protected abstract void writeLength(long bitCount);

    protected abstract void processFinalBlock();

}

/**
 * A Hex encoder writing lowercase hex digits into a byte array.
 */
public class HexEncoder {
	
    private static final byte[] HEX_DIGITS = {(byte) '0', (byte) '1',
        (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
        (byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
        (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

	
    /**
     * Encode the input data producing Hex output in the given array.
     *
     * @return the number of bytes produced.
     */
    public  int encodeHex(byte[] data, int off, int length, byte[] out,
        int outOff) {
        for (int i = 0, of=0 ; i < length; i++) {
			// The high nibble comes first; masking after the shift removes sign extension of
			// negative bytes, e.g. 0xA7 gives 'a' then '7'.
			out[outOff + of] = HEX_DIGITS[(data[off+i] >> 4 & 0xf)];
			out[outOff + of + 1] = HEX_DIGITS[(data[off+i] & 0xf)];
			of += 2;
		}
        return length * 2;
    }

}

/**
 * Utility class for doing Hex Encoding.
 **/
public class HexUtil  {
	
	private  static HexEncoder encoder = new HexEncoder();
   

    /**
     * Encode the input data producing Hex output.
     *
     * @return an array containing the hex output.
     */
    public static byte[] toHex(byte[] data) {
    	// The output is always twice the input length.
    	return toHexRange(data, 0, data.length);
    }

    /**
     * Encode the input data producing Hex output.
     *
     * @return an array containing the hex output.
     */
    public static byte[] toHexRange(byte[] data, int off, int length) {
            // Two hex digits per input byte, e.g. 3 bytes give 6.
            byte[] out = new byte[length*2];
            encoder.encodeHex(data, off, length, out, 0);
            return out;
    }

}

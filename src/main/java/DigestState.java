/**
 * MD5 message digest (RFC 1321). DigestBase hands it the input one 4-byte word at a time; sixteen
 * words make a block. The result is 16 bytes.
 */
public class DigestState extends DigestBase {

	/**
	 * Left rotation of each step, four a round.
	 */
	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

	/**
	 * The 64 step constants, the integer part of 2^32 times abs(sin(i + 1)).
	 */
	private static final int[] SINES = new int[64];

	static {
		// The value reaches 2^32, beyond int, so it goes through long to keep its low 32 bits; a
		// straight int cast would clamp at Integer.MAX_VALUE.
		for (int i = 0; i < 64; i++)
			SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
	}

	private int a = 0x67452301;
	private int b = 0xefcdab89;
	private int c = 0x98badcfe;
	private int d = 0x10325476;

	private int[] words = new int[16];
	private int wordCount = 0;

	protected void processBlock(byte[] buffer, int offset) {
		// MD5 reads its words low byte first.
		words[wordCount++] = (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8
				| (buffer[offset + 2] & 0xff) << 16 | (buffer[offset + 3] & 0xff) << 24;
		if (wordCount == 16)
			processWords();
	}

	protected void writeLength(long bitCount) {
		// The length takes the last two words of a block; without room a block of padding goes first.
		if (wordCount > 14)
			processWords();
		// Low word first, as in the input words.
		words[14] = (int) bitCount;
		words[15] = (int) (bitCount >>> 32);
	}

	protected void processFinalBlock() {
		processWords();
	}

	/**
	 * Finishes the digest and writes its 16 bytes to out from off.
	 */
	public void getDigest(byte[] out, int off) {
		finish();
		int[] state = { a, b, c, d };
		// Each word gives its bytes low first, e.g. byte 5 is b >>> 8.
		for (int i = 0; i < 16; i++)
			out[off + i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
	}

	private void processWords() {
		int aa = a, bb = b, cc = c, dd = d;
		for (int i = 0; i < 64; i++) {
			int round = i / 16;
			int f, g;
			if (round == 0) {
				f = (bb & cc) | (~bb & dd);
				g = i;
			} else if (round == 1) {
				f = (bb & dd) | (cc & ~dd);
				g = (5 * i + 1) % 16;
			} else if (round == 2) {
				f = bb ^ cc ^ dd;
				g = (3 * i + 5) % 16;
			} else {
				f = cc ^ (bb | ~dd);
				g = (7 * i) % 16;
			}
			// Int sums wrap modulo 2^32, as MD5 needs.
			int sum = aa + f + SINES[i] + words[g];
			int shift = SHIFTS[round * 4 + i % 4];
			aa = dd;
			dd = cc;
			cc = bb;
			bb += (sum << shift) | (sum >>> (32 - shift));
		}
		a += aa;
		b += bb;
		c += cc;
		d += dd;
		// writeLength and the final block expect unwritten words to be zero, so every block leaves
		// them cleared.
		for (int i = 0; i < 16; i++)
			words[i] = 0;
		wordCount = 0;
	}
}

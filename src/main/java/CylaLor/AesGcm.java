/*
 * Runs AES-GCM authenticated encryption as a step-by-step state machine over a caller-owned
 * GcmState that already holds the AES key schedule and round count. initState clears the buffers
 * and builds the GHASH tables. updateIv feeds the IV in phase 0, updateAad derives the initial
 * counter and takes AAD in phase 1, processData encrypts or decrypts in phase 2, and doFinal
 * writes the tag and resets for the next message under the same key. Each call moves the phase
 * forward by at most one step. So updateAad must run at least once, even with null, before
 * processData, and processData at least once before doFinal.
 */
package CylaLor;

public class AesGcm extends BlockCipherBase {

	public AesGcm() throws BigIntegerException {
	}
	
	/**
	 * Resets every per-message field but leaves keySchedule and rounds alone, so the key survives
	 * and the tables are rebuilt from it. blockPos counts bytes of the current 16-byte block,
	 * aadBits counts IV bits while phase is 0, and a remainingBlocks of -1 sets no block budget.
	 */
	static void initState(GcmState s) {
		s.ghash = new byte[16];
		s.counter = new byte[16];
		s.initialCounter = new byte[16];
		s.block = new byte[16];
		s.blockPos = 0;
		s.phase = 0;
		s.standardIv = true;
		s.aadBits = 0;
		s.dataBits = 0;
		s.tableLow = new long[16];
		s.tableHigh = new long[16];
		s.pendingData = null;
		s.remainingBlocks = -1;
		initTables(s);
	}
	
	/**
	 * Indexed by the four bits that a 4-bit right shift drops off the low end of the 128-bit
	 * product; multiplyH shifts the entry left by 48 and XORs it into the top of the high half to
	 * fold those bits back in.
	 */
	private static final long[] reductionTable = {
		0x0000, 0x1C20, 0x3840, 0x2460,
		0x7080, 0x6CA0, 0x48C0, 0x54E0,
		0xE100, 0xFD20, 0xD940, 0xC560,
		0x9180, 0x8DA0, 0xA9C0, 0xB5E0
	};

	/**
	 * Builds the 16-entry table for multiplying by the hash subkey H, which is AES applied to a
	 * block of zero bytes. Entry 8 holds H because GCM numbers bits from the most significant end,
	 * entries 4, 2 and 1 hold H times x, x squared and x cubed, and every other entry is the XOR
	 * of the entries for its set bits, e.g. entry 13 = 8 ^ 4 ^ 1.
	 */
	private static void initTables(GcmState s) {
		byte[] keyBytes = new byte[16];
		Aes.encryptBlock(keyBytes, s.keySchedule, s.rounds);
		// Bytes 0-7 of H go big-endian into vh and bytes 8-15 into vl.
		long vh = (readLong(keyBytes, 0) << 32) | readLong(keyBytes, 4);
		long vl = (readLong(keyBytes, 8) << 32) | readLong(keyBytes, 12);
		s.tableLow[8] = vl;
		s.tableHigh[8] = vh;
		int i = 4;
		while (i > 0) {
			// Multiplying by x is a one-bit right shift in GCM bit order; when a 1 bit falls off
			// the low end, temp << 32 puts 0xE1 into the top byte of vh, which performs the
			// reduction.
			long temp = (vl & 1) * 0xE1000000L;
			vl = (vh << 63) | (vl >>> 1);
			vh = (vh >>> 1) ^ (temp << 32);
			s.tableLow[i] = vl;
			s.tableHigh[i] = vh;
			// Visits 4, 2, 1 and then stops at 0, each step shifting the previous value once more.
			i >>>= 1;
		}
		i = 2;
		// hh is read from tableLow and hl from tableHigh, and each is XORed only with the array it
		// came from; tableLow[0] is still zero, so j = 0 copies entry i.
		while (i <= 8) {
			long hh = s.tableLow[i];
			long hl = s.tableHigh[i];
			for (int j = 0; j < i; j++) {
				s.tableLow[i + j] = hh ^ s.tableLow[j];
				s.tableHigh[i + j] = hl ^ s.tableHigh[j];
			}
			i *= 2;
		}
	}
	
	/**
	 * Absorbs IV bytes and may be called several times to feed one IV in pieces, with blockPos and
	 * aadBits carrying across calls. Bytes collect in s.block rather than going straight into
	 * ghash, so a 12-byte IV is still intact when updateAad turns it into the counter. Once the
	 * running length passes 12, the IV must go through GHASH instead.
	 */
	public static void updateIv(GcmState s, byte[] iv)
		throws BigIntegerException {
		
		if (s.phase != 0) {
			throw new BigIntegerException("Invalid call.");
		}
		if (s.blockPos < 0 || s.blockPos >= 16) {
			throw new BigIntegerException("Invalid arguments.");
		}
		if (iv == null) {
			iv = new byte[0];
		}
		if (iv.length + s.blockPos > 12) {
			s.standardIv = false;
		}
		int srcOffset = 0;
		int i = 0;
		// With no partial block pending, whole 16-byte blocks are hashed directly and i skips past
		// them; e.g. a 20-byte IV absorbs one block here and leaves 4 bytes for the loop below.
		if (s.blockPos == 0) {
			while (srcOffset < (iv.length & ~15)) {
				for (int j = 0; j < 16; j++) {
					s.ghash[j] ^= iv[srcOffset + j];
				}
				multiplyH(s, s.ghash);
				s.aadBits += 128L;
				srcOffset += 16;
			}
			i += srcOffset;
		}
		while (srcOffset < iv.length) {
			s.block[s.blockPos] = iv[i];
			i++;
			s.blockPos++;
			if (s.blockPos == 16) {
				for (int j = 0; j < 16; j++) {
					s.ghash[j] ^= s.block[j];
				}
				multiplyH(s, s.ghash);
				s.blockPos = 0;
				s.aadBits += 128L;
			}
			srcOffset++;
		}
	}
	
	/**
	 * The first call ends phase 0 by deriving the initial counter block J0. After that, every call
	 * XORs AAD bytes straight into ghash and multiplies whenever a 16-byte block is complete. A
	 * trailing partial block stays unmultiplied in ghash, with blockPos holding its length, until
	 * processData finishes it.
	 */
	public static void updateAad(GcmState s, byte[] aad)
		throws BigIntegerException {
		
		if (s.blockPos > 16 || s.blockPos < 0) {
			throw new BigIntegerException("Invalid arguments.");
		}
		if (s.phase == 0) {
			if (s.standardIv && s.blockPos == 12) {
				// If IV is 12 bytes, append 00000001 to IV.
				System.arraycopy(s.block, 0, s.counter, 0, 12);
				s.counter[12] = 0;
				s.counter[13] = 0;
				s.counter[14] = 0;
				s.counter[15] = 1;
			} else {
				// Else, apply GHASH to IV.
				for (int i = 0; i < s.blockPos; i++) {
					s.ghash[i] ^= s.block[i];
				}
				if (s.blockPos > 0) {
					// For a 20-byte IV this gives 128 + 32 = 160 bits, and the length block below
					// carries 160 in its last eight bytes after eight zero bytes.
					s.aadBits += s.blockPos * 8;
					multiplyH(s, s.ghash);
				}
				for (int i = 0; i < 8; i++) {
					s.block[i] = 0;
				}
				writeInt((int) (s.aadBits >>> 32), s.block, 8);
				writeInt((int) s.aadBits, s.block, 12);
				for (int i = 0; i < 16; i++) {
					s.ghash[i] ^= s.block[i];
				}
				multiplyH(s, s.ghash);
				// The GHASH of the IV and its length becomes J0, and ghash is cleared so the AAD
				// hash starts from zero.
				System.arraycopy(s.ghash, 0, s.counter, 0, 16);
				s.ghash = new byte[16];
			}
			// Keep the initial counter block for the tag.
			System.arraycopy(s.counter, 0, s.initialCounter, 0, 16);
			// Now it is ready to receive AAD.
			s.block = new byte[16];
			s.blockPos = 0;
			// From here aadBits counts AAD bits instead of IV bits.
			s.aadBits = 0;
			s.phase = 1;
		}
		if (s.phase != 1 || s.blockPos >= 16) {
			throw new BigIntegerException("Invalid arguments.");
		}
		if (aad == null) {
			aad = new byte[0];
		}
		int srcOffset = 0;
		int i = 0;
		if (s.blockPos == 0) {
			while (srcOffset < (aad.length & ~15)) {
				for (int j = 0; j < 16; j++) {
					s.ghash[j] ^= aad[srcOffset + j];
				}
				multiplyH(s, s.ghash);
				s.aadBits += 128L;
				srcOffset += 16;
			}
			i += srcOffset;
		}
		while (srcOffset < aad.length) {
			s.ghash[s.blockPos] ^= aad[i];
			i++;
			s.blockPos++;
			if (s.blockPos == 16) {
				multiplyH(s, s.ghash);
				s.blockPos = 0;
				s.aadBits += 128L;
			}
			srcOffset++;
		}
	}
	
	/**
	 * Encrypts or decrypts one chunk of any length, and blockPos keeps the position inside the
	 * current keystream block between chunks. With encrypt true it reads input and writes
	 * ciphertext to output. With encrypt false the roles swap, and GHASH always runs over the
	 * ciphertext. output is indexed with the same offsets as input, so it needs at least
	 * input.length bytes.
	 */
	public static void processData(
		GcmState s, byte[] input, byte[] output, boolean encrypt)
		throws BigIntegerException {
		
		if (s.blockPos > 16 || s.blockPos < 0) {
			throw new BigIntegerException("Invalid arguments.");
		}
		if (s.phase == 1) {
			// Finishes the partial AAD block, counting only its real bytes; e.g. 5 pending bytes
			// add 40 bits.
			if (s.blockPos > 0) {
				s.aadBits += s.blockPos * 8;
				multiplyH(s, s.ghash);
			}
			// Advance to the first data counter block.
			incrementCounter(s);
			// Keystream for the first data block.
			System.arraycopy(s.counter, 0, s.block, 0, 16);
			Aes.encryptBlock(s.block, s.keySchedule, s.rounds);
			s.blockPos = 0;

			// Now it is ready to receive data.
			s.phase = 2;
		}
		if (s.phase != 2) {
			throw new BigIntegerException("Invalid arguments.");
		}
		if (input == null) {
			input = new byte[0];
		}
		int srcOffset = 0;
		// Runs only when a fresh keystream block is ready; it computes the next keystream block
		// right after each whole block, so blockPos stays 0.
		if (s.blockPos == 0) {
			if (encrypt) {
				while (srcOffset < (input.length & ~15)) {
					// GHASH runs over the ciphertext that was just produced.
					for (int j = 0; j < 16; j++) {
						output[srcOffset + j] = (byte) 
							(input[srcOffset + j] ^ s.block[j]);
						s.ghash[j] ^= output[srcOffset + j];
					}
					s.dataBits += 128L;
					multiplyH(s, s.ghash);
					incrementCounter(s);
					// Calculate next EK.
					System.arraycopy(s.counter, 0, s.block, 0, 16);
					Aes.encryptBlock(s.block, s.keySchedule, s.rounds);
					srcOffset += 16;
				}
			} else {
				while (srcOffset < (input.length & ~15)) {
					// The ciphertext is read from output and the plaintext is
					// written to input.
					for (int j = 0; j < 16; j++) {
						s.ghash[j] ^= output[srcOffset + j];
						input[srcOffset + j] = (byte) (output[srcOffset + j]
							^ s.block[j]);
					}
					s.dataBits += 128L;
					multiplyH(s, s.ghash);
					incrementCounter(s);
					System.arraycopy(s.counter, 0, s.block, 0, 16);
					Aes.encryptBlock(s.block, s.keySchedule, s.rounds);
					srcOffset += 16;
				}
			}
		}
		int i = srcOffset;
		// Handles leftovers and chunks that start mid-block. blockPos 16 means the last block is
		// fully XORed into ghash but not yet multiplied; the multiply and the next keystream block
		// wait until more data arrives, so doFinal can finish that block itself.
		while (i < input.length) {
			if (s.blockPos == 16) {
				s.dataBits += 128L;
				multiplyH(s, s.ghash);
				incrementCounter(s);
				System.arraycopy(s.counter, 0, s.block, 0, 16);
				Aes.encryptBlock(s.block, s.keySchedule, s.rounds);
				s.blockPos = 0;
			}
			byte ovalue;
			if (encrypt) {
				output[i] = (byte) (input[i] ^ s.block[s.blockPos]);
				ovalue = output[i];
			} else {
				ovalue = output[i];
				input[i] = (byte) (output[i] ^ s.block[s.blockPos]);
			}
			// XORing each ciphertext byte into ghash in place zero-pads a short final block
			// without extra work.
			s.ghash[s.blockPos++] ^= ovalue;
			i++;
		}
	}
	
	/**
	 * Requires phase 2, so even an empty message needs one processData call first. It writes
	 * min(16, tag.length) bytes, so a shorter array receives a truncated tag; the method only
	 * produces the tag and does not compare it.
	 */
	public static void doFinal(GcmState s, byte[] tag)
		throws BigIntegerException {
		
		if (s.blockPos > 16 || s.blockPos < 0) {
			throw new BigIntegerException("Invalid arguments.");
		}
		if (s.phase != 2) {
			throw new BigIntegerException("Invalid arguments.");
		}
		if (s.blockPos > 0) {
			s.dataBits += s.blockPos * 8;
			multiplyH(s, s.ghash);
		}
		// Length block: the 64-bit AAD bit count followed by the 64-bit data bit count, both
		// big-endian.
		writeInt((int) (s.aadBits >>> 32), s.block, 0);
		writeInt((int) s.aadBits, s.block, 4);
		writeInt((int) (s.dataBits >>> 32), s.block, 8);
		writeInt((int) s.dataBits, s.block, 12);
		for (int i = 0; i < 16; i++) {
			s.ghash[i] ^= s.block[i];
		}
		multiplyH(s, s.ghash);
		// The tag is the final GHASH XORed with AES of the J0 block saved by updateAad.
		System.arraycopy(s.initialCounter, 0, s.block, 0, 16);
		Aes.encryptBlock(s.block, s.keySchedule, s.rounds);
		for (int i = 0; i < 16 && i < tag.length;
			i++) {
			
			tag[i] = (byte) (s.block[i] ^ s.ghash[i]);
		}
		// Ready for the next message under the same key.
		initState(s);
	}
	
	/**
	 * Reads four big-endian bytes as an unsigned 32-bit value. The masks strip the sign extension
	 * of the byte-to-int promotion, so byte 0xFF at offset gives 0xFF000000 rather than a negative
	 * number.
	 */
	private static long readLong(byte[] src, int offset) {
		return (src[offset] << 24 & 0xff000000L) 
			| (src[offset + 1] << 16 & 0xff0000L) 
			| (src[offset + 2] << 8 & 0xff00L) 
			| (src[offset + 3] & 0xffL);
	}
	
	private static void writeInt(int i, byte[] dest, int destOffset) {
		dest[destOffset] = (byte) (i >>> 24);
		dest[destOffset + 1] = (byte) (i >>> 16);
		dest[destOffset + 2] = (byte) (i >>> 8);
		dest[destOffset + 3] = (byte) i;
	}
	
	/**
	 * Multiplies the 16-byte block y by H in place, one nibble at a time from the last byte to the
	 * first, low nibble before high. The first nibble only loads its table entry. Each of the 31
	 * later nibbles first shifts Z right four bits and folds the dropped bits back in through
	 * reductionTable.
	 */
	private static void multiplyH(GcmState s, byte[] y) {		
		int yIndex = 15;
		byte yByte = y[yIndex];
		byte yLow = (byte) (yByte & 0x0f);
		long zl = s.tableLow[yLow];
		long zh = s.tableHigh[yLow];
		while (true) {
			yLow = (byte) (y[yIndex] & 0x0f);
			byte yHigh = (byte) ((y[yIndex] & 0xff) >>> 4);
			if (yIndex != 15) {
				// if these four bits are not the last four bits, shift.
				int last4Bits = (int) (zl & 0x0f);
				long shiftedLow = (zh << 60) | (zl >>> 4);
				zh = (zh >>> 4) ^ (reductionTable[last4Bits] << 48);
				zl = shiftedLow ^ s.tableLow[yLow];
				zh = zh ^ s.tableHigh[yLow];
			}
			int last4Bits = (int) (zl & 0x0f);
			long shiftedLow = (zh << 60) | (zl >>> 4);
			zh = (zh >>> 4) ^ (reductionTable[last4Bits] << 48);
			zl = shiftedLow ^ s.tableLow[yHigh];
			zh = zh ^ s.tableHigh[yHigh];
			if (yIndex == 0) {
				break;
			}
			yIndex--;
		}
		// Z is written back big-endian over the input block.
		writeInt((int) (zh >>> 32), y, 0);
		writeInt((int) zh, y, 4);
		writeInt((int) (zl >>> 32), y, 8);
		writeInt((int) zl, y, 12);
	}
	/**
	 * Adds one to the last four counter bytes as a 32-bit big-endian number, leaving bytes 0-11
	 * untouched: ...00 00 00 FF becomes ...00 00 01 00, and FF FF FF FF wraps to 00 00 00 00. From
	 * the -1 set by initState, remainingBlocks only moves further below zero, so the check throws
	 * once a positive budget stored by a caller runs out.
	 */
	private static void incrementCounter(GcmState s)
		throws BigIntegerException {
		
		if (s.remainingBlocks == 0) {
			throw new BigIntegerException("Too many blocks.");
		}
		s.remainingBlocks--;
		for (int i = 15; i >= 12; i--) {
			s.counter[i]++;
			if ((s.counter[i] & 0xff) != 0) {
				break;
			}
		}
	}
}

/*
 * Generates a Salsa20 or XSalsa20 keystream and XORs it into caller buffers in place. init builds
 * the 16-word state from the key, the IV and a starting block counter. Each processBytes call
 * continues the keystream where the previous call stopped. Whenever the position reaches a block
 * boundary, salsaCore produces a fresh 64-byte block and the 64-bit counter advances. init must
 * run before any processing; the state arrays are reused across calls.
 */
package CylaLor;

public class Salsa20
{
  /**
   * Word layout: constants at 0, 5, 10 and 15; key at 1-4 and 11-14; IV at 6-7; block counter at 8
   * (low) and 9 (high).
   */
  private int[] state = new int[16];
  private int[] workState = new int[16];
  /**
   * keystream holds the last generated 64-byte block. keystreamPos is the offset of the next
   * unused byte in it, from 0 to 63.
   */
  private byte[] keystream = new byte[64];
  private int keystreamPos = 0;

  private int rounds = 20;
  private int useXSalsa = 1;

  /**
   * setupState uses SIGMA with 32-byte keys and TAU with 16-byte keys.
   */
  private static final int[] SIGMA = {
	    0x61707865, 0x3320646e, 0x79622d32, 0x6b206574
	  }, TAU =
	  {
	    0x61707865, 0x3120646e, 0x79622d36, 0x6b206574
	  };

  public void init(byte[] key, byte[] iv, long globalCounter, int numRounds, int modeNumber) throws CipherException
  {
    // setupState runs first, so a rejected key or IV throws before the mode, rounds or position
    // change.
    setupState(state, key, iv, globalCounter, modeNumber);
    this.useXSalsa = modeNumber;
    this.rounds = numRounds;
    this.keystreamPos = 0;
  }

  public void processBytes(byte[] data) throws Exception
  {
    xorKeystream(data, state, workState, keystream, keystreamPos, rounds);
    // The position wraps modulo 64. After a 70-byte call keystreamPos is 6, and the next call
    // starts at keystream[6] of the block already held instead of generating a new one.
    keystreamPos += data.length;
    keystreamPos &= 0x3f;
  }

  public void processInput(byte[] data) throws Exception
  {
    processBytes(data);
  }

  private static void salsaCore(int rounds, int[] input, int[] workState, byte[] output)
  {
    System.arraycopy(input, 0, workState, 0, 16);

    // Each pass does one column round and one row round and subtracts 2, so 20 rounds give 10
    // passes. An odd count such as 7 still runs 4 passes, which is 8 rounds.
    for (int i = rounds; i > 0; i -= 2)
    {
      workState[4] ^= rotateLeft(workState[0] + workState[12], 7);
      workState[8] ^= rotateLeft(workState[4] + workState[0], 9);
      workState[12] ^= rotateLeft(workState[8] + workState[4], 13);
      workState[0] ^= rotateLeft(workState[12] + workState[8], 18);
      workState[9] ^= rotateLeft(workState[5] + workState[1], 7);
      workState[13] ^= rotateLeft(workState[9] + workState[5], 9);
      workState[1] ^= rotateLeft(workState[13] + workState[9], 13);
      workState[5] ^= rotateLeft(workState[1] + workState[13], 18);
      workState[14] ^= rotateLeft(workState[10] + workState[6], 7);
      workState[2] ^= rotateLeft(workState[14] + workState[10], 9);
      workState[6] ^= rotateLeft(workState[2] + workState[14], 13);
      workState[10] ^= rotateLeft(workState[6] + workState[2], 18);
      workState[3] ^= rotateLeft(workState[15] + workState[11], 7);
      workState[7] ^= rotateLeft(workState[3] + workState[15], 9);
      workState[11] ^= rotateLeft(workState[7] + workState[3], 13);
      workState[15] ^= rotateLeft(workState[11] + workState[7], 18);
      workState[1] ^= rotateLeft(workState[0] + workState[3], 7);
      workState[2] ^= rotateLeft(workState[1] + workState[0], 9);
      workState[3] ^= rotateLeft(workState[2] + workState[1], 13);
      workState[0] ^= rotateLeft(workState[3] + workState[2], 18);
      workState[6] ^= rotateLeft(workState[5] + workState[4], 7);
      workState[7] ^= rotateLeft(workState[6] + workState[5], 9);
      workState[4] ^= rotateLeft(workState[7] + workState[6], 13);
      workState[5] ^= rotateLeft(workState[4] + workState[7], 18);
      workState[11] ^= rotateLeft(workState[10] + workState[9], 7);
      workState[8] ^= rotateLeft(workState[11] + workState[10], 9);
      workState[9] ^= rotateLeft(workState[8] + workState[11], 13);
      workState[10] ^= rotateLeft(workState[9] + workState[8], 18);
      workState[12] ^= rotateLeft(workState[15] + workState[14], 7);
      workState[13] ^= rotateLeft(workState[12] + workState[15], 9);
      workState[14] ^= rotateLeft(workState[13] + workState[12], 13);
      workState[15] ^= rotateLeft(workState[14] + workState[13], 18);
    }

    // Feed-forward step: the input words are added to the mixed words, which are then written
    // little-endian as the 64 output bytes. workState keeps the summed words.
    for (int p = 0; p < 16; p++)
    {
      workState[p] += input[p];
      writeLittleEndianInt(workState[p], output, p * 4);
    }
  }

  /// Internal function.
  private static void setupState(int[] state, byte[] key, byte[] iv, long globalCounter, int modeNumber) throws CipherException
  {
    // Mode 1 selects XSalsa20; any other value means plain Salsa20.
    boolean useXSalsa = (modeNumber == 1) ? true : false;

    // Check to make sure it's Salsa20 or XSalsa20.
    if (!useXSalsa && key.length != 32 && key.length != 16)
      throw new CipherException("salsa20 requires a 128 or 256 bit key");

    if (useXSalsa && key.length != 32)
      throw new CipherException("xsalsa20 requires a 256 bit key");

    if (!useXSalsa && iv.length != 8)
      throw new CipherException("salsa20 requires exactly 64 bit iv");

    if (useXSalsa && iv.length != 24)
      throw new CipherException("xsalsa20 requires exactly 192 bit iv");

    // With a 16-byte key, both key slots get the same four words.
    boolean is128Bit = key.length == 16;
    for (int i = 0; i < 4; i++)
    {
      state[i * 5] = is128Bit ? TAU[i] : SIGMA[i];
    }

    state[1] = readLittleEndianInt(key, 0);
    state[2] = readLittleEndianInt(key, 4);
    state[3] = readLittleEndianInt(key, 8);
    state[4] = readLittleEndianInt(key, 12);

    state[11] = readLittleEndianInt(key, is128Bit ? 0 : 16);
    state[12] = readLittleEndianInt(key, is128Bit ? 4 : 20);
    state[13] = readLittleEndianInt(key, is128Bit ? 8 : 24);
    state[14] = readLittleEndianInt(key, is128Bit ? 12 : 28);

    state[6] = readLittleEndianInt(iv, 0);
    state[7] = readLittleEndianInt(iv, 4);

    // The 64-bit counter is split into its low word (word 8) and high word (word 9).
    state[8] = (int)globalCounter;
    state[9] = (int)(globalCounter >>> 32);

    if (!useXSalsa)
    {
      return;
    }

    // Handle XSalsa20.

    // The first 16 bytes of the iv go through the Salsa core to derive a subkey,
    // the remaining eight bytes serve as the Salsa iv.
    state[8] = readLittleEndianInt(iv, 8);
    state[9] = readLittleEndianInt(iv, 12);

    int[] tmpOutput = new int[16];
    // tmpOutput is passed as the work array, so afterwards it holds the core output plus the
    // input. Subtracting state below recovers the raw words 0, 5, 10, 15 and 6-9, which form the
    // 256-bit subkey. The 64 output bytes are not needed and are discarded.
    salsaCore(20, state, tmpOutput, new byte[64]);

    state[1] = tmpOutput[0] - state[0];
    state[2] = tmpOutput[5] - state[5];
    state[3] = tmpOutput[10] - state[10];
    state[4] = tmpOutput[15] - state[15];

    state[11] = tmpOutput[6] - state[6];
    state[12] = tmpOutput[7] - state[7];
    state[13] = tmpOutput[8] - state[8];
    state[14] = tmpOutput[9] - state[9];

    // Finally set iv.
    state[6] = readLittleEndianInt(iv, 16);
    state[7] = readLittleEndianInt(iv, 20);

    // The counter is written only after subkey derivation, because words 8-9 held IV bytes during
    // it.
    state[8] = (int)globalCounter;
    state[9] = (int)(globalCounter >>> 32);
  }

  /// Internal function.
  static void xorKeystream(byte[] data, int[] state, int[] workState, byte[] keyStream, int streamPos, int rounds) throws CipherException
  {
    for (int p = 0; p < data.length; p++)
    {
      // A new block is generated exactly when the position reaches a block start. This includes p
      // = 0 with streamPos 0 right after init. The counter advances after every block.
      int bytePos = (p + streamPos) % 64;
      if (bytePos == 0)
      {
        salsaCore(rounds, state, workState, keyStream);
        incrementCounter(state);
      }

      data[p] = (byte)(keyStream[bytePos] ^ data[p]);
    }
  }

  private static int readLittleEndianInt(byte[] arr, int offset)
  {
    return (((arr[offset] & 0xff) | (arr[++offset] << 8 & 0xff00) | (arr[++offset] << 16 & 0xff0000) | (arr[++offset] << 24 & 0xff000000 & 0xffffffff)));
  }

  private static void writeLittleEndianInt(int x, byte[] arr, int offset)
  {
    arr[offset++] = (byte)x;
    arr[offset++] = (byte)(x >>> 8);
    arr[offset++] = (byte)(x >>> 16);
    arr[offset] = (byte)(x >>> 24);
  }

  private static int rotateLeft(int x, int distance)
  {
    // Java uses only the low five bits of an int shift count, so x >>> -7 shifts by 25 and
    // completes the 7-bit rotation.
    return (x << distance) | (x >>> -distance);
  }

  private static void incrementCounter(int[] state)
  {
    // Word 9 is incremented when word 8 wraps to 0, so the two words act as one 64-bit counter.
    if (++state[8] == 0)
    {
      state[9]++;
    }
  }
}

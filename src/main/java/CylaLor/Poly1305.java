/*
 * Computes a 16-byte Poly1305 authenticator over a stream of bytes. setKey splits a 32-byte key
 * into the clamped multiplier r and the final pad s. Each update goes through absorb, which runs
 * whole 16-byte blocks through processBlocks and keeps a tail of fewer than 16 bytes in buffer.
 * finish pads and processes that tail, reduces the accumulator modulo 2^130-5, adds s, and stores
 * the tag that getTag returns. The expected call order is setKey, any number of updates, finish,
 * then getTag. reset zeroes the keys as well as the running state, so setKey must be called again
 * before reuse.
 */
package CylaLor;

/** 
*  Poly1305 Message Authentication Class.
*/
public class Poly1305
{
  /**
   * rKey and sKey hold the two key halves as four little-endian 32-bit words each. accumulator is
   * the running value h in five words; the fifth holds the bits at weight 2^128 and above, which
   * the reduction in processBlocks keeps small.
   */
  private int sKey[], rKey[], accumulator[];
  /**
   * Count of pending bytes in buffer; absorb always leaves it between 0 and 15.
   */
  private int bufferUsed = 0;
  private byte buffer[];
  /**
   * Stays empty until finish runs, so calling getTag before finish returns a zero-length array.
   */
  private byte tag[];

  public Poly1305()
  {
    sKey = new int[4];
    rKey = new int[4];
    accumulator = new int[5];
    buffer = new byte[16];
    tag = new byte[0];

    reset();	// call to reset() so that it can be reused.
  }

  /// Reset the State.
  public void reset()
  {
    bufferUsed = 0;

    for (int i=0; i<16; i++)
      buffer[i] = 0;

    for (int i=0; i<4; i++)
      rKey[i] = sKey[i] = 0;

    for (int i=0; i<5; i++)
      accumulator[i] = 0;

    tag = new byte[0];
  }

  /// Clear all keys and data.
  public void clear()
  {
    reset();
  }

  /// Set the authenticator key
  public int setKey(byte[] key)
  {
    // Extract the 128 bit `r`.
    this.loadWords(key, 0, 16, this.rKey);

    // Load the 128 bit `s`.
    this.loadWords(key, 16, 16, this.sKey);

    // Clamp the ‘r’
    clampR();

    return 0;
  }

  /// Add more data to authenticate.
  public void update(byte[] data, int offset, int length)
  {
      // this is passed as the context, so every state change lands on this instance.
      absorb(data, offset, length, this);
  }

  // Adds the first `length` bytes of data.
  public void updatePrefix(byte[] data, int length)
  {
    // Reads from offset 0, so only the first length bytes of data are authenticated.
    update(data, 0, length);
  }

  /// Prepare to calculate MAC Tag.
  public void finish()
  {
    // Prepare the MAC tag.
    this.tag = this.computeTag(this);
  }

  /// Return the MAC Tag.
  public byte[] getTag()
  {
    return this.tag;
  }

  ////////////////////////////////////////////////////////////

  /// Absorb the data into the internal state.
  private void absorb(byte[] data, int offset, int length, Poly1305 context)
  {
    // The null check comes before the length test, so a null array throws even when length is 0.
    if (data == null)
      throw new ArgumentNullException("data");

    if (length == 0)
      // Nothing to do.
      return;

    // A partly filled block is completed first. With 10 bytes pending, needed is 6. A 4-byte input
    // is simply appended and bufferUsed becomes 14. A 20-byte input fills and processes the block,
    // then continues with the remaining 14 bytes.
    if (context.bufferUsed > 0)
    {
      int needed = 16 - context.bufferUsed;
      if (length < needed)
      {
        System.arraycopy(data, offset, context.buffer, context.bufferUsed, length);
        context.bufferUsed += length;
        return;
      }

      System.arraycopy(data, offset, context.buffer, context.bufferUsed, needed);
      processBlocks(context.buffer, 16, 0, 1, context);
      offset += needed;
      length -= needed;
    }

    // Worked example: 37 bytes give num 32, so two blocks are processed now. remain is 5; those
    // bytes are copied to the start of buffer and recorded in bufferUsed.
    int remain = length % 16;
    int num = length - remain;
    if (num >= 16)
    {
      processBlocks(data, num, offset, 1, context);
      offset += num;
    }

    if (remain > 0)
      System.arraycopy(data, offset, context.buffer, 0, remain);

    context.bufferUsed = remain;
  }

  /// Compute the MAC Tag.
  private byte[] computeTag(Poly1305 context)
  {
    int[] local = new int[5];

    if (context.bufferUsed > 0)
    {
      // The final short block is marked by a 0x01 byte after the data and zero fill. It is
      // processed with highBit 0 because that byte already marks the end.
      context.buffer[context.bufferUsed++] = (byte)1;
      for (int i=context.bufferUsed; i<16; i++)
        context.buffer[i] = (byte)0;

      this.processBlocks(context.buffer, 16, 0, 0, context);
    }

    // g = h + 5, with carry
    long u = (context.accumulator[0] & 0xffffffffL) + (long)5;
    local[0] = (int)u;

    u = (context.accumulator[1] & 0xffffffffL) + (u >> 32);
    local[1] = (int)u;

    u = (context.accumulator[2] & 0xffffffffL) + (u >> 32);
    local[2] = (int)u;

    u = (context.accumulator[3] & 0xffffffffL) + (u >> 32);
    local[3] = (int)u;

    u = (context.accumulator[4] & 0xffffffffL) + (u >> 32);
    local[4] = (int)u;

    // Now if h >= p, select h-p; otherwise, select h.
    int z = 0 - (local[4] >> 2);
    // Example: if h = 2^130 - 2, which is p + 3, then g = 2^130 + 3. local[4] >> 2 is 1, z is all
    // ones, and the low 128 bits of g (the value 3) replace h. When h < p, g stays below 2^130, so
    // z is 0 and h is kept. Only words 0-3 are selected because the tag uses just the low 128
    // bits.
    local[0] &= z;
    local[1] &= z;
    local[2] &= z;
    local[3] &= z;
    z = ~z;
    context.accumulator[0] = (context.accumulator[0] & z) | local[0];
    context.accumulator[1] = (context.accumulator[1] & z) | local[1];
    context.accumulator[2] = (context.accumulator[2] & z) | local[2];
    context.accumulator[3] = (context.accumulator[3] & z) | local[3];

    // h = (h + pad) mod (2^128)
    u = (context.accumulator[0] & 0xffffffffL) + (context.sKey[0] & 0xffffffffL);
    context.accumulator[0] = (int)u;
    u = (context.accumulator[1] & 0xffffffffL) + (u >> 32) + (context.sKey[1] & 0xffffffffL);
    context.accumulator[1] = (int)u;
    u = (context.accumulator[2] & 0xffffffffL) + (u >> 32) + (context.sKey[2] & 0xffffffffL);
    context.accumulator[2] = (int)u;
    u = (context.accumulator[3] & 0xffffffffL) + (u >> 32) + (context.sKey[3] & 0xffffffffL);
    // The carry out of the top word is discarded, which is what keeps the sum modulo 2^128.
    context.accumulator[3] = (int)u;

    // Store the tag in little endian format.
    context.tag = toBytes(context.accumulator);
    // The tag is stored in context.tag here and returned; finish then assigns the same array to
    // tag again.
    return context.tag;
  }

  /// Internal function
  private byte[] toBytes(int[] dw)
  {
    byte[] output = new byte[16];

    int buffIndex = 0;
    // The loop body advances i three times and the for-update once more, so each pass writes the
    // four bytes of one word, least significant first. buffIndex walks words 0 to 3, and dw[4] is
    // never read.
    for (int i=0; i<output.length; i++)
    {
      output[i++] = (byte)(dw[buffIndex] & 0xff);
      output[i++] = (byte)((dw[buffIndex] >> 8) & 0xff);
      output[i++] = (byte)((dw[buffIndex] >> 16) & 0xff);
      output[i] = (byte)((dw[buffIndex] >> 24) & 0xff);

      buffIndex++;
    }

    return output;
  }

  /// Internal function used by setKey()
  private void loadWords(byte[] data, int offset, int count, int[] output)
  {
    // Reads count bytes from offset as little-endian words, four bytes per word. setKey uses
    // offsets 0 and 16, so the key needs at least 32 bytes or the array access fails. The masks
    // undo Java's sign extension of bytes: byte 0x80 shifted by 8 becomes 0x8000 rather than
    // 0xffff8000.
    int i = offset, end = count + offset, outDex = 0;
    int j0,j1,j2,j3;
    
    while (i < end)
    {
      j0 = data[i++] & 0xff;
      j1 = (data[i++] << 8) & 0xff00;
      j2 = (data[i++] << 16) & 0xff0000;
      j3 = (data[i++] << 24) & 0xff000000;

      output[outDex++] = (j0 | j1 | j2 | j3);
    }
  }

  /// Internal function used by setKey()
  private void clampR()
  {
  	// Clamp the `r`: r[3], r[7], r[11], r[15] have top four bits clear (i.e., are {0, 1, . . . , 15}).
    this.rKey[0] &= 0x0fffffff;
    // Beyond the top-nibble rule, the mask 0x0ffffffc also clears the two low bits of words 1-3.
    // This is what makes rKey[n] >>> 2 an exact division by 4 in processBlocks.
    this.rKey[1] &= 0x0ffffffc;
    this.rKey[2] &= 0x0ffffffc;
    this.rKey[3] &= 0x0ffffffc;
  }

  /// Internal function used by absorb() and computeTag()
  private void processBlocks(byte[] data, int num, int offset, int highBit, Poly1305 context)
  {
    // Because the low two bits are clear, r + (r >>> 2) is exactly 5r/4. A product of h word i and
    // r word j with i + j >= 4 has weight 2^128 times 2^(32(i+j-4)). Since 2^128 = 2^130/4 and
    // 2^130 ≡ 5 modulo 2^130-5, that product is folded down by multiplying by 5r/4 instead of r.
    int r1Fold = context.rKey[1] + (context.rKey[1] >>> 2);
    int r2Fold = context.rKey[2] + (context.rKey[2] >>> 2);
    int r3Fold = context.rKey[3] + (context.rKey[3] >>> 2);

    // Each pass consumes 16 bytes starting at offset. If num is not a multiple of 16, its tail is
    // left unread.
    while (num >= 0x10)
    {
      int inx = offset;
      int j0,j1,j2,j3;
      
      j0 = data[inx++] & 0xff;
      j1 = (data[inx++] << 8) & 0xff00;
      j2 = (data[inx++] << 16) & 0xff0000;
      j3 = (data[inx++] << 24) & 0xff000000;
      
      // Adds the block to h as four little-endian words, carrying through the long i. The carry
      // out of word 3, plus highBit, goes into word 4.
      long i = (context.accumulator[0] & 0xffffffffL) + ((j0 | j1 | j2 | j3) & 0xffffffffL);
      context.accumulator[0] = (int)i;

      j0 = data[inx++] & 0xff;
      j1 = (data[inx++] << 8) & 0xff00;
      j2 = (data[inx++] << 16) & 0xff0000;
      j3 = (data[inx++] << 24) & 0xff000000;
      
      i = (context.accumulator[1] & 0xffffffffL) + (i >>> 32) + ((j0 | j1 | j2 | j3) & 0xffffffffL);
      context.accumulator[1] = (int)i;

      j0 = data[inx++] & 0xff;
      j1 = (data[inx++] << 8) & 0xff00;
      j2 = (data[inx++] << 16) & 0xff0000;
      j3 = (data[inx++] << 24) & 0xff000000;
      
      i = (context.accumulator[2] & 0xffffffffL) + (i >>> 32) + ((j0 | j1 | j2 | j3) & 0xffffffffL);
      context.accumulator[2] = (int)i;

      j0 = data[inx++] & 0xff;
      j1 = (data[inx++] << 8) & 0xff00;
      j2 = (data[inx++] << 16) & 0xff0000;
      j3 = (data[inx++] << 24) & 0xff000000;
      
      i = (context.accumulator[3] & 0xffffffffL) + (i >>> 32) + ((j0 | j1 | j2 | j3) & 0xffffffffL);
      context.accumulator[3] = (int)i;
      
      // highBit adds the 2^128 bit that every full 16-byte block carries.
      context.accumulator[4] += (int)(i >>> 32) + highBit;
      offset = inx;

      // Multiplies h by r into four column sums, i, u, d2 and d3, for weights 2^0, 2^32, 2^64 and
      // 2^96. Word 4 is small, so its products with the folded r values go straight into these
      // columns. Its product with rKey[0] stays at weight 2^128 and is handled below.
      i = ((long)context.accumulator[0] & 0xffffffffL) * (long)context.rKey[0] +
          ((long)context.accumulator[1] & 0xffffffffL) * (long)r3Fold +
          ((long)context.accumulator[2] & 0xffffffffL) * (long)r2Fold +
          ((long)context.accumulator[3] & 0xffffffffL) * (long)r1Fold;
      long u = ((long)context.accumulator[0] & 0xffffffffL) * (long)(context.rKey[1]) +
          ((long)context.accumulator[1] & 0xffffffffL) * (long)(context.rKey[0]) +
          ((long)context.accumulator[2] & 0xffffffffL) * (long)(r3Fold) +
          ((long)context.accumulator[3] & 0xffffffffL) * (long)(r2Fold) +
          (long)(context.accumulator[4]) * (long)(r1Fold);
      long d2 = ((long)context.accumulator[0] & 0xffffffffL) * (long)(context.rKey[2]) +
          ((long)context.accumulator[1] & 0xffffffffL) * (long)(context.rKey[1]) +
          ((long)context.accumulator[2] & 0xffffffffL) * (long)(context.rKey[0]) +
          ((long)context.accumulator[3] & 0xffffffffL) * (long)(r3Fold) +
          (long)(context.accumulator[4]) * (long)(r2Fold);
      long d3 = ((long)context.accumulator[0] & 0xffffffffL) * (long)(context.rKey[3]) +
          ((long)context.accumulator[1] & 0xffffffffL) * (long)(context.rKey[2]) +
          ((long)context.accumulator[2] & 0xffffffffL) * (long)(context.rKey[1]) +
          ((long)context.accumulator[3] & 0xffffffffL) * (long)(context.rKey[0]) +
          (long)(context.accumulator[4]) * (long)(r3Fold);
      // Word 4 times rKey[0] keeps weight 2^128. The column carries are then chained upward, word
      // by word, into word 4.
      context.accumulator[4] *= context.rKey[0];
      context.accumulator[0] = (int)i;
      i = u + (i >>> 32);
      context.accumulator[1] = (int)i;
      i = d2 + (i >>> 32);
      context.accumulator[2] = (int)i;
      i = d3 + (i >>> 32);
      context.accumulator[3] = (int)i;
      context.accumulator[4] += (int)(i >>> 32);
      
      // Splits word 4 at bit 130. The bits above become carry = c + 4c, which is 5c, because 2^130
      // ≡ 5; word 4 keeps only its low two bits. Example: word 4 = 13 gives carry 3 + 12 = 15 and
      // leaves 1.
      int carry = (context.accumulator[4] >>> 2) + (context.accumulator[4] & ~3);
      context.accumulator[4] &= 3;
      context.accumulator[0] += carry;
      
      // Each of these four expressions puts 1 in bit 31 exactly when the preceding addition
      // wrapped, meaning the new word is unsigned-smaller than what was added. This ripples the
      // carry through words 1 to 4 without branching.
      carry = context.accumulator[0] ^ ((context.accumulator[0] ^ carry) | (context.accumulator[0] - carry ^ carry));
      carry = carry >>> 31;
      context.accumulator[1] += carry;

      carry = context.accumulator[1] ^ ((context.accumulator[1] ^ carry) | (context.accumulator[1] - carry ^ carry));
      carry = carry >>> 31;
      context.accumulator[2] += carry;

      carry = context.accumulator[2] ^ ((context.accumulator[2] ^ carry) | (context.accumulator[2] - carry ^ carry));
      carry = carry >>> 31;
      context.accumulator[3] += carry;

      carry = context.accumulator[3] ^ ((context.accumulator[3] ^ carry) | (context.accumulator[3] - carry ^ carry));
      carry = carry >>> 31;
      
      context.accumulator[4] += carry;
      num -= 0x10;
    }
  }
}

/*
 * Stores signed integers of up to 768 32-bit words as a fixed array, least significant word first,
 * plus a count of words in use and a sign flag. All operations are static methods that write into
 * a caller-supplied result object. add and subtract choose by sign between a magnitude add and a
 * magnitude subtract. multiply, the bit-by-bit mod and a binary extended Euclid build on those,
 * and modPow joins them with Montgomery multiplication for odd moduli. Several methods briefly
 * flip the sign flags of their inputs and then restore them. Some routines also clear spare words
 * or read words above size, so the whole array, not just the words in use, is part of a value.
 */
package CylaLor;

public class FixedBigInteger {
    /**
     * setZero and setRandom copy this object's words to clear other arrays, so its array has to
     * stay all zero.
     */
    public static final FixedBigInteger ZERO = new FixedBigInteger(0);
    public static final FixedBigInteger ONE = new FixedBigInteger(1);
    /**
     * Number of low words in use; trimmed results keep the top used word non-zero unless the value
     * fits in one word.
     */
    public int size;
    /**
     * Capacity is fixed at 768 words; words[0] is least significant and each word is read as
     * unsigned 32 bits.
     */
    public int[] words = new int[768];
    /**
     * True marks a non-negative value and false a negative one.
     */
    public boolean nonNegative;

    public FixedBigInteger() {
        // The no-argument form yields the value 1, not 0; modInverse depends on this for its first
        // coefficient.
        this(1);
    }

    public FixedBigInteger(int value) {
        // The int is stored as an unsigned word, so new FixedBigInteger(-1) holds the non-negative
        // value 4294967295.
        this.words[0] = value;
        this.size = 1;
        this.nonNegative = true;
    }

    public static void setRandom(FixedBigInteger target, int wordCount) throws BigIntegerException {
        // wordCount must stay below the capacity; 0 gives size 0, which isZero treats as zero.
        if (wordCount >= 768) {
            throw new BigIntegerException("Number too large");
        }
        final RandomSource source = RandomSourceProvider.getDefault();
        final byte[] buffer = new byte[4];
        for (int i = 0; i < wordCount; ++i) {
            RandomSourceProvider.nextBytes(source, buffer);
            // Each word is built from four fresh random bytes, so the top word may be zero and
            // size is not trimmed.
            target.words[i] = Base64Codec.bytesToInt(buffer);
        }
        target.size = wordCount;
        target.nonNegative = true;
        // Clears every word above the new size, so data left from an earlier value cannot show
        // through.
        System.arraycopy(FixedBigInteger.ZERO.words, 0, target.words, target.size, 768 - target.size);
    }

    public static void fromBytes(final byte[] bytes, final FixedBigInteger target) throws BigIntegerException {
        fromBytesRange(bytes, 0, bytes.length, target);
    }

    public static void fromBytesRange(final byte[] bytes, final int offset, final int length, final FixedBigInteger target) throws BigIntegerException {
        // (length + 3) >>> 2 is the word count rounded up; 5 bytes need 2 words.
        if (length + 3 >>> 2 > 768) {
            throw new BigIntegerException("Number too large");
        }
        // Whole 4-byte groups are taken from the end of the range first, because the input is
        // big-endian and words are stored low first.
        target.size = length >> 2;
        int remaining = length;
        // big-endian bytes, least significant word first
        for (int j = 0; j < target.size; ++j) {
            target.words[j] = ((bytes[offset + remaining - 4] & 0xFF) << 24 | (bytes[offset + remaining - 3] & 0xFF) << 16 | (bytes[offset + remaining - 2] & 0xFF) << 8 | (bytes[offset + remaining - 1] & 0xFF));
            remaining -= 4;
        }
        // The 1 to 3 leading bytes left over form a partial top word. For bytes 01 02 03 04 05,
        // words[0] becomes 0x02030405 and words[1] becomes 0x01.
        if (remaining > 0) {
            ++target.size;
            target.words[target.size - 1] = 0;
            int shift = 0;
            while (remaining > 0) {
                final int[] words = target.words;
                final int top = target.size - 1;
                // shift grows by 8 per byte while remaining walks toward the start, so the
                // earliest byte lands in the highest bits.
                words[top] |= (target.words[top] | ((bytes[offset + remaining - 1] & 0xFF) << shift));
                --remaining;
                shift += 8;
            }
        }
        // Leading zero bytes can leave zero top words; they are dropped down to one word.
        while (target.words[target.size - 1] == 0 && target.size > 1) {
            --target.size;
        }
    }

    public static int getBit(final FixedBigInteger value, final int bitNumber) {
        // bitNumber is 1-based: bit 1 is the lowest bit of words[0], and bit 33 is the lowest bit
        // of words[1].
        return value.words[bitNumber - 1 >> 5] >>> (bitNumber - 1 & 0x1F) & 0x1;
    }

    public static void setBit(final FixedBigInteger value, final int bitIndex, final boolean set) throws BigIntegerException {
        // bitIndex is 0-based, unlike getBit, and must fall inside the 768 words.
        if (value.size > 768 || bitIndex >>> 5 >= 768) {
            throw new BigIntegerException("Number too large");
        }
        if (set) {
            final int[] words = value.words;
            final int wordIndex = bitIndex >>> 5;
            words[wordIndex] |= (1 << (bitIndex & 0x1F));
        }
        else {
            final int[] words = value.words;
            final int wordIndex = bitIndex >>> 5;
            words[wordIndex] &= ~(1 << (bitIndex & 0x1F));
        }
        // Setting a bit above the top word raises size to cover it. Clearing a bit never lowers
        // size, even if the top word becomes zero.
        if (bitIndex >>> 5 >= value.size) {
            value.size = (bitIndex >>> 5) + 1;
        }
    }

    public static void increment(final FixedBigInteger value) throws BigIntegerException {
        add(value, FixedBigInteger.ONE, value);
    }

    /**
     * Doubles the magnitude in place. size must be below 768 so that words[size] can take the
     * carried-out bit.
     */
    public static void shiftLeftOne(final FixedBigInteger value) throws BigIntegerException {
        if (value.size >= 768) {
            throw new BigIntegerException("Number too large");
        }
        // Clearing words[size] first means the top loop step stores only the bit carried out of
        // the old top word.
        value.words[value.size] = 0;
        // The loop runs downward so that each word reads its lower neighbour's top bit before that
        // neighbour is itself shifted.
        for (int i = value.size; i >= 1; --i) {
            value.words[i] = (value.words[i] << 1 | value.words[i - 1] >>> 31);
        }
        value.words[0] = value.words[0] << 1;
        if (value.words[value.size] != 0) {
            ++value.size;
        }
    }

    public static void shiftLeft(final FixedBigInteger value, final int bits) throws BigIntegerException {
        if (bits == 0) {
            return;
        }
        // For example, bits 36 splits into one whole-word move and a 4-bit shift.
        final int wordShift = bits >>> 5;
        final int bitShift = bits & 0x1F;
        if (value.size + wordShift >= 768) {
            throw new BigIntegerException("Number too large");
        }
        if (bitShift == 0) {
            // Copying from the top down keeps source words intact until they are read when the
            // ranges overlap.
            for (int i = value.size - 1; i >= 0; --i) {
                value.words[i + wordShift] = value.words[i];
            }
            for (int j = wordShift - 1; j >= 0; --j) {
                value.words[j] = 0;
            }
            value.size += wordShift;
        }
        else {
            // The spill word takes the old top word's highest bitShift bits. For 0x80000000
            // shifted by 1, the spill is 1 and size becomes 2.
            value.words[value.size + wordShift] = value.words[value.size - 1] >>> 32 - bitShift;
            for (int k = value.size - 1; k >= 1; --k) {
                value.words[k + wordShift] = (value.words[k] << bitShift | value.words[k - 1] >>> 32 - bitShift);
            }
            value.words[wordShift] = value.words[0] << bitShift;
            for (int l = wordShift - 1; l >= 0; --l) {
                value.words[l] = 0;
            }
            // The spill holds fewer than 32 bits, so its sign bit is clear and > 0 means the same
            // as non-zero here.
            if (value.words[value.size + wordShift] > 0) {
                value.size = value.size + wordShift + 1;
            }
            else {
                value.size += wordShift;
            }
        }
    }

    public static void shiftLeftInto(final FixedBigInteger value, final int bits, final FixedBigInteger result) throws BigIntegerException {
        final int wordShift = bits >>> 5;
        // Builds result as value shifted left by bits, one bit at a time. value is read through a
        // copy, so it keeps its words.
        final int bitShift = bits % 32;
        if (wordShift + value.size + 1 > 768) {
            throw new BigIntegerException("Number too large");
        }
        final FixedBigInteger remaining = new FixedBigInteger();
        copyFrom(remaining, value);
        // Only the words the shifted value can reach are cleared; result is trimmed from that span
        // afterwards.
        for (int i = 0; i < wordShift + value.size + 1; ++i) {
            result.words[i] = 0;
        }
        int bitIndex = 0;
        // moves the value bit by bit into its shifted position
        while (!isZero(remaining)) {
            final int bit = remaining.words[0] & 0x1;
            // targetWord is one above the real index, hence the - 1 below. For bits 40 and
            // bitIndex 30: targetBit 38 wraps to 6, targetWord 3, so the bit is written to
            // words[2] bit 6, which is bit 70.
            int targetWord = (bitIndex >>> 5) + wordShift + 1;
            int targetBit = bitIndex % 32 + bitShift;
            if (targetBit >= 32) {
                targetBit -= 32;
                ++targetWord;
            }
            result.words[targetWord - 1] |= bit << targetBit;
            shiftRightOne(remaining);
            ++bitIndex;
        }
        result.size = value.size + wordShift + 1;
        trim(result);
    }

    public static void shiftRightOne(final FixedBigInteger value) throws BigIntegerException {
        if (value.size > 768) {
            throw new BigIntegerException("Number too large");
        }
        // Zeroing words[size] makes the top word take in a 0 rather than a leftover bit from
        // above.
        value.words[value.size] = 0;
        for (int i = 0; i < value.size; ++i) {
            value.words[i] = (value.words[i] >>> 1 | value.words[i + 1] << 31);
        }
        // A one-bit shift can empty only the top word, so a single check is enough to drop it.
        if (value.words[value.size - 1] == 0 && value.size > 1) {
            --value.size;
        }
    }

    public static void shiftRight(final FixedBigInteger value, final int bits) throws BigIntegerException {
        if (bits == 0) {
            return;
        }
        if (value.size > 768) {
            throw new BigIntegerException("Number too large");
        }
        final int wordShift = bits >>> 5;
        final int bitShift = bits & 0x1F;
        // A shift by every word or more yields 0.
        if (wordShift >= value.size) {
            value.size = 1;
            value.words[0] = 0;
            return;
        }
        if (bitShift == 0) {
            // In the word-aligned case the words simply move down; words above the new size keep
            // their old contents.
            for (int i = 0; i < value.size - wordShift; ++i) {
                value.words[i] = value.words[i + wordShift];
            }
            value.size -= wordShift;
        }
        else {
            for (int j = 0; j < value.size - wordShift - 1; ++j) {
                // Each new word joins the low bits of the next higher source word with the high
                // bits of its own source word. For bits 36, word j comes from words j+1 and j+2
                // shifted by 4.
                value.words[j] = (value.words[j + wordShift + 1] << 32 - bitShift | value.words[j + wordShift] >>> bitShift);
            }
            value.words[value.size - wordShift - 1] = value.words[value.size - 1] >>> bitShift;
            // A top word shifted to 0 is dropped, keeping at least one word.
            if (value.words[value.size - wordShift - 1] == 0 && value.size - wordShift > 1) {
                value.size = value.size - wordShift - 1;
            }
            else {
                value.size -= wordShift;
            }
        }
    }

    /**
     * Adds addend, read as unsigned, to value's magnitude. The sign is not read and result's sign
     * is not set.
     */
    public static void addInt(final FixedBigInteger value, final int addend, final FixedBigInteger result) throws BigIntegerException {
        if (value.size > 768) {
            throw new BigIntegerException("Number too large");
        }
        result.size = value.size;
        // A zero-length value leaves result with size 0 and its words untouched.
        if (value.size == 0) {
            return;
        }
        // the lowest word overflows when it exceeds 2^32 - 1 - addend
        if ((value.words[0] & 0xFFFFFFFFL) > 4294967295L - (addend & 0xFFFFFFFFL)) {
            // A carry out of word 0 turns each following all-ones word into 0, and the first word
            // that is not all ones gains 1. With words 0xFFFFFFFF, 0xFFFFFFFF and addend 1, the
            // result is 0, 0, 1 with size 3.
            result.words[0] = value.words[0] + addend;
            int index;
            for (index = 1; index < value.size && value.words[index] == -1; ++index) {
                result.words[index] = 0;
            }
            if (index < value.size) {
                result.words[index] = value.words[index] + 1;
                ++index;
                for (; index < value.size; ++index) {
                    result.words[index] = value.words[index];
                }
            }
            else {
                if (result.size >= 768) {
                    throw new BigIntegerException("Number too large");
                }
                result.words[index] = 1;
                ++result.size;
            }
        }
        else {
            result.words[0] = value.words[0] + addend;
            for (int i = 1; i < value.size; ++i) {
                result.words[i] = value.words[i];
            }
        }
    }

    public static void add(final FixedBigInteger x, final FixedBigInteger y, final FixedBigInteger result) throws BigIntegerException {
        if (x.size > 768 || y.size > 768) {
            throw new BigIntegerException("Number too large");
        }
        // x + (-y) is computed as x - |y| by clearing y's sign for the call. The sign is restored
        // only when y is not result, since subtract has already written the correct sign into
        // result.
        if (x.nonNegative && !y.nonNegative) {
            y.nonNegative = true;
            subtract(x, y, result);
            if (y != result) {
                y.nonNegative = false;
            }
        }
        else if (!x.nonNegative && y.nonNegative) {
            x.nonNegative = true;
            subtract(y, x, result);
            if (x != result) {
                x.nonNegative = false;
            }
        }
        else {
            // For like signs, addMagnitude needs the operand with more words first.
            final FixedBigInteger sum = result;
            if (x.size < y.size) {
                addMagnitude(y, x, sum);
            }
            else {
                addMagnitude(x, y, sum);
            }
        }
    }

    private static void addMagnitude(final FixedBigInteger longer, final FixedBigInteger shorter, final FixedBigInteger result) {
        result.nonNegative = true;
        final int[] longerWords = longer.words;
        final int[] shorterWords = shorter.words;
        final int[] resultWords = result.words;
        final int longerSize = longer.size;
        final int shorterSize = shorter.size;
        long sum = 0L;
        int i = 0;
        while (i < shorterSize) {
            // Each step adds two unsigned words and the previous carry, which is the high half of
            // the 64-bit sum; the total stays below 2^33.
            sum = ((longerWords[i] & 0xFFFFFFFFL) + (shorterWords[i] & 0xFFFFFFFFL) + (sum >>> 32));
            resultWords[i] = (int)sum;
            ++i;
        }
        boolean carry = sum >>> 32 != 0L;
        while (i < longerSize && carry) {
            // Adding the carry to an all-ones word wraps it to 0, so the carry keeps moving up.
            // Otherwise it stops there.
            carry = (resultWords[i] = longerWords[i] + 1) == 0;
            ++i;
        }
        while (i < longerSize) {
            resultWords[i] = longerWords[i];
            ++i;
        }
        if (carry) {
            // A carry out of the longer operand's top word adds a new word holding 1.
            result.words[longerSize] = 1;
            result.size = longerSize + 1;
        }
        else {
            result.size = longerSize;
        }
        if (!longer.nonNegative && !shorter.nonNegative) {
            result.nonNegative = false;
        }
    }

    public static void subtract(final FixedBigInteger x, final FixedBigInteger y, final FixedBigInteger result) throws BigIntegerException {
        // (-|x|) - y becomes -(|x| + y). x's sign is set back afterwards and the result is forced
        // negative.
        if (!x.nonNegative && y.nonNegative) {
            x.nonNegative = true;
            add(x, y, result);
            x.nonNegative = false;
            result.nonNegative = false;
            return;
        }
        // x - (-|y|) becomes x + |y|.
        if (x.nonNegative && !y.nonNegative) {
            y.nonNegative = true;
            add(x, y, result);
            y.nonNegative = false;
            result.nonNegative = true;
            return;
        }
        // (-|x|) - (-|y|) equals |y| - |x|. Each sign is restored unless that object is result,
        // which already holds the answer's sign.
        if (!x.nonNegative && !y.nonNegative) {
            x.nonNegative = true;
            y.nonNegative = true;
            subtract(y, x, result);
            if (y != result) {
                y.nonNegative = false;
            }
            if (x != result) {
                x.nonNegative = false;
            }
            return;
        }
        // When both values are non-negative, the smaller magnitude is taken from the larger. If y
        // is larger, the difference is made negative.
        if (isGreater(y, x)) {
            subtractMagnitude(y, x, result);
            result.nonNegative = false;
        }
        else {
            subtractMagnitude(x, y, result);
        }
        if (!x.nonNegative && !y.nonNegative) {
            result.nonNegative = !result.nonNegative;
        }
    }

    /**
     * larger must have a magnitude at least as large as smaller. Equal magnitudes give zero at
     * once, and result's sign is left as it was.
     */
    private static void subtractMagnitude(final FixedBigInteger larger, final FixedBigInteger smaller, final FixedBigInteger result) {
        if (isEqual(larger, smaller)) {
            setZero(result);
            return;
        }
        final int largerSize = larger.size;
        final int smallerSize = smaller.size;
        final int[] resultWords = result.words;
        final int[] largerWords = larger.words;
        final int[] smallerWords = smaller.words;
        long difference = 0L;
        int i = 0;
        while (i < smallerSize) {
            // The arithmetic shift difference >> 32 is -1 after a borrow and 0 otherwise. For 0 -
            // 1 the long is -1, so the word stored is 0xFFFFFFFF and a borrow is passed on.
            difference = ((largerWords[i] & 0xFFFFFFFFL) - (smallerWords[i] & 0xFFFFFFFFL) + (difference >> 32));
            resultWords[i] = (int)difference;
            ++i;
        }
        boolean borrow = difference >> 32 != 0L;
        while (i < largerSize && borrow) {
            // Subtracting the borrow from a zero word gives -1 (all ones), so the borrow carries
            // on upward.
            borrow = ((resultWords[i] = largerWords[i] - 1) == -1);
            ++i;
        }
        while (i < largerSize) {
            resultWords[i] = largerWords[i];
            ++i;
        }
        // The result starts with larger's width and is trimmed, since high words may cancel out.
        result.size = largerSize;
        while (result.words[result.size - 1] == 0 && result.size > 1) {
            --result.size;
        }
        result.nonNegative = true;
    }

    public static void multiply(final FixedBigInteger x, final FixedBigInteger y, final FixedBigInteger result) throws BigIntegerException {
        if (x.size > 768 || y.size > 768) {
            throw new BigIntegerException("Number too large");
        }
        // Zero is handled first; result's sign is left unchanged in that case.
        if (isZero(x) || isZero(y)) {
            setZero(result);
            return;
        }
        long carry = 0L;
        final int xSize = x.size;
        final int ySize = y.size;
        final int[] xWords = x.words;
        final int[] yWords = y.words;
        // result must be a different object from x and y: its words are written while the inputs
        // are still being read.
        final int[] resultWords = result.words;
        int index = 0;
        for (int j = 0; j < ySize; ++j) {
            // Row 0 multiplies every y word by x's lowest word and fills words 0 through ySize.
            // Each step stays within 64 bits, because (2^32-1)^2 + 2(2^32-1) = 2^64-1.
            final long product = (yWords[j] & 0xFFFFFFFFL) * (xWords[0] & 0xFFFFFFFFL) + carry;
            resultWords[index++] = (int)product;
            carry = product >>> 32;
        }
        resultWords[index++] = (int)carry;
        for (int k = 1; k < xSize; ++k) {
            long rowCarry = 0L;
            int position = k;
            for (int l = 0; l < ySize; ++l) {
                // Row k adds x[k]·y into the partial sum, starting at word k, and carries the high
                // half of each step forward.
                final long product = (yWords[l] & 0xFFFFFFFFL) * (xWords[k] & 0xFFFFFFFFL) + (resultWords[position] & 0xFFFFFFFFL) + rowCarry;
                resultWords[position++] = (int)product;
                rowCarry = product >>> 32;
            }
            // Earlier rows reached only word ySize + k - 1, so this word is written for the first
            // time here.
            resultWords[ySize + k] = (int)rowCarry;
        }
        result.size = xSize + ySize;
        // The result is negative exactly when the signs differ.
        if (x.nonNegative ^ y.nonNegative) {
            result.nonNegative = false;
        }
        else {
            result.nonNegative = true;
        }
        trim(result);
    }

    public static void trim(final FixedBigInteger value) throws BigIntegerException {
        if (value.size > 768) {
            throw new BigIntegerException("Number too large");
        }
        int top;
        // Stops at word 0, so a zero value keeps size 1.
        for (top = value.size - 1; top > 0 && value.words[top] == 0; --top) {}
        value.size = top + 1;
    }

    /**
     * Swaps the objects held in two one-element arrays. This lets a caller switch scratch and
     * value buffers without copying 768 words.
     */
    public static void swap(final FixedBigInteger[] first, final FixedBigInteger[] second) {
        final FixedBigInteger held = first[0];
        first[0] = second[0];
        second[0] = held;
    }

    public static boolean isZero(final FixedBigInteger value) {
        // Size 0 counts as zero. The sign is ignored, so a negative zero is also zero.
        if (value.size < 1 || (value.size == 1 && value.words[0] == 0)) {
            return true;
        }
        for (int i = 0; i < value.size; ++i) {
            if (value.words[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean testBit(final FixedBigInteger value, final int bitIndex) {
        // bitIndex is 0-based, unlike getBit; negative indices give false.
        if (bitIndex < 0) {
            return false;
        }
        return (value.words[bitIndex >>> 5] & 1 << (bitIndex & 0x1F)) != 0x0;
    }

    /**
     * Compares magnitudes only, ignoring signs. Trimmed sizes are assumed, because more words
     * alone counts as larger.
     */
    public static boolean isGreater(final FixedBigInteger x, final FixedBigInteger y) {
        final int xSize = x.size;
        final int ySize = y.size;
        if (xSize == ySize) {
            int index;
            // Scans down from the top word to the first difference. Fully equal values end at word
            // 0, which is not greater than itself, so the result is false.
            for (index = xSize - 1; index > 0 && x.words[index] == y.words[index]; --index) {}
            return unsignedGreater(x.words[index], y.words[index]);
        }
        return xSize > ySize;
    }

    public static boolean isEqual(final FixedBigInteger x, final FixedBigInteger y) {
        if (x.size != y.size) {
            return false;
        }
        // Differing signs make the values unequal unless both are zero, so +0 equals -0.
        if (x.nonNegative ^ y.nonNegative && (!isZero(x) || !isZero(y))) {
            return false;
        }
        for (int i = 0; i < x.size; ++i) {
            if (x.words[i] != y.words[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEven(final FixedBigInteger value) {
        // Reads only the lowest bit, so the sign does not affect the answer.
        return (value.words[0] & 0x1) == 0x0;
    }

    public static void setZero(final FixedBigInteger value) {
        // All 768 words are cleared, not just the used ones. The sign flag is left as it was.
        System.arraycopy(FixedBigInteger.ZERO.words, 0, value.words, 0, 768);
        value.size = 1;
    }

    public static void copyFrom(final FixedBigInteger target, final FixedBigInteger source) {
        // Copies the whole array, so target also takes source's words above size.
        System.arraycopy(source.words, 0, target.words, 0, 768);
        target.size = source.size;
        target.nonNegative = source.nonNegative;
    }

    /**
     * Returns the count of significant bits. For a one-word 5 this is 3.
     */
    public static int bitLength(final FixedBigInteger value) {
        int top;
        // The search for the top word stops at word 0, so zero has length 0.
        for (top = value.size - 1; top > 0 && value.words[top] == 0; --top) {}
        int word = value.words[top];
        int bits = top << 5;
        // Uses an unsigned test so that a top word with its high bit set counts all 32 bits. Word
        // index 1 holding 0x80000000 gives 32 + 32 = 64.
        while (unsignedGreater(word, 0)) {
            word >>>= 1;
            ++bits;
        }
        return bits;
    }

    // leaves dividend mod divisor in result
    public static void mod(final FixedBigInteger dividend, final FixedBigInteger divisor, final FixedBigInteger result) throws BigIntegerException {
        if (dividend.size > 768 || divisor.size > 768 || divisor.size > 768) {
            throw new BigIntegerException("Number too large");
        }
        if (isZero(divisor)) {
            throw new BigIntegerException("Division by zero");
        }
        // Binary long division. Before each step result is below divisor, so doubling and adding
        // one bit keeps it below twice the divisor, and one subtraction is enough. For 13 mod 5
        // with bits 1101, result runs 1, 3, 6→1, 3.
        final FixedBigInteger difference = new FixedBigInteger();
        setZero(result);
        for (int i = bitLength(dividend); i >= 1; --i) {
            shiftLeftOne(result);
            result.words[0] |= getBit(dividend, i);
            if (isGreater(result, divisor)) {
                // The difference goes through a temporary and is then copied back into result.
                subtract(result, divisor, difference);
                copyFrom(result, difference);
            }
            else if (isEqual(result, divisor)) {
                setZero(result);
            }
        }
    }

    public static void modPow(final FixedBigInteger base, final FixedBigInteger exponent, final FixedBigInteger modulus, final FixedBigInteger result) throws BigIntegerException {
        if (base.size > 768 || exponent.size > 768 || modulus.size > 768) {
            throw new BigIntegerException("Number too large");
        }
        if (isZero(modulus)) {
            throw new BigIntegerException("Division by zero");
        }
        // Montgomery reduction needs an odd modulus, so an even modulus returns at once without
        // writing result.
        if (isEven(modulus)) {
            return;
        }
        final FixedBigInteger[] accumulator = new FixedBigInteger[1];
        final FixedBigInteger[] product = new FixedBigInteger[1];
        final FixedBigInteger radix = new FixedBigInteger();
        accumulator[0] = new FixedBigInteger();
        product[0] = new FixedBigInteger();
        final FixedBigInteger baseMont = new FixedBigInteger();
        // radix = 2^32
        radix.size = 2;
        radix.words[0] = 0;
        radix.words[1] = 1;
        accumulator[0].words[0] = modulus.words[0];
        // modInverse is run on the modulus's lowest word against 2^32, and the coefficient lands
        // in product[0].
        modInverse(accumulator[0], radix, baseMont, product[0]);
        // Montgomery factor derived from the inverse of the lowest modulus word
        final int montFactor = -1 - product[0].words[0] + 1;
        final int modWords = modulus.size;
        // radix becomes 2^(32·modWords): a 1 in word modWords and zeros below. For modulus 7,
        // radix is 2^32 and 2^32 mod 7 = 4.
        radix.size = modWords + 1;
        radix.words[radix.size - 1] = 1;
        for (int i = 0; i < modWords; ++i) {
            radix.words[i] = 0;
        }
        // montgomeryMultiply reads modWords words of each operand whatever its size, so base's
        // words up to that width are cleared. This writes into base's array.
        for (int j = base.size; j < modWords; ++j) {
            base.words[j] = 0;
        }
        // (R mod m)·base mod m gives base·R mod m, the Montgomery form of base.
        mod(radix, modulus, accumulator[0]);
        multiply(accumulator[0], base, product[0]);
        mod(product[0], modulus, baseMont);
        // baseMont is padded with zero words to exactly modWords words, the layout
        // montgomeryMultiply reads.
        for (int k = baseMont.size; k < modWords; ++k) {
            baseMont.words[k] = 0;
        }
        baseMont.size = modWords;
        // The top exponent bit is covered by starting from baseMont. A zero exponent keeps R mod m,
        // the Montgomery form of 1. Bits are 1-based here, matching getBit.
        if (!isZero(exponent)) {
            copyFrom(accumulator[0], baseMont);
        }
        // Left-to-right square and multiply. The square goes into product. For a 1 bit it is
        // multiplied by baseMont into accumulator; for a 0 bit the two buffers are swapped so
        // accumulator holds the square. Two buffers are needed because montgomeryMultiply clears
        // its result before reading its inputs.
        for (int bit = bitLength(exponent) - 1; bit >= 1; --bit) {
            montgomeryMultiply(accumulator[0], accumulator[0], modulus, montFactor, modWords, product[0]);
            if (getBit(exponent, bit) == 1) {
                montgomeryMultiply(product[0], baseMont, modulus, montFactor, modWords, accumulator[0]);
            }
            else {
                swap(accumulator, product);
            }
        }
        // Multiplying by a padded plain 1 divides by R once, which takes the value out of
        // Montgomery form.
        product[0].size = 1;
        product[0].words[0] = 1;
        for (int m = 1; m < modWords; ++m) {
            product[0].words[m] = 0;
        }
        montgomeryMultiply(accumulator[0], product[0], modulus, montFactor, modWords, result);
        trim(result);
    }

    // binary extended Euclid: gcd receives the gcd, coefficient the factor reduced to a non-negative value
    public static void modInverse(final FixedBigInteger value, final FixedBigInteger modulus, final FixedBigInteger gcd, final FixedBigInteger coefficient) throws BigIntegerException {
        // The loop works on magnitudes. coefficient is the factor of value, reduced to a
        // non-negative value.
        if (modulus.size > 768 || value.size > 768) {
            throw new BigIntegerException("Number too large");
        }
        if (isZero(modulus) || isZero(value)) {
            throw new BigIntegerException("Division by zero");
        }
        final FixedBigInteger x = new FixedBigInteger();
        final FixedBigInteger y = new FixedBigInteger();
        final FixedBigInteger u = new FixedBigInteger();
        final FixedBigInteger v = new FixedBigInteger();
        FixedBigInteger gcdHolder = new FixedBigInteger();
        FixedBigInteger coeffDHolder = new FixedBigInteger();
        final FixedBigInteger[] scratch = new FixedBigInteger[1];
        final FixedBigInteger[] coeffA = new FixedBigInteger[1];
        final FixedBigInteger[] coeffB = new FixedBigInteger[1];
        final FixedBigInteger[] coeffC = new FixedBigInteger[1];
        final FixedBigInteger[] coeffD = new FixedBigInteger[1];
        final FixedBigInteger[] gcdFactor = new FixedBigInteger[1];
        scratch[0] = new FixedBigInteger();
        coeffA[0] = new FixedBigInteger();
        coeffB[0] = new FixedBigInteger();
        coeffC[0] = new FixedBigInteger();
        coeffD[0] = coeffDHolder;
        copyFrom(x, modulus);
        copyFrom(y, value);
        gcdFactor[0] = gcdHolder;
        gcdFactor[0].size = 1;
        gcdFactor[0].words[0] = 1;
        // Common factors of 2 are removed from both numbers and collected in gcdFactor, which
        // doubles once per pair removed.
        while (isEven(x) && isEven(y)) {
            shiftRightOne(x);
            shiftRightOne(y);
            shiftLeftOne(gcdFactor[0]);
        }
        copyFrom(u, x);
        copyFrom(v, y);
        // coeffA still holds 1 from the no-argument constructor. This gives u = 1·x + 0·y and v =
        // 0·x + 1·y, and each step below keeps u = A·x + B·y and v = C·x + D·y.
        setZero(coeffB[0]);
        setZero(coeffC[0]);
        coeffD[0].size = 1;
        coeffD[0].words[0] = 1;
        while (true) {
            if (isEven(u)) {
                shiftRightOne(u);
                // u is halved. If A and B are both even they are halved too. Otherwise adding y to
                // A and subtracting x from B keeps A·x + B·y the same while making both halvable.
                if (isEven(coeffA[0]) && isEven(coeffB[0])) {
                    shiftRightOne(coeffA[0]);
                    shiftRightOne(coeffB[0]);
                    continue;
                }
                add(coeffA[0], y, scratch[0]);
                swap(coeffA, scratch);
                shiftRightOne(coeffA[0]);
                subtract(coeffB[0], x, scratch[0]);
                swap(coeffB, scratch);
                shiftRightOne(coeffB[0]);
                continue;
            }
            // The same halving rule is applied to v with the pair C, D.
            while (isEven(v)) {
                shiftRightOne(v);
                if (isEven(coeffC[0]) && isEven(coeffD[0])) {
                    shiftRightOne(coeffC[0]);
                    shiftRightOne(coeffD[0]);
                    continue;
                }
                add(coeffC[0], y, scratch[0]);
                swap(coeffC, scratch);
                shiftRightOne(coeffC[0]);
                subtract(coeffD[0], x, scratch[0]);
                swap(coeffD, scratch);
                shiftRightOne(coeffD[0]);
            }
            // Both u and v are odd here. The larger minus the smaller is even, so the next pass
            // halves again, and the coefficient rows are subtracted in step.
            if (!isGreater(u, v) && !isEqual(u, v)) {
                subtract(v, u, v);
                subtract(coeffC[0], coeffA[0], scratch[0]);
                swap(coeffC, scratch);
                subtract(coeffD[0], coeffB[0], scratch[0]);
                swap(coeffD, scratch);
            }
            else {
                subtract(u, v, u);
                subtract(coeffA[0], coeffC[0], scratch[0]);
                swap(coeffA, scratch);
                subtract(coeffB[0], coeffD[0], scratch[0]);
                swap(coeffB, scratch);
            }
            // Once u reaches zero, v holds the odd part of the gcd, and gcdFactor·v restores the
            // removed powers of 2.
            if (isZero(u)) {
                multiply(gcdFactor[0], v, scratch[0]);
                swap(gcdFactor, scratch);
                // After the swaps, gcdHolder and coeffDHolder follow whichever objects now hold
                // the final values, so the copies below read the right ones.
                if (gcdFactor[0] != gcdHolder) {
                    gcdHolder = gcdFactor[0];
                }
                // D may have gone negative; modulus is added until it is not.
                while (!coeffD[0].nonNegative) {
                    add(coeffD[0], modulus, scratch[0]);
                    swap(scratch, coeffD);
                }
                if (coeffDHolder != coeffD[0]) {
                    coeffDHolder = coeffD[0];
                }
                copyFrom(gcd, gcdHolder);
                copyFrom(coefficient, coeffDHolder);
                return;
            }
        }
    }

    // Montgomery product of x and y over wordCount words of the modulus
    public static void montgomeryMultiply(final FixedBigInteger x, final FixedBigInteger y, final FixedBigInteger modulus, final int factor, final int wordCount, final FixedBigInteger result) throws BigIntegerException {
        if (x.size > 768 || y.size > 768 || modulus.size > 768 || wordCount >= 768) {
            throw new BigIntegerException("Number too large");
        }
        if (isZero(modulus)) {
            throw new BigIntegerException("Division by zero");
        }
        // Clears the wordCount + 1 accumulator words before x and y are read, so result must be a
        // different object from x and y.
        for (int i = 0; i < wordCount + 1; ++i) {
            result.words[i] = 0;
        }
        final int yLow = y.words[0];
        for (int j = 0; j < wordCount; ++j) {
            final int xWord = x.words[j];
            // With factor equal to -m^-1 mod 2^32, this choice makes t0 + x_j·y0 + reduction·m0
            // zero in its low 32 bits. Wrapping int arithmetic gives exactly that low word.
            final int reduction = (result.words[0] + xWord * yLow) * factor;
            final int extraHigh = 0;
            final int extraLow = 0;
            final long xyProduct = (xWord & 0xFFFFFFFFL) * (y.words[0] & 0xFFFFFFFFL);
            final long reductionProduct = (reduction & 0xFFFFFFFFL) * (modulus.words[0] & 0xFFFFFFFFL);
            // The low word of the first column is zero by construction and is dropped. Only its
            // carry and the two high halves continue, which shifts the whole sum down by one word.
            final long first = ((xyProduct & 0xFFFFFFFFL) + (reductionProduct & 0xFFFFFFFFL) + (result.words[0] & 0xFFFFFFFFL) + (extraLow & 0xFFFFFFFFL) >>> 32)
                    + (xyProduct >>> 32) + (reductionProduct >>> 32) + (extraHigh & 0xFFFFFFFFL);
            // The carry can exceed 32 bits, so it is kept as a low and a high int.
            int carryLow = (int)first;
            int carryHigh = (int)(first >>> 32);
            for (int k = 1; k < wordCount; ++k) {
                final long wordProduct = (xWord & 0xFFFFFFFFL) * (y.words[k] & 0xFFFFFFFFL);
                final long modulusProduct = (reduction & 0xFFFFFFFFL) * (modulus.words[k] & 0xFFFFFFFFL);
                final long sum = (wordProduct & 0xFFFFFFFFL) + (modulusProduct & 0xFFFFFFFFL) + (result.words[k] & 0xFFFFFFFFL) + (carryLow & 0xFFFFFFFFL);
                // Column k is written to word k-1, which performs the one-word division by 2^32
                // for each outer step.
                result.words[k - 1] = (int)sum;
                final long carry = (sum >>> 32) + (wordProduct >>> 32) + (modulusProduct >>> 32) + (carryHigh & 0xFFFFFFFFL);
                carryLow = (int)carry;
                carryHigh = (int)(carry >>> 32);
            }
            final long top = (result.words[wordCount] & 0xFFFFFFFFL) + (carryLow & 0xFFFFFFFFL);
            result.words[wordCount - 1] = (int)top;
            result.words[wordCount] = (int)((top >>> 32) + (carryHigh & 0xFFFFFFFFL));
        }
        result.size = wordCount + 1;
        trim(result);
        // One subtraction brings a result at or above the modulus back into range.
        if (!isGreater(modulus, result)) {
            subtract(result, modulus, result);
        }
        // Keeps the padded wordCount-word layout that later Montgomery calls read, even when the
        // top words are zero.
        result.size = wordCount;
    }

    public static boolean unsignedGreater(final int x, final int y) {
        // XOR with each sign bit flips the signed comparison when exactly one operand is negative.
        // For x = -1 (0xFFFFFFFF) and y = 1 this gives false ^ true ^ false = true.
        return x > y ^ x < 0 ^ y < 0;
    }

    public static boolean unsignedLess(final int x, final int y) {
        // The same sign-flip rule applies. For x = 1 and y = -1 this gives false ^ false ^ true =
        // true, since 1 is below 0xFFFFFFFF.
        return x < y ^ x < 0 ^ y < 0;
    }
}

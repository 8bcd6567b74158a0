/*
 * Static helpers for swapping byte order, checking an array range against its bounds, comparing
 * byte ranges and rethrowing any Throwable without declaring it.
 */
package app.bytes;

import java.nio.charset.Charset;

// @formatter:off
final class ByteUtils {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Swaps all four bytes, so 0x11223344 becomes 0x44332211. The unsigned shift keeps the top
     * byte from spreading its sign bit.
     */
    public static int reverseBytes(int i) {
        return ((i & 0xff000000) >>> 24) |
                ((i & 0x00ff0000) >>> 8) |
                ((i & 0x0000ff00) << 8) |
                ((i & 0x000000ff) << 24);
    }

    public static short reverseBytes(short s) {
        // Masking with 0xffff first stops a negative short from sign-extending, so 0x80FF comes
        // back as 0xFF80.
        int i = s & 0xffff;
        return (short) (((i & 0x00ff) << 8) | ((i & 0xff00) >>> 8));
    }

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // OR-ing offset and count gives a negative value if either is negative. Comparing
        // arrayLength - offset with count avoids the overflow that offset + count could hit.
        // Example: length 10, offset 8, count 3 throws, since 2 < 3.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException(
                    String.format("size=%s offset=%s byteCount=%s", arrayLength, offset, count));
        }
    }

    public static boolean rangeEquals(byte[] a, int aOffset,
                                      byte[] b, int bOffset, int length) {
        for (int i = 0; i < length; i++) {
            if (a[i + aOffset] != b[i + bOffset]) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * T is inferred as an unchecked type, so a checked exception escapes without a throws clause;
     * this method never returns normally.
     */
    public static void rethrowUnchecked(Throwable thrown) {
        sneakyThrow(thrown);
    }
}

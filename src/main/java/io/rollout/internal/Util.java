/*
 * Static helpers for byte work: range checks, byte-order reversal for short, int and long,
 * rethrowing any Throwable without declaring it, and comparing slices of two byte arrays. Each
 * method stands alone and holds no state.
 */
package io.rollout.internal;

import java.nio.charset.Charset;

public final class Util {
  public static final Charset UTF8 = Charset.forName("UTF-8");

  public static void checkOffsetAndCount(long size, long offset, long byteCount) {
    // OR-ing the two values is negative if either one is, and subtracting from size avoids the
    // overflow that offset + byteCount could hit. For example, size=10, offset=4, byteCount=7
    // gives 10-4=6 < 7, so it throws.
    if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
      throw new ArrayIndexOutOfBoundsException(
          String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
    }
  }

  public static short reverseBytes(short s) {
    // Masking with 0xffff stops the sign from spreading into the upper bits. For example, 0x1234
    // becomes 0x3412.
    int i = s & 0xffff;
    return (short) ((i & 0xff00) >>> 8 | (i & 0x00ff) << 8);
  }

  public static int reverseBytes(int i) {
    // The unsigned >>> keeps the top byte from spreading its sign bit when it moves down to the
    // low end.
    return (i & 0xff000000) >>> 24
        | (i & 0x00ff0000) >>> 8
        | (i & 0x0000ff00) << 8
        | (i & 0x000000ff) << 24;
  }

  public static long reverseBytes(long v) {
    return (v & 0xff00000000000000L) >>> 56
        |  (v & 0x00ff000000000000L) >>> 40
        |  (v & 0x0000ff0000000000L) >>> 24
        |  (v & 0x000000ff00000000L) >>> 8
        |  (v & 0x00000000ff000000L) << 8
        |  (v & 0x0000000000ff0000L) << 24
        |  (v & 0x000000000000ff00L) << 40
        |  (v & 0x00000000000000ffL) << 56;
  }

  public static void sneakyRethrow(Throwable t) {
    class SneakyThrower<T extends Throwable> {
      @SuppressWarnings("unchecked")
      private void throwIt(Throwable t) throws T {
        // Generics are erased at runtime, so this cast checks nothing. T is RuntimeException, so
        // callers need no throws clause, even for checked exceptions.
        throw (T) t;
      }
    }
    new SneakyThrower<RuntimeException>().throwIt(t);
  }

  public static boolean arrayRangeEquals(
          byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
    // No bounds are checked up front, and an index past either array throws
    // ArrayIndexOutOfBoundsException. A byteCount of zero or less returns true.
    for (int i = 0; i < byteCount; i++) {
      if (a[i + aOffset] != b[i + bOffset]) return false;
    }
    return true;
  }
}

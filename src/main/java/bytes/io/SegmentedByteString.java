package bytes.io;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import okio.Buffer;
import okio.ByteString;

/**
 * A byte string whose bytes stay in the segments of the buffer it was taken from.
 * Those segments are marked as shared.
 * okio keeps ByteString's constructor, its Segment class, Buffer's segment list and its Util to
 * its own package, so this class stands beside ByteString rather than extending it (copying out
 * to one with toByteString()), and reaches the segments through the Segment helper below.
 */
public final class SegmentedByteString implements Serializable {
  public final transient byte[][] segments;
  public final transient int[] directories;
  private transient int hash;

  public SegmentedByteString(Buffer buffer, int byteCount) {
    // The bytes are held in the segments.

    Util.checkOffsetAndCount(buffer.size(), 0, byteCount);

    int offset = 0;
    int segmentCount = 0;

    // Get the number of segments.
    for (Object s = Segment.head(buffer); offset < byteCount; s = Segment.next(s)) {
      if (Segment.limit(s) == Segment.pos(s)) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += Segment.limit(s) - Segment.pos(s);
      segmentCount++;
    }

    this.segments = new byte[segmentCount][];
    this.directories = new int[segmentCount * 2];

    offset = 0;
    segmentCount = 0;
    for (Object s = Segment.head(buffer); offset < byteCount; s = Segment.next(s)) {
      segments[segmentCount] = Segment.data(s);
      offset += Segment.limit(s) - Segment.pos(s);
      // The last segment may extend past byteCount.
      directories[segmentCount] = offset > byteCount ? byteCount : offset;
      directories[segments.length + segmentCount] = Segment.pos(s);
      Segment.share(s);
      segmentCount++;
    }
  }

  /** Returns a copy as a non-segmented byte string. */
  public final ByteString toByteString() {
    return ByteString.of(internalArray());
  }

  public String base64() {
    return toByteString().base64();
  }

  public String hex() {
    return toByteString().hex();
  }

  public ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  public ByteString md5() {
    return toByteString().md5();
  }

  public ByteString sha1() {
    return toByteString().sha1();
  }

  public ByteString sha256() {
    return toByteString().sha256();
  }

  public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  public byte getByte(int pos) {
    Util.checkOffsetAndCount(directories[segments.length - 1], pos, 1);
    int segment = segment(pos);
    int segmentOffset = segment == 0 ? 0 : directories[segment - 1];
    int[] directories = this.directories;
    byte[][] segments = this.segments;
    return segments[segment][pos - segmentOffset + directories[segments.length + segment]];
  }

  public int size() {
    return directories[segments.length - 1];
  }

  /** Returns the segment that contains {@code pos}. */
  public final int segment(int pos) {
    int i = Arrays.binarySearch(directories, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  public byte[] toByteArray() {
    return internalArray();
  }

  public String utf8() {
    return toByteString().utf8();
  }

  public void write(Buffer buffer) {
    int s = 0;
    for (int i = 0, segmentCount = segments.length; i < segmentCount; i++) {
      int pos = directories[segmentCount + i];
      int limit = directories[i];
      Object segment = Segment.create(segments[i], pos, pos + limit - s,
          true /* shared */, false /* owner*/);
      if (Segment.head(buffer) == null) {
        Segment.linkToItself(segment);
        Segment.setHead(buffer, segment);
      } else {
        Segment.push(Segment.prev(Segment.head(buffer)), segment);
      }
      s = limit;
    }
    Segment.addToSize(buffer, s);
  }

  public boolean rangeEquals(
      int offset, ByteString other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount) {
      return false;
    }

    // Go segment-by-segment, comparing a minimum of either (a) our remaining bytes, or (b) their
    // remaining bytes.
    for (int s = segment(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directories[s - 1];
      int sharedByteCount = Math.min(
          byteCount, directories[s] - segmentOffset + segmentOffset - offset);
      int[] directories = this.directories;
      byte[][] segments = this.segments;
      int sharedOffset = offset - segmentOffset + directories[segments.length + s];
      if (!other.rangeEquals(otherOffset, segments[s], sharedOffset, sharedByteCount)) {
        return false;
      }
      offset += sharedByteCount;
      otherOffset += sharedByteCount;
      byteCount -= sharedByteCount;
    }

    return true;
  }

  public boolean rangeEquals(
      int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount
        || otherOffset < 0 || otherOffset > other.length - byteCount) {
      return false;
    }

    // Go segment-by-segment, comparing a minimum of either (a) our remaining bytes, or (b) their
    // remaining bytes.
    for (int s = segment(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directories[s - 1];
      int sharedByteCount = Math.min(
          byteCount, directories[s] - segmentOffset + segmentOffset - offset);
      int[] directories = this.directories;
      byte[][] segments = this.segments;
      int sharedOffset = offset - segmentOffset + directories[segments.length + s];
      if (!Util.arrayRangeEquals(segments[s], sharedOffset, other, otherOffset, sharedByteCount)) {
        return false;
      }
      offset += sharedByteCount;
      otherOffset += sharedByteCount;
      byteCount -= sharedByteCount;
    }

    return true;
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    if (o instanceof SegmentedByteString) {
      o = ((SegmentedByteString) o).toByteString();
    }
    if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      return that.size() == size() && rangeEquals(0, that, 0, size());
    }

    return false;
  }

  @Override public int hashCode() {
    int result = hash;
    if (result != 0) return result;

    result = 1;
    int segmentOffset = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      byte[] data = segments[s];
      int segmentPos = directories[segmentCount + s];
      int nextSegmentOffset = directories[s];
      int end = nextSegmentOffset - segmentOffset + segmentPos;
      for (int i = segmentPos; i < end; i++) {
        result = 31 * result + data[i];
      }
      segmentOffset = nextSegmentOffset;
    }
    hash = result;
    return result;
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  public byte[] internalArray() {
    byte[] result = new byte[directories[segments.length - 1]];
    for (int i=0, j=0, segmentCount=segments.length; i<segmentCount; i++) {
      int offset = directories[segmentCount + i];
      int limit = directories[i];
      System.arraycopy(segments[i], offset, result, j, limit - j);
      j = limit;
    }
    return result;
  }

  private Object writeReplace() {
    // Serialize as a ByteString, not a SegmentedByteString.
    return toByteString();
  }

  /** okio's Util.checkOffsetAndCount and Util.arrayRangeEquals (okio keeps its Util to itself). */
  static final class Util {
    static void checkOffsetAndCount(long size, long offset, long byteCount) {
      if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
        throw new ArrayIndexOutOfBoundsException(
            String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
      }
    }

    static boolean arrayRangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
      for (int i = 0; i < byteCount; i++) {
        if (a[i + aOffset] != b[i + bOffset]) return false;
      }
      return true;
    }
  }

  /** okio's Segment fields, constructor and push, and Buffer.head / Buffer.size, by reflection. */
  static final class Segment {
    static final Class<?> type = type("okio.Segment");
    static final Constructor<?> constructor =
        constructor(byte[].class, int.class, int.class, boolean.class, boolean.class);
    static final Method push = method("push", type);
    static final Field data = field(type, "data");
    static final Field pos = field(type, "pos");
    static final Field limit = field(type, "limit");
    static final Field shared = field(type, "shared");
    static final Field next = field(type, "next");
    static final Field prev = field(type, "prev");
    static final Field head = field(Buffer.class, "head");
    static final Field size = field(Buffer.class, "size");

    static Object head(Buffer buffer) { return get(head, buffer); }
    static void setHead(Buffer buffer, Object segment) { set(head, buffer, segment); }
    static void addToSize(Buffer buffer, long byteCount) {
      set(size, buffer, (Long) get(size, buffer) + byteCount);
    }
    static Object next(Object segment) { return get(next, segment); }
    static Object prev(Object segment) { return get(prev, segment); }
    static byte[] data(Object segment) { return (byte[]) get(data, segment); }
    static int pos(Object segment) { return (Integer) get(pos, segment); }
    static int limit(Object segment) { return (Integer) get(limit, segment); }
    static void share(Object segment) { set(shared, segment, true); }
    static void linkToItself(Object segment) {
      set(next, segment, segment);
      set(prev, segment, segment);
    }

    static Object create(byte[] data, int pos, int limit, boolean shared, boolean owner) {
      try {
        return constructor.newInstance(data, pos, limit, shared, owner);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }

    static Object push(Object segment, Object pushed) {
      try {
        return push.invoke(segment, pushed);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }

    static Object get(Field field, Object owner) {
      try {
        return field.get(owner);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }

    static void set(Field field, Object owner, Object value) {
      try {
        field.set(owner, value);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }

    static Class<?> type(String name) {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }

    static Constructor<?> constructor(Class<?>... parameterTypes) {
      try {
        Constructor<?> c = type.getDeclaredConstructor(parameterTypes);
        c.setAccessible(true);
        return c;
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException(e);
      }
    }

    static Method method(String name, Class<?>... parameterTypes) {
      try {
        Method m = type.getDeclaredMethod(name, parameterTypes);
        m.setAccessible(true);
        return m;
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException(e);
      }
    }

    static Field field(Class<?> owner, String name) {
      try {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}

/*
 * Represents a byte string as a view over the data arrays of a buffer's segments, so creating one
 * copies no bytes. The constructor walks the buffer's segment list twice, once to count segments
 * and once to fill segments and directories. Each position lookup then maps a logical offset to a
 * segment by binary search over directories. Text, digest, hex and substring operations first
 * flatten the bytes into a plain ByteString, while byte access, equality, hashCode and writing to
 * a buffer read the segments in place.
 */
package okio;

import java.util.Arrays;

/**
 * A byte string whose bytes stay in the segments of the buffer it was taken from.
 * Those segments are marked as shared.
 */
public final class SegmentedByteString extends ByteString {
  /**
   * Data arrays of the covered segments, in buffer order; each array is referenced rather than
   * copied and may hold bytes outside the covered range.
   */
  public final transient byte[][] segments;
  /**
   * Two halves of segments.length entries each: entry i is the exclusive end offset of segment i
   * within this byte string, and entry segments.length + i is where that segment's bytes start
   * inside segments[i]. For readable lengths 3 and 5 starting at 10 and 0, with byteCount 6, it
   * holds [3, 6, 10, 0].
   */
  public final transient int[] directories;

  public SegmentedByteString(Buffer buffer, int byteCount) {
    super(null); // The bytes are held in the segments instead.

    // Rejects a byteCount larger than the buffer's size before any segment is walked.
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    int offset = 0;
    int segmentCount = 0;

    // Get the number of segments.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      // Each segment must hold at least one byte; an empty one would repeat an end offset in
      // directories and break the binary search in segment().
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos"); // Empty segment.
      }
      offset += s.limit - s.pos;
      segmentCount++;
    }

    this.segments = new byte[segmentCount][];
    this.directories = new int[segmentCount * 2];

    offset = 0;
    segmentCount = 0;
    // The second pass fills both halves of directories and stops at the segment that reaches
    // byteCount, so later segments of the buffer are left out.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      offset += s.limit - s.pos;
      // The last segment may extend past byteCount.
      directories[segmentCount] = offset > byteCount ? byteCount : offset;
      directories[segments.length + segmentCount] = s.pos;
      // Marked shared because this object now keeps a reference to the segment's data array.
      s.shared = true;
      segmentCount++;
    }
  }

  /** Returns a copy as a non-segmented byte string. */
  public final ByteString toByteString() {
    return new ByteString(internalArray());
  }

  /**
   * These operations each copy every byte into a flat ByteString through toByteString first, so
   * each call costs a full copy.
   */
  @Override public String base64() {
    return toByteString().base64();
  }

  @Override public String hex() {
    return toByteString().hex();
  }

  @Override public ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  @Override public ByteString md5() {
    return toByteString().md5();
  }

  @Override public ByteString sha1() {
    return toByteString().sha1();
  }

  @Override public ByteString sha256() {
    return toByteString().sha256();
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public byte getByte(int pos) {
    // Checks pos against size, the last end offset. With directories [3, 6, 10, 0], getByte(4)
    // picks segment 1, subtracts its start offset 3 and adds its data position 0, reading
    // segments[1][1].
    Util.checkOffsetAndCount(directories[segments.length - 1], pos, 1);
    int segment = segment(pos);
    int segmentOffset = segment == 0 ? 0 : directories[segment - 1];
    int[] directories = this.directories;
    byte[][] segments = this.segments;
    return segments[segment][pos - segmentOffset + directories[segments.length + segment]];
  }

  @Override public int size() {
    return directories[segments.length - 1];
  }

  /** Returns the segment that contains {@code pos}. */
  public final int segment(int pos) {
    // Searches the end offsets for pos + 1: an exact hit means pos is the last byte of that
    // segment, otherwise the insertion point is the first segment ending after pos. With ends [3,
    // 6], pos 2 finds index 0 and pos 3 gets insertion point 1.
    int i = Arrays.binarySearch(directories, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  @Override public byte[] toByteArray() {
    return internalArray();
  }

  @Override public String utf8() {
    return toByteString().utf8();
  }

  @Override public void write(Buffer buffer) {
    // s holds the previous segment's end offset, so each new Segment spans pos to pos + (end - s).
    // With ends [3, 6] and starts [10, 0] it appends ranges 10 to 13 and 0 to 3 and adds 6 to the
    // buffer size.
    int s = 0;
    for (int i = 0, segmentCount = segments.length; i < segmentCount; i++) {
      int pos = directories[segmentCount + i];
      int limit = directories[i];
      Segment segment = new Segment(segments[i], pos, pos + limit - s,
          true /* shared */, false /* owner*/);
      // An empty buffer gets a one-element circular list; otherwise the segment is pushed after
      // the tail, head.prev.
      if (buffer.head == null) {
        segment.prev = segment.next = segment;
        buffer.head = segment;
      } else {
        buffer.head.prev.push(segment);
      }
      s = limit;
    }
    buffer.size += s;
  }

  @Override public boolean rangeEquals(
      int offset, ByteString other, int otherOffset, int byteCount) {
    // Rejects ranges outside this byte string; bounds of other are left to other.rangeEquals.
    if (offset < 0 || offset > size() - byteCount) {
      return false;
    }

    // Go segment-by-segment, comparing a minimum of either (a) our remaining bytes, or (b) their
    // remaining bytes.
    for (int s = segment(offset); byteCount > 0; s++) {
      int segmentOffset = s == 0 ? 0 : directories[s - 1];
      // Compares at most the bytes left in segment s from offset, which works out to
      // directories[s] - offset. For ends [3, 6], offset 2 and byteCount 3, it compares 1 byte in
      // segment 0, then 2 in segment 1.
      int sharedByteCount = Math.min(
          byteCount, directories[s] - segmentOffset + segmentOffset - offset);
      int[] directories = this.directories;
      byte[][] segments = this.segments;
      // Turns the logical offset into an index in segments[s] by removing the segment's start
      // offset and adding its data position.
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

  @Override public boolean rangeEquals(
      int offset, byte[] other, int otherOffset, int byteCount) {
    // Unlike the ByteString overload, this one checks the array's bounds itself before reading.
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

    if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      // Sizes are compared first so rangeEquals over size() bytes cannot run past the other
      // string.
      return that.size() == size() && rangeEquals(0, that, 0, size());
    }

    return false;
  }

  @Override public int hashCode() {
    // The hash is cached in the inherited hashCode field, where 0 means not yet computed; a string
    // whose hash is 0 is recomputed on every call.
    int result = hashCode;
    if (result != 0) return result;

    result = 1;
    int segmentOffset = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      byte[] data = segments[s];
      int segmentPos = directories[segmentCount + s];
      int nextSegmentOffset = directories[s];
      // end is the segment's byte count plus its data position, the exclusive index in data; bytes
      // are folded in order as result = 31 * result + byte, starting from 1.
      int end = nextSegmentOffset - segmentOffset + segmentPos;
      for (int i = segmentPos; i < end; i++) {
        result = 31 * result + data[i];
      }
      segmentOffset = nextSegmentOffset;
    }
    hashCode = result;
    return result;
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  @Override public byte[] internalArray() {
    // Allocates size() bytes and copies each segment's range in order; j is the previous end
    // offset, so limit - j is that segment's byte count.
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
}

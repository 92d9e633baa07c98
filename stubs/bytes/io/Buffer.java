// Small working replacement of okio's Buffer in bytes.io's own package: the head of its circular
// list of segments and its byte count, which SegmentedByteString reads and writes.
package bytes.io;

public final class Buffer {
  Segment head;
  long size;
}

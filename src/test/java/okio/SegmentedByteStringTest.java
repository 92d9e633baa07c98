/*
 * Checks that a SegmentedByteString built over a buffer's segments acts as a plain ByteString of
 * the same bytes: equality both ways, hash, text, single bytes, substrings, range checks and
 * writing back out.
 */
package okio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SegmentedByteStringTest {

    static ByteString bytes(String s) {
        // The bytes are UTF-8, and every input here is ASCII, so byte offsets equal string
        // indices.
        return new ByteString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void bytesAcrossSegmentsEqualTheirPlainByteString() {
        Buffer buffer = new Buffer();
        bytes("Hello, ").write(buffer);
        // A clone shares its segments, so the next write starts a segment of its own.
        buffer = buffer.clone();
        // 16 bytes are taken below: all 7 of "Hello, " in the first segment and 9 of "segmented
        // world" in the second.
        bytes("segmented world").write(buffer);

        // The last segment reaches past the count taken.
        SegmentedByteString segmented = new SegmentedByteString(buffer, 16);
        assertEquals(2, segmented.segments.length);
        assertEquals(bytes("Hello, segmented"), segmented);
        assertEquals(segmented, bytes("Hello, segmented"));
        assertEquals(bytes("Hello, segmented").hashCode(), segmented.hashCode());
        assertEquals("Hello, segmented", segmented.utf8());
        // Index 7 is the first byte of the second segment, so getByte has to cross the boundary.
        assertEquals('s', segmented.getByte(7));
        // substring(5, 10) spans the boundary: ", " comes from the first segment and "seg" from
        // the second.
        assertEquals(bytes(", seg"), segmented.substring(5, 10));
        // Five bytes from offset 5 here and from offset 2 there are ", seg" on both sides.
        assertTrue(segmented.rangeEquals(5, bytes("xx, segxx"), 2, 5));
        assertFalse(segmented.rangeEquals(5, bytes(", sex"), 0, 5));
        assertFalse(segmented.equals(bytes("Hello, segmentex")));

        Buffer copy = new Buffer();
        segmented.write(copy);
        // Writing copies only the 16 bytes taken, not the rest of the last segment.
        assertEquals(16, copy.size);
        assertEquals(segmented, new SegmentedByteString(copy, 16));
    }
}

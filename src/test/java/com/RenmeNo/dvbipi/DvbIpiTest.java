/*
 * Plays a DVBSTP carousel from a local head end and checks how DvbIpi assembles the sections of
 * the requested payload and segment pairs into files. The checks cover section order, segment
 * version and sections that were not asked for. The map passed in names the wanted files by
 * assembleName keys with null values and comes back filled; the same objects are kept for getFile.
 */
package com.RenmeNo.dvbipi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.RenmeNo.MovistarFile;
import com.RenmeNo.PeldeZo;

import headend.HeadEnd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DvbIpiTest {

    /** A DVBSTP section; the provider ID, the private header words and the CRC when asked for. */
    private static byte[] section(int payloadId, int version, int number, int last, boolean providerId,
                                  int privateWords, boolean crc, String data) {
        // Bytes are the CRC flag, three fixed bytes, the payload ID, and 7 as a two-byte value
        // matching the second argument the test gives assembleName. Then come the version and the
        // section and last-section numbers, 12 bits each, in three bytes: number 1 with last 1
        // gives 0x00, 0x10, 0x01.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(crc ? 1 : 0);
        out.writeBytes(new byte[] {0, 0, 32});
        out.write(payloadId);
        out.writeBytes(new byte[] {0, 7});
        out.write(version);
        out.writeBytes(new byte[] {(byte) (number >> 4), (byte) (number << 4 | last >> 8), (byte) last});
        // 0x10 flags the 4-byte provider ID, and the low bits count the 4-byte private words after
        // it; the expected text shows these and the trailing CRC are left out of the file.
        out.write((providerId ? 0x10 : 0) | privateWords);
        if (providerId) {
            out.writeBytes(new byte[] {'P', 'R', 'O', 'V'});
        }
        out.writeBytes(new byte[privateWords * 4]);
        out.writeBytes(data.getBytes(StandardCharsets.US_ASCII));
        if (crc) {
            out.writeBytes(new byte[] {'C', 'R', 'C', '!'});
        }
        return out.toByteArray();
    }

    @Test
    public void sectionsAssembleTheRequestedSegments() throws Exception {
        int port = HeadEnd.freePort();
        try (HeadEnd headEnd = new HeadEnd()) {
            // Payload 2's section 1 is sent before its section 0, so the join tests ordering.
            // Payload 5's version 1 section is superseded by the two version 2 sections.
            headEnd.carousel(port, Arrays.asList(
                    section(2, 1, 1, 1, true, 2, true, "-second"),
                    section(9, 1, 0, 0, false, 0, false, "not asked for"),
                    section(2, 1, 0, 1, false, 0, false, "first"),
                    section(5, 1, 0, 1, false, 0, false, "old"),
                    section(5, 2, 0, 1, true, 0, false, "new"),
                    section(5, 2, 1, 1, false, 1, true, "er")));
            DvbIpi dvbIpi = new DvbIpi();
            HashMap<Integer, MovistarFile> files = new HashMap<>();
            files.put(DvbIpi.assembleName(2, 7), null);
            files.put(DvbIpi.assembleName(5, 7), null);

            // Both requested files are filled, so the count is 2; payload 9 was not requested and
            // is not kept, as getFile shows below.
            assertEquals(2, dvbIpi.updateFilesBySegmentId("127.0.0.1", port, files));

            MovistarFile first = files.get(DvbIpi.assembleName(2, 7));
            assertEquals("first-second", first.string);
            assertEquals("a new segment version starts the file anew", "newer", files.get(DvbIpi.assembleName(5, 7)).string);
            assertSame(first, dvbIpi.getFile(DvbIpi.assembleName(2, 7)));
            assertNull(dvbIpi.getFile(DvbIpi.assembleName(9, 7)));

            HashMap<Integer, MovistarFile> binary = new HashMap<>();
            binary.put(DvbIpi.assembleName(2, 7), null);
            // The extra argument 1 reads the same carousel as binary and fills the one requested
            // file with no string.
            assertEquals(1, dvbIpi.updateFilesBySegmentId("127.0.0.1", port, binary, 1));
            assertNull("DVBBINSTP files are binary", binary.get(DvbIpi.assembleName(2, 7)).string);
        }
        // A port of -1 makes the call return DATA_ERROR instead of a count.
        assertEquals(PeldeZo.DATA_ERROR, new DvbIpi().updateFilesBySegmentId("127.0.0.1", -1, new HashMap<>()));
    }
}

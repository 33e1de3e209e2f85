/*
 * Checks that fragments are copied past their header, counted once, and joined in index order only
 * when the last one arrives, with text only for file type 0.
 */
package com.RenmeNo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class MovistarFileTest {

    private static byte[] packet(String header, String data) {
        return (header + data).getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void fragmentsJoinInIndexOrderOnceEachHasCome() {
        MovistarFile text = new MovistarFile("info", 3, 0, 0);
        // Index 2 comes first; the return value is the number of fragments still missing.
        assertEquals(2, text.addFragment(packet("HDR", "ccc"), 0, 3, 3, 2));
        assertEquals("a fragment already held is not counted again", 2, text.addFragment(packet("HDR", "ccc"), 0, 3, 3, 2));
        // Offset 1 skips the leading x, then the 3-byte header goes, leaving aa.
        assertEquals(1, text.addFragment(packet("xHDR", "aa"), 1, 3, 2, 0));
        assertEquals(0, text.bufferLength);
        assertNull("no text before the file is complete", text.string);
        // dataLength 1 copies only b, so the trailer is left out of the joined aabccc.
        assertEquals(0, text.addFragment(packet("HDR", "b-trailer"), 0, 3, 1, 1));

        assertEquals(3, text.completedFragments);
        assertEquals(6, text.bufferLength);
        assertEquals("aabccc", text.string);
        assertEquals("aabccc", new String(text.getBytes(), StandardCharsets.US_ASCII));
        assertEquals('a', text.getByteArrayInputStream().read());

        MovistarFile binary = new MovistarFile("file", 1, 1, 0);
        // A header length of 1 drops the 9, leaving {0, 1}.
        assertEquals(0, binary.addFragment(new byte[] {9, 0, 1}, 0, 1, 2, 0));
        assertArrayEquals(new byte[] {0, 1}, binary.getBytes());
        assertNull("binary files have no text", binary.string);
    }
}

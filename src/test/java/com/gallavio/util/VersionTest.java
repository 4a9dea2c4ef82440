/*
 * Checks that Version compares dotted parts as numbers, so 13.0.10 is above 13.0.9, and that
 * missing trailing parts count as zero.
 */
package com.gallavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void comparesPartsAsNumbers() {
        assertTrue(new Version("13.0.10").compareTo(new Version("13.0.9")) > 0);
        assertTrue(new Version("12.9.9").compareTo(new Version("13.0.0")) < 0);
        assertEquals(0, new Version("13").compareTo(new Version("13.0.0")));
    }
}

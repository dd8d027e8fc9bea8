/*
 * Checks isNewer for numeric part comparison, extra trailing parts and equal versions.
 */
package com.dornelio.carebuddy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilTest {

    @Test
    public void comparesDottedPartsAsNumbersWithMissingPartsAsZero() {
        assertTrue(VersionUtil.isNewer("1.17.10", "1.17.9"));
        assertTrue(VersionUtil.isNewer("1.18", "1.17.1"));
        assertTrue(VersionUtil.isNewer("1.17.1.1", "1.17.1"));
        assertFalse(VersionUtil.isNewer("1.17.1", "1.17.1"));
        assertFalse(VersionUtil.isNewer("1.17.1.0", "1.17.1"));
        // The second parts decide this case: 9 is less than 17, so 1.9.9 is older even though it
        // sorts later as text.
        assertFalse(VersionUtil.isNewer("1.9.9", "1.17.1"));
    }
}

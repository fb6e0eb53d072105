package com.garralin.adf.gis.basic;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The licence library is not to be had here; its stand-in refuses every module.
 */
class LicCheckerTest {

    @Test
    void checkThrowsWithoutLicence() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> LicChecker.check(LicChecker.modeIdGIS));
        assertEquals("License check 64100 failed", e.getMessage());
        // a failed check is not cached: it is asked again
        assertThrows(RuntimeException.class, () -> LicChecker.check(LicChecker.modeIdGIS));
    }
}

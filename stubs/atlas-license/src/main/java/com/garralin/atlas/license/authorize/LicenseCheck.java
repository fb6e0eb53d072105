package com.garralin.atlas.license.authorize;

/**
 * Stand-in for the licence library's LicenseCheck, which can't be had here. It holds no key and
 * asks no licence server: every module is refused.
 */
public final class LicenseCheck {
    private LicenseCheck() {
    }

    /** Whether the licence covers the module {@code modNo}: never. */
    public static boolean isValid(int modNo) {
        return false;
    }
}

package com.parse;

/** Test helper: Parse is static, Robolectric makes a new Application per test. */
public final class ParseTestReset {
    public static void reset() {
        if (Parse.isInitialized()) Parse.destroy();
    }
}

/*
 * Stand-in for the hybrid-app host's synchronous result (the host is not served by any registry).
 */
package com.uzmap.pkg.uzcore.uzmodule;

public class ModuleResult {
    private final boolean mValue;

    public ModuleResult(boolean value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}

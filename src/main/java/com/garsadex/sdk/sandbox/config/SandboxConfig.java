package com.garsadex.sdk.sandbox.config;

/**
 * Base of the sandbox configurations: whether the configuration is enabled.
 */
public class SandboxConfig {
    /**
     * False until setEnabled is called. toString reports the runtime subclass's simple name.
     */
    private boolean mEnabled;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{enabled=" + mEnabled + "}";
    }
}

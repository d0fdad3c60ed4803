package app.allerio;

import java.util.Objects;

public final class ConfigurationSourceRef {
    public final LibraryPrepassRunner runner;
    /**
     * The runner must not be null.
     */
    public ConfigurationSourceRef(LibraryPrepassRunner runner) {
        this.runner = Objects.requireNonNull(runner);
    }
}

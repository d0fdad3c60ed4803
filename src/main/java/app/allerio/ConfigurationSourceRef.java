package app.allerio;

import java.util.Objects;

public final class ConfigurationSourceRef {
    public final LibraryPrepassRunner source;
    /**
     * The source must not be null.
     */
    public ConfigurationSourceRef(LibraryPrepassRunner source) {
        this.source = Objects.requireNonNull(source);
    }
}

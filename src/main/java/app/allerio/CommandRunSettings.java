/*
 * Holds the settings for running one external command. The argument array is cloned on the way in
 * and on the way out, so the stored arguments never change after construction.
 */
package app.allerio;

import java.nio.file.Path;

public final class CommandRunSettings {
    public final Path workingDirectory;
    public final String executablePath;
    public final boolean enabled;
    public final boolean quiet;
    private boolean dryRun;
    private final String[] arguments;

    public CommandRunSettings(
            Path workingDirectory,
            String executablePath,
            boolean enabled,
            boolean quiet,
            boolean dryRun,
            String[] arguments
    ) {
        this.workingDirectory = workingDirectory;
        this.executablePath = executablePath;
        this.enabled = enabled;
        this.quiet = quiet;
        this.dryRun = dryRun;
        // A null array throws NullPointerException here. The clone is shallow, which is enough for
        // immutable strings.
        this.arguments = arguments.clone();
    }

    public final boolean isDryRun() {return dryRun;}

    public final String[] getArguments() {return arguments.clone();}
}

/*
 * Returns the token at the index and rejects a missing or whitespace-only one with an
 * IllegalArgumentException naming the option.
 */
package app.allerio;

public final class ArgumentValidator {
    public static String requireValue(String[] args, int index, String option) {
        if (index >= args.length || args[index].isBlank()) {
            throw new IllegalArgumentException(option + " requires a value");
        }
        return args[index];
    }
}

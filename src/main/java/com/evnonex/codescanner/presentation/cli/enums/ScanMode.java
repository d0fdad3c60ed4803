/*
 * Lists the modes a command-line scan run can be in.
 */
package com.evnonex.codescanner.presentation.cli.enums;

public enum ScanMode {
    PROJECT,
    RESULTS,
    HELP,
    UNCONFIGURED
}

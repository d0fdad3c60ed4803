/*
 * Holds one required report reader in a public final field and rejects null at construction.
 */
package app.allerio;

import java.util.Objects;

public final class ReportHolder {

    public final AlleRioReportReader report;

    public ReportHolder(AlleRioReportReader report) {
        this.report = Objects.requireNonNull(report);
    }
}

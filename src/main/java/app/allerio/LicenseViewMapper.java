/*
 * Builds license display values from build settings and validation outcomes. toLicenseView covers
 * the failed-validation case with placeholders, describeTrialDuration chooses where the trial
 * length comes from, and orDash and formatRatio format single values.
 */
package app.allerio;

import com.evnonex.codescanner.domain.model.licensing.LicenseErrorCode;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidationException;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidationResult;

import java.util.Objects;

public final class LicenseViewMapper {
    public final BuildInfo settings;

    public LicenseViewMapper(BuildInfo settings) {
        // A null settings object fails at construction instead of later, during mapping.
        this.settings = Objects.requireNonNull(settings);
    }

    public final LicenseView toLicenseView(LicenseValidationException exception) {
        // Only LICENSE_REQUIRED reads as "Not activated"; any other error code appears in the
        // status as "Unavailable [<code>]".
        String status = exception.errorCode() == LicenseErrorCode.LICENSE_REQUIRED
                ? "Not activated"
                : "Unavailable [" + exception.errorCode() + "]";
        return new LicenseView(
                settings.productName,
                settings.productVersion,
                settings.buildVersion,
                orDash(settings.betaStart),
                orDash(settings.betaEnd),
                status,
                "—",
                "—",
                "—",
                "—",
                "—",
                settings.trialDurationDays + " days after activation",
                "-",
                "-");
    }

    public final String describeTrialDuration(LicenseValidationResult result) {
        // An enforced result supplies its own trial length; otherwise the build setting is used.
        // For example, 30 days gives "30 days after activation".
        int days = result.enforced()
                ? result.trialDurationDays()
                : settings.trialDurationDays;
        return days + " days after activation";
    }

    public static String orDash(Object value) {
        // Null, empty or whitespace-only text, after toString, becomes an em dash.
        return value == null || value.toString().isBlank() ? "—" : value.toString();
    }

    public static String formatRatio(int used, int limit) {
        // A zero or negative limit shows "-" instead of a ratio; otherwise 3 and 10, for example,
        // give "3 / 10".
        if (limit <= 0) {
            return "-";
        }
        return used + " / " + limit;
    }
}

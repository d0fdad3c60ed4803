/*
 * Turns signed license date strings into UTC instants, accepting either a full ISO-8601 instant or
 * a plain ISO date. A plain date is widened to the first or the last nanosecond of its UTC day,
 * depending on which bound is asked for, and any other text becomes a LICENSE_INVALID_FORMAT
 * failure.
 */
package com.evnonex.codescanner.domain.model.licensing;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

/** UTC instant or calendar-date parser for signed trial claims. */
public final class LicenseTime {

    private LicenseTime() { }

    public static Instant parseStart(String value) {
        return parse(value, false);
    }

    public static Instant parseEnd(String value) {
        return parse(value, true);
    }

    private static Instant parse(String value, boolean endOfDay) {
        try {
            // A value with a time part is used exactly as written, with no widening to the day.
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            // not an instant; fall back to a calendar date
        }
        try {
            LocalDate date = LocalDate.parse(value);
            if (endOfDay) {
                // The end bound is one nanosecond before the next UTC midnight, so isAfter checks
                // treat the whole named day as inclusive.
                return date.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).minusNanos(1);
            }
            return date.atStartOfDay().toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException error) {
            throw new LicenseValidationException(
                    LicenseErrorCode.LICENSE_INVALID_FORMAT,
                    "License date is not ISO-8601: " + value,
                    error
            );
        }
    }
}

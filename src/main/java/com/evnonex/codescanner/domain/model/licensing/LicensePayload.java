package com.evnonex.codescanner.domain.model.licensing;

import java.beans.ConstructorProperties;
import java.util.List;

/**
 * Signed trial terms for one licensed customer.
 *
 * @param licenseVersion payload schema version
 * @param licenseId stable license identifier
 * @param product intended product; currently {@code POSTQ_CODE_SCANNER}
 * @param type license tier; currently {@code TRIAL}
 * @param licensedTo licensee name
 * @param customerId customer identifier, empty when absent
 * @param notBefore inclusive trial-window start instant or date
 * @param notAfter inclusive trial-window end instant or date
 * @param trialDurationDays trial duration in days; 0 means 15
 * @param maxRepositories maximum distinct repositories
 * @param maxFilesPerRepository maximum eligible source files per repository
 * @param features signed feature entitlements, currently {@code ALL}
 */
public record LicensePayload(
        int licenseVersion,
        String licenseId,
        String product,
        String type,
        String licensedTo,
        String customerId,
        String notBefore,
        String notAfter,
        int trialDurationDays,
        int maxRepositories,
        int maxFilesPerRepository,
        List<String> features
) {
    /**
     * Parameter names bind deserialized fields by name and must match the component order.
     */
    @ConstructorProperties({"licenseVersion", "licenseId", "product", "type", "licensedTo", "customerId",
            "notBefore", "notAfter", "trialDurationDays", "maxRepositories", "maxFilesPerRepository", "features"})
    public LicensePayload {
        // Required text is trimmed. Null or blank throws IllegalArgumentException, not
        // LicenseValidationException.
        licenseId = requireText(licenseId, "licenseId");
        product = requireText(product, "product");
        type = requireText(type, "type");
        licensedTo = requireText(licensedTo, "licensedTo");
        // An absent customer id becomes "", so getCustomerId never returns null.
        customerId = customerId == null ? "" : customerId.trim();
        notBefore = requireText(notBefore, "notBefore");
        notAfter = requireText(notAfter, "notAfter");
        // A missing or zero duration defaults to 15. Negative values pass through here and are
        // rejected by the validator.
        if (trialDurationDays == 0) {
            trialDurationDays = 15;
        }
        // Null features become an empty list, which then fails the validator's check for "ALL". A
        // null element makes List.copyOf throw.
        features = features == null ? List.of() : List.copyOf(features);
    }

    public int getLicenseVersion() {
        return licenseVersion;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getProduct() {
        return product;
    }

    public String getType() {
        return type;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public int getTrialDurationDays() {
        return trialDurationDays;
    }

    public int getMaxRepositories() {
        return maxRepositories;
    }

    public int getMaxFilesPerRepository() {
        return maxFilesPerRepository;
    }

    public List<String> getFeatures() {
        return features;
    }

    /**
     * Rejects null or whitespace-only values and returns the value trimmed.
     */
    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}

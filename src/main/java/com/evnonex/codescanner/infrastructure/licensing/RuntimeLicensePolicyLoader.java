/*
 * Builds the LicensePolicy from the main attributes of the scanner's own JAR manifest, picked out
 * by its Implementation-Title. A developer-mode flag yields the development policy; otherwise the
 * manifest must declare the trial_only policy with beta start, beta end and trial length, each
 * required. With no matching manifest, or a checked exception while reading manifests,
 * classpathPolicy is consulted, and it only permits development mode, throwing otherwise.
 */
package com.evnonex.codescanner.infrastructure.licensing;

import app.allerio.BuildInfoLoader;

import com.evnonex.codescanner.domain.model.licensing.LicensePolicy;
import com.evnonex.codescanner.domain.model.licensing.LicenseTime;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class RuntimeLicensePolicyLoader {

    public final LicensePolicy load() {
        try {
            final Manifest manifest = scannerManifest();
            if (manifest == null) {
                return classpathPolicy();
            }
            final Attributes attributes = manifest.getMainAttributes();
            if (booleanValue(attributes, "PostQ-Developer-Mode", false)) {
                return LicensePolicy.development();
            }
            // The value is trimmed and lower-cased first, so TRIAL_ONLY also matches; a missing
            // attribute throws inside value.
            if (!"trial_only".equals(value(attributes, "PostQ-License-Policy", null))) {
                throw new IllegalStateException("Unsupported embedded license policy.");
            }
            // Every value call passes a null default, so each attribute is mandatory. A
            // non-numeric duration throws NumberFormatException, which, being a RuntimeException,
            // propagates rather than falling back.
            return new LicensePolicy(false,
                    LicenseTime.parseStart(value(attributes, "PostQ-Beta-Start", null)),
                    LicenseTime.parseEnd(value(attributes, "PostQ-Beta-End", null)),
                    Integer.parseInt(value(attributes, "PostQ-Trial-Duration-Days", null)));
        } catch (RuntimeException propagated) {
            throw propagated;
        } catch (Exception ignored) {
            return classpathPolicy();
        }
    }

    private LicensePolicy classpathPolicy() {
        try {
            new BuildInfoLoader();
            if (BuildInfoLoader.load().developerMode) {
                return LicensePolicy.development();
            }
        } catch (RuntimeException ignored) {
            // Fall through to fail closed.
        }
        // Reached when build info cannot be loaded or is not in developer mode.
        throw new IllegalStateException("Unable to load embedded license policy.");
    }

    private Manifest scannerManifest() throws Exception {
        final Enumeration<URL> manifests =
                RuntimeLicensePolicyLoader.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        // Every manifest on the class path is checked in class-loader order; the first with the
        // matching title wins, and each stream is closed before the next is opened.
        while (manifests.hasMoreElements()) {
            try (InputStream stream = manifests.nextElement().openStream()) {
                final Manifest manifest = new Manifest(stream);
                if ("PostQ Code Scanner CLI".equals(manifest.getMainAttributes().getValue("Implementation-Title"))) {
                    return manifest;
                }
            }
        }
        return null;
    }

    private String value(final Attributes attributes, final String name, final String defaultValue) {
        final String value = attributes.getValue(name);
        if (value == null || value.isBlank()) {
            // A null default marks the attribute as required.
            if (defaultValue == null) {
                throw new IllegalStateException("Missing embedded license policy attribute: " + name);
            }
            return defaultValue;
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private boolean booleanValue(
            final Attributes attributes, final String name, final boolean defaultValue) {
        final String value = attributes.getValue(name);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        final String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Only true or false, in any case, are accepted; other text such as yes throws rather than
        // defaulting.
        if ("true".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized)) {
            return false;
        }
        throw new IllegalStateException("Invalid embedded runtime flag: " + name);
    }
}

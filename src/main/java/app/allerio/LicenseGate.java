/*
 * Decides whether a scan or an activation may proceed under a signed license. When the policy is
 * not enforced both entry points return a development result at once; otherwise
 * readVerifiedPayload turns the license into a payload whose signature checks against the packaged
 * RSA key. The payload is then judged by LicenseValidator inside a usage-ledger update keyed by
 * license ID, so the stored activation time and repository fingerprints feed each decision and are
 * rewritten from it. A scan with no license at all falls back to a mode that allows one to five
 * distinct source files.
 */
package app.allerio;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evnonex.codescanner.domain.model.licensing.LicenseEnvelope;
import com.evnonex.codescanner.domain.model.licensing.LicenseErrorCode;
import com.evnonex.codescanner.domain.model.licensing.LicensePayload;
import com.evnonex.codescanner.domain.model.licensing.LicensePolicy;
import com.evnonex.codescanner.domain.model.licensing.LicenseUsage;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidationException;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidationResult;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidator;
import com.evnonex.codescanner.infrastructure.licensing.FileLicenseUsageRepository;
import com.evnonex.codescanner.infrastructure.licensing.LicenseFileResolver;
import com.evnonex.codescanner.infrastructure.licensing.RepositoryLicenseFactCollector;
import com.evnonex.codescanner.infrastructure.licensing.RepositoryLicenseFacts;
import com.evnonex.codescanner.infrastructure.licensing.RuntimeLicensePolicyLoader;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;

public final class LicenseGate {

    private final ObjectMapper mapper;
    public final Clock clock;
    public final LicensePolicy policy;
    /**
     * Null when the key resource is absent; readVerifiedPayload then refuses every envelope right
     * after the format check.
     */
    private final PublicKey publicKey;

    /**
     * The mapper fails on unknown properties, so extra fields in an envelope or payload are
     * rejected as malformed. An unreadable packaged key fails construction with
     * IllegalStateException; without a packaged key every license presented is refused.
     */
    public LicenseGate() {
        this(new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true),
                Clock.systemUTC(),
                new RuntimeLicensePolicyLoader().load(),
                loadPublicKey());
    }

    private LicenseGate(ObjectMapper mapper, Clock clock, LicensePolicy policy, PublicKey publicKey) {
        this.mapper = mapper;
        this.clock = clock;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    public LicenseValidationResult validateScan(
            Path licensePath, String inlineLicense, Path repositoryPath, List<Path> unlicensedScanFiles, Path reportsPath) {
        if (!policy.enforced()) {
            return LicenseValidationResult.development();
        }
        LicensePayload payload;
        try {
            // Only LICENSE_REQUIRED opens the no-license path; every other license error is
            // rethrown unchanged at the end of this block.
            payload = readVerifiedPayload(licensePath, inlineLicense);
        } catch (LicenseValidationException exception) {
            // Without a license, only a small set of individual source files may be scanned.
            if (exception.errorCode() == LicenseErrorCode.LICENSE_REQUIRED) {
                // A set of normalized absolute paths, so "a.java" and "./a.java" count once: six
                // entries with one such duplicate still pass the limit of five.
                LinkedHashSet<Path> files = new LinkedHashSet<>();
                // The list itself must not be null; null entries inside it are skipped and never
                // counted.
                for (Path file : unlicensedScanFiles) {
                    if (file == null) {
                        continue;
                    }
                    Path normalized = file.toAbsolutePath().normalize();
                    // Directories and missing paths end the scan at once rather than being
                    // skipped.
                    if (!Files.isRegularFile(normalized)) {
                        throw new LicenseValidationException(LicenseErrorCode.LICENSE_REQUIRED,
                                "A PostQ license is required for folder or project scans. Without a license, scan source files only.");
                    }
                    files.add(normalized);
                }
                if (files.isEmpty()) {
                    throw new LicenseValidationException(LicenseErrorCode.PROJECT_REQUIRED,
                            "At least one source file is required for no-license scan mode.");
                }
                if (files.size() > 5) {
                    throw new LicenseValidationException(LicenseErrorCode.FILE_LIMIT_EXCEEDED,
                            "No-license scan mode supports at most 5 unique source files.");
                }
                return LicenseValidationResult.unlicensed(files.size(), 5);
            }
            throw exception;
        }
        // Repository facts are gathered only after the license verifies, and one validatedAt
        // instant is shared by the validator and the stored usage.
        RepositoryLicenseFacts facts = new RepositoryLicenseFactCollector().collect(repositoryPath);
        Instant validatedAt = clock.instant();
        Path ledgerPath = resolveLedgerPath(reportsPath);
        FileLicenseUsageRepository repository = new FileLicenseUsageRepository(ledgerPath);
        // Holder so the usage update callback can hand its validation result back.
        LicenseValidationResult[] result = new LicenseValidationResult[1];
        // The validator runs against the ledger's current usage for this license; the returned
        // usage keeps the activation time the validation reports and adds this repository's
        // fingerprint after the earlier ones in insertion order.
        repository.update(payload.licenseId(), current -> {
            LicenseValidationResult validation = new LicenseValidator().validate(
                    payload, policy, current, facts.fingerprint(), facts.eligibleFiles(), validatedAt);
            LinkedHashSet<String> fingerprints = new LinkedHashSet<>(current.repositoryFingerprints());
            fingerprints.add(facts.fingerprint());
            result[0] = validation;
            return new LicenseUsage(validation.activatedAt(), validatedAt, fingerprints);
        });
        return result[0];
    }

    public LicenseValidationResult validateActivation(Path licensePath, String inlineLicense) {
        if (!policy.enforced()) {
            return LicenseValidationResult.development();
        }
        LicensePayload payload = readVerifiedPayload(licensePath, inlineLicense);
        Instant validatedAt = clock.instant();
        // Passing null means a container run without a configured path uses "/reports" as the
        // ledger root.
        Path ledgerPath = resolveLedgerPath(null);
        FileLicenseUsageRepository repository = new FileLicenseUsageRepository(ledgerPath);
        LicenseValidationResult[] result = new LicenseValidationResult[1];
        repository.update(payload.licenseId(), current -> {
            LicenseValidationResult validation = new LicenseValidator()
                    .validateActivation(payload, policy, current, validatedAt);
            result[0] = validation;
            // Activation names no repository, so the stored fingerprints are carried over
            // unchanged.
            return new LicenseUsage(validation.activatedAt(), validatedAt, current.repositoryFingerprints());
        });
        return result[0];
    }

    /**
     * Every failure leaves as LicenseValidationException: exceptions of that type from any call
     * keep their own code, and parse, decoding or crypto errors become LICENSE_INVALID_FORMAT.
     */
    public LicensePayload readVerifiedPayload(Path licensePath, String inlineLicense) {
        try {
            String envelopeJson = new LicenseFileResolver().resolve(licensePath, inlineLicense);
            LicenseEnvelope envelope = mapper.readValue(envelopeJson, LicenseEnvelope.class);
            // Both envelope fields must match exactly, case included, before any key work happens.
            if (!"POSTQ-LICENSE-V1".equals(envelope.format()) || !"SHA256withRSA".equals(envelope.algorithm())) {
                throw new LicenseValidationException(LicenseErrorCode.LICENSE_INVALID_FORMAT,
                        "Unsupported license envelope format or algorithm.");
            }
            if (publicKey == null) {
                throw new LicenseValidationException(LicenseErrorCode.LICENSE_SIGNATURE_INVALID,
                        "This scanner build has no license verification key, so no license can be verified.");
            }
            // The key ID is "sha256:" plus the unpadded URL-safe Base64 of the SHA-256 digest of
            // the key's encoded form, so it changes only when the packaged key does.
            String keyId = "sha256:" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded()));
            // An envelope with a null or blank key ID skips this comparison and goes straight to
            // signature checking.
            if (envelope.keyId() != null && !envelope.keyId().isBlank() && !keyId.equals(envelope.keyId())) {
                throw new LicenseValidationException(LicenseErrorCode.LICENSE_KEY_MISMATCH,
                        "License signing key ID " + envelope.keyId()
                                + " does not match scanner build key ID " + keyId
                                + ". Use the artifact and license issued for the same release key, "
                                + "or rebuild from the version-scoped key pinned in release-version.json.");
            }
            // Both fields are URL-safe Base64; a malformed value throws IllegalArgumentException,
            // which is reported below as an invalid format.
            byte[] payloadBytes = Base64.getUrlDecoder().decode(envelope.payload());
            byte[] signatureBytes = Base64.getUrlDecoder().decode(envelope.signature());
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            // The signature covers the decoded payload bytes, not the Base64 text, and those same
            // bytes are parsed only after verification succeeds.
            signature.update(payloadBytes);
            if (!signature.verify(signatureBytes)) {
                throw new LicenseValidationException(LicenseErrorCode.LICENSE_SIGNATURE_INVALID,
                        "License signature does not verify with scanner build key ID " + keyId
                                + ". The license may be modified, corrupted, or signed by another key.");
            }
            return mapper.readValue(payloadBytes, LicensePayload.class);
        } catch (LicenseValidationException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new LicenseValidationException(LicenseErrorCode.LICENSE_INVALID_FORMAT,
                    "License file is malformed or cannot be verified.", exception);
        }
    }

    /**
     * Precedence is the system property, then the environment variable, then container mode, then
     * the user home directory; only the first two values are trimmed and normalized. With no
     * overrides, container mode on and reportsPath "/out", the ledger is
     * "/out/.postq/license-ledger.json".
     */
    public static Path resolveLedgerPath(Path reportsPath) {
        String configured = System.getProperty("postq.license.ledger.path");
        if (configured != null && !configured.isBlank()) {
            return Paths.get(configured.trim()).toAbsolutePath().normalize();
        }
        configured = System.getenv("POSTQ_LICENSE_LEDGER_PATH");
        if (configured != null && !configured.isBlank()) {
            return Paths.get(configured.trim()).toAbsolutePath().normalize();
        }
        // Boolean.getBoolean reads a system property and is true only when its value is "true"
        // ignoring case; an environment variable of that name has no effect here.
        if (Boolean.getBoolean("postq.container")) {
            Path reportRoot = reportsPath == null ? Paths.get("/reports") : reportsPath;
            return reportRoot.resolve(".postq").resolve("license-ledger.json");
        }
        return Paths.get(System.getProperty("user.home"), ".postq", "code-scanner", "license-ledger.json");
    }

    private static PublicKey loadPublicKey() {
        try (InputStream inputStream = LicenseGate.class.getResourceAsStream("/license/postq-license-public.pem")) {
            if (inputStream == null) {
                // A build without the resource yields a null key instead of failing construction.
                return null;
            }
            // The PEM armor and all whitespace are stripped, leaving the Base64 body of an X.509
            // SubjectPublicKeyInfo that must hold an RSA key.
            String pem = new String(inputStream.readAllBytes(), StandardCharsets.US_ASCII)
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to load packaged license public key.", exception);
        }
    }
}

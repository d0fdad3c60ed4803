/*
 * Keeps a JSON ledger that maps each license token to its activation time, last-seen time and
 * repository fingerprints, and lets callers change one token's entry under a cross-process lock.
 * update takes the lock, reads the whole document, hands the token's current usage to a
 * caller-supplied mutation, stores the result and rewrites the file through a temporary sibling
 * and a move. readUsage converts the stored entry the same way without changing anything.
 * LedgerDocument and LedgerEntry are the Jackson-bound shapes of the file, and toUsage turns an
 * entry into a LicenseUsage, filling gaps for absent entries and fields.
 */
package com.evnonex.codescanner.infrastructure.licensing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.evnonex.codescanner.domain.model.licensing.LicenseErrorCode;
import com.evnonex.codescanner.domain.model.licensing.LicenseUsage;
import com.evnonex.codescanner.domain.model.licensing.LicenseValidationException;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Provides file-locked, atomic read-modify-write access to the local usage ledger. */
public final class FileLicenseUsageRepository {

    /**
     * INDENT_OUTPUT writes the ledger pretty-printed. Default Jackson settings reject unknown
     * properties, so a ledger carrying a field not declared on LedgerDocument or LedgerEntry fails
     * to read and surfaces as LICENSE_LEDGER_UNAVAILABLE.
     */
    private final ObjectMapper mapper =
            new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private final Path ledgerPath;

    public FileLicenseUsageRepository(final Path ledgerPath) {
        this.ledgerPath = ledgerPath;
    }

    public final LicenseUsage update(
            final String licenseToken,
            final Function<LicenseUsage, LicenseUsage> mutation) {
        try {
            final Path parent = ledgerPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The lock is held on a separate ".lock" sibling rather than on the ledger itself,
            // because write replaces the ledger file by a move; locking the stable sibling keeps
            // the lock valid across that replacement, and channel.lock() blocks until no other
            // process holds it.
            final Path lockPath = ledgerPath.resolveSibling(ledgerPath.getFileName() + ".lock");
            try (FileChannel channel =
                            FileChannel.open(
                                    lockPath,
                                    StandardOpenOption.CREATE,
                                    StandardOpenOption.WRITE);
                    FileLock ignored = channel.lock()) {
                // Reading inside the lock makes the read, mutation and write one step, so two
                // concurrent updates cannot both start from the same old document and lose one
                // change.
                final LedgerDocument document = read();
                final LedgerEntry current = document.licenses.get(licenseToken);
                // A token with no entry reaches the mutation as a usage with no activation time
                // and no repositories.
                final LicenseUsage updated = mutation.apply(toUsage(current));
                // Instants are stored as their ISO-8601 text so toUsage can parse them back with
                // Instant.parse; the fingerprints are copied into a list in the set's iteration
                // order.
                document.licenses.put(
                        licenseToken,
                        new LedgerEntry(
                                updated.activatedAt() == null ? null : updated.activatedAt().toString(),
                                updated.lastSeen() == null ? null : updated.lastSeen().toString(),
                                new ArrayList<>(updated.repositoryFingerprints())));
                write(document);
                return updated;
            }
        } catch (LicenseValidationException sanitized) {
            throw sanitized;
        } catch (Exception exception) {
            throw new LicenseValidationException(
                    LicenseErrorCode.LICENSE_LEDGER_UNAVAILABLE,
                    "Unable to update local license usage ledger: " + ledgerPath,
                    exception);
        }
    }

    /**
     * Reads the ledger file directly and changes nothing; any failure, including a malformed
     * timestamp, becomes LICENSE_LEDGER_UNAVAILABLE.
     */
    public final LicenseUsage readUsage(final String licenseToken) {
        try {
            return toUsage(read().licenses.get(licenseToken));
        } catch (Exception exception) {
            throw new LicenseValidationException(
                    LicenseErrorCode.LICENSE_LEDGER_UNAVAILABLE,
                    "Unable to read local license usage ledger: " + ledgerPath,
                    exception);
        }
    }

    private LicenseUsage toUsage(final LedgerEntry entry) {
        if (entry == null) {
            return new LicenseUsage(null, new LinkedHashSet<>());
        }
        // An entry without activatedAt takes lastSeen as its activation time, and if both are null
        // the usage has neither; a missing repositories list becomes an empty set.
        final Instant lastSeen = entry.lastSeen == null ? null : Instant.parse(entry.lastSeen);
        final Instant activatedAt = entry.activatedAt == null ? lastSeen : Instant.parse(entry.activatedAt);
        return new LicenseUsage(
                activatedAt,
                lastSeen,
                new LinkedHashSet<>(entry.repositories == null ? List.<String>of() : entry.repositories));
    }

    private LedgerDocument read() throws IOException {
        // A missing ledger reads as an empty document, so the first update creates the file.
        if (!Files.isRegularFile(ledgerPath)) {
            return new LedgerDocument();
        }
        final LedgerDocument document = mapper.readValue(ledgerPath.toFile(), LedgerDocument.class);
        // An explicit null licenses value in the JSON replaces the field's default map, so it is
        // restored here and callers can put entries without a null check.
        if (document.licenses == null) {
            document.licenses = new LinkedHashMap<>();
        }
        return document;
    }

    private void write(final LedgerDocument document) throws IOException {
        final Path temporary = ledgerPath.resolveSibling(ledgerPath.getFileName() + ".tmp");
        // The full document goes to a fixed ".tmp" sibling first. With ATOMIC_MOVE, readers see
        // either the old or the new file; where the filesystem cannot move atomically, the plain
        // replace below is used instead.
        mapper.writeValue(temporary.toFile(), document);
        try {
            Files.move(
                    temporary,
                    ledgerPath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (final AtomicMoveNotSupportedException atomicUnsupportedOnFilesystem) {
            Files.move(temporary, ledgerPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static final class LedgerDocument {
        /**
         * Written into every saved file; read() accepts whatever version the file holds without
         * checking it.
         */
        public int schemaVersion = 2;
        public Map<String, LedgerEntry> licenses = new LinkedHashMap<>();
    }

    public static final class LedgerEntry {
        public String activatedAt;
        public String lastSeen;
        public List<String> repositories = new ArrayList<>();

        /**
         * The no-argument constructor and public fields let Jackson bind the JSON directly.
         */
        public LedgerEntry() {}

        public LedgerEntry(
                final String activatedAt,
                final String lastSeen,
                final List<String> repositories) {
            this.activatedAt = activatedAt;
            this.lastSeen = lastSeen;
            this.repositories = repositories;
        }
    }
}

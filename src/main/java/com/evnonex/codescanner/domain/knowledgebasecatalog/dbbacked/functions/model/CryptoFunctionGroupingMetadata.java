/*
 * Immutable description of how a catalog function fits into an operation group: an asset type, a
 * lifecycle stage, whether it ends the group, a group role, the asset types it may attach to,
 * owner parameter names, a discriminator parameter, a terminal fallback flag, a state reset
 * behavior and a context lifecycle. Three constructors chain from fewest to most arguments,
 * filling defaults at each step, and only the last one checks and copies its inputs. Every
 * property except contextLifecycle has both a record-style and a get-prefixed accessor returning
 * the same value.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.functions.model;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Objects;

public final class CryptoFunctionGroupingMetadata {
    private final String assetType;
    private final String lifecycleStage;
    private final boolean endsOperationGroup;
    private final String groupRole;
    /**
     * The three-argument constructor defaults this to a one-element list holding assetType.
     */
    private final List<String> canAttachToAssetTypes;
    private final List<String> ownerParameterNames;
    /**
     * The shorter constructors pass an empty string here, never null.
     */
    private final String operationDiscriminatorParameter;
    private final boolean terminalWhenNoLaterTerminal;
    /**
     * The shorter constructors default this to "NONE".
     */
    private final String stateResetBehavior;
    /**
     * The shorter constructors default this to the shared CryptoContextLifecycleMetadata.NONE.
     */
    private final CryptoContextLifecycleMetadata contextLifecycle;

    /**
     * ConstructorProperties names the three arguments so bean-aware mappers can build instances
     * from those properties. Example: ("KEY", "CONFIGURE", false) gets role CONFIGURATION, attach
     * types [KEY], no owner parameters, an empty discriminator, terminalWhenNoLaterTerminal false
     * and reset NONE. A null assetType fails inside List.of with a NullPointerException that lacks
     * the custom message.
     */
    @ConstructorProperties({"assetType", "lifecycleStage", "endsOperationGroup"})
    public CryptoFunctionGroupingMetadata(String assetType, String lifecycleStage, boolean endsOperationGroup) {
        this(
                assetType,
                lifecycleStage,
                endsOperationGroup,
                defaultRole(lifecycleStage, endsOperationGroup),
                List.of(assetType),
                List.of(),
                "",
                false,
                "NONE"
        );
    }

    public CryptoFunctionGroupingMetadata(
            String assetType,
            String lifecycleStage,
            boolean endsOperationGroup,
            String groupRole,
            List<String> canAttachToAssetTypes,
            List<String> ownerParameterNames,
            String operationDiscriminatorParameter,
            boolean terminalWhenNoLaterTerminal,
            String stateResetBehavior
    ) {
        // Supplies the disabled context lifecycle, so callers that do not track context state get
        // NONE.
        this(
                assetType,
                lifecycleStage,
                endsOperationGroup,
                groupRole,
                canAttachToAssetTypes,
                ownerParameterNames,
                operationDiscriminatorParameter,
                terminalWhenNoLaterTerminal,
                stateResetBehavior,
                CryptoContextLifecycleMetadata.NONE
        );
    }

    public CryptoFunctionGroupingMetadata(
            String assetType,
            String lifecycleStage,
            boolean endsOperationGroup,
            String groupRole,
            List<String> canAttachToAssetTypes,
            List<String> ownerParameterNames,
            String operationDiscriminatorParameter,
            boolean terminalWhenNoLaterTerminal,
            String stateResetBehavior,
            CryptoContextLifecycleMetadata contextLifecycle
    ) {
        // Every reference argument must be non-null, but blank strings and empty lists are
        // accepted unchanged.
        this.assetType = Objects.requireNonNull(assetType, "assetType is required");
        this.lifecycleStage = Objects.requireNonNull(lifecycleStage, "lifecycleStage is required");
        this.endsOperationGroup = endsOperationGroup;
        this.groupRole = Objects.requireNonNull(groupRole, "groupRole is required");
        // List.copyOf takes a snapshot and rejects null elements, so the accessors hand out
        // unmodifiable lists.
        this.canAttachToAssetTypes = List.copyOf(Objects.requireNonNull(
                canAttachToAssetTypes,
                "canAttachToAssetTypes are required"
        ));
        this.ownerParameterNames = List.copyOf(Objects.requireNonNull(
                ownerParameterNames,
                "ownerParameterNames are required"
        ));
        this.operationDiscriminatorParameter = Objects.requireNonNull(
                operationDiscriminatorParameter,
                "operationDiscriminatorParameter is required"
        );
        this.terminalWhenNoLaterTerminal = terminalWhenNoLaterTerminal;
        this.stateResetBehavior = Objects.requireNonNull(
                stateResetBehavior,
                "stateResetBehavior is required"
        );
        this.contextLifecycle = Objects.requireNonNull(contextLifecycle);
    }

    public String assetType() {
        return assetType;
    }

    public String getAssetType() {
        return assetType;
    }

    public String lifecycleStage() {
        return lifecycleStage;
    }

    public String getLifecycleStage() {
        return lifecycleStage;
    }

    public boolean endsOperationGroup() {
        return endsOperationGroup;
    }

    public boolean getEndsOperationGroup() {
        return endsOperationGroup;
    }

    public String groupRole() {
        return groupRole;
    }

    public String getGroupRole() {
        return groupRole;
    }

    public List<String> canAttachToAssetTypes() {
        return canAttachToAssetTypes;
    }

    public List<String> getCanAttachToAssetTypes() {
        return canAttachToAssetTypes;
    }

    public List<String> ownerParameterNames() {
        return ownerParameterNames;
    }

    public List<String> getOwnerParameterNames() {
        return ownerParameterNames;
    }

    public String operationDiscriminatorParameter() {
        return operationDiscriminatorParameter;
    }

    public String getOperationDiscriminatorParameter() {
        return operationDiscriminatorParameter;
    }

    public boolean terminalWhenNoLaterTerminal() {
        return terminalWhenNoLaterTerminal;
    }

    public boolean getTerminalWhenNoLaterTerminal() {
        return terminalWhenNoLaterTerminal;
    }

    public String stateResetBehavior() {
        return stateResetBehavior;
    }

    public String getStateResetBehavior() {
        return stateResetBehavior;
    }

    public CryptoContextLifecycleMetadata contextLifecycle() {
        return contextLifecycle;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Compares exact classes; because the class is final, this acts like instanceof.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        CryptoFunctionGroupingMetadata metadata = (CryptoFunctionGroupingMetadata) object;
        // All ten fields take part, matching hashCode. Objects.equals boxes the booleans but still
        // compares them by value.
        return Objects.equals(assetType, metadata.assetType)
                && Objects.equals(lifecycleStage, metadata.lifecycleStage)
                && Objects.equals(endsOperationGroup, metadata.endsOperationGroup)
                && Objects.equals(groupRole, metadata.groupRole)
                && Objects.equals(canAttachToAssetTypes, metadata.canAttachToAssetTypes)
                && Objects.equals(ownerParameterNames, metadata.ownerParameterNames)
                && Objects.equals(operationDiscriminatorParameter, metadata.operationDiscriminatorParameter)
                && Objects.equals(
                terminalWhenNoLaterTerminal,
                metadata.terminalWhenNoLaterTerminal
        )
                && Objects.equals(stateResetBehavior, metadata.stateResetBehavior)
                && contextLifecycle.equals(metadata.contextLifecycle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                assetType,
                lifecycleStage,
                endsOperationGroup,
                groupRole,
                canAttachToAssetTypes,
                ownerParameterNames,
                operationDiscriminatorParameter,
                terminalWhenNoLaterTerminal,
                stateResetBehavior,
                contextLifecycle
        );
    }

    @Override
    public String toString() {
        // Prints only the first four fields, so two unequal instances can produce the same text.
        return "CryptoFunctionGroupingMetadata[assetType=%s, lifecycleStage=%s, endsOperationGroup=%s, groupRole=%s]"
                .formatted(assetType, lifecycleStage, endsOperationGroup, groupRole);
    }

    /**
     * Order matters: endsOperationGroup wins over the stage, so ("KEY", "CONFIGURE", true) yields
     * TERMINAL, not CONFIGURATION. Stage matches are exact and case-sensitive, so any other stage,
     * including "configure" in lower case or null, yields ROOT.
     */
    private static String defaultRole(String lifecycleStage, boolean endsOperationGroup) {
        if (endsOperationGroup || "TERMINAL".equals(lifecycleStage)) {
            return "TERMINAL";
        }
        if ("CONFIGURE".equals(lifecycleStage)) {
            return "CONFIGURATION";
        }
        if ("UPDATE".equals(lifecycleStage)) {
            return "UPDATE";
        }
        if ("UTILITY".equals(lifecycleStage)) {
            return "SUPPORT_PARAMETER";
        }
        return "ROOT";
    }
}

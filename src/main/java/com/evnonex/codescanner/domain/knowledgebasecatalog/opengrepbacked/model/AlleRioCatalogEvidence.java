/*
 * Immutable record of what an AlleRio finding mapped to in the DB catalog: the catalog API key,
 * algorithm and quantum-risk hints, the qualified rule id, the signature key and display
 * signature, the matched arity, the call-site context scope and relations, and the source range.
 * Public constructors take the basic fields and fill the rest with defaults through a chain of
 * private constructors. The with-methods return a new instance with one group of fields replaced.
 * Every text field goes through value(), so string accessors never return null. Equality covers
 * all twelve fields.
 */
package com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model;

import java.util.List;
import java.util.Objects;

/**
 * AlleRio 命中事实与 DB catalog 的映射结果。
 * */
public final class AlleRioCatalogEvidence {
    /**
     * Stored in place of any null text input, which keeps every string field non-null and lets
     * equals call String.equals directly.
     */
    private static final String UNKNOWN = "";

    /**
     * Shared instance with every text field UNKNOWN, a null arity, no context relations and
     * AlleRioSourceRange.UNKNOWN; it can be shared because instances never change.
     */
    public static final AlleRioCatalogEvidence EMPTY =
            new AlleRioCatalogEvidence(UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN);

    private final String catalogApiKey;
    private final String algorithmHint;
    private final String quantumRiskHint;
    private final String quantumRiskRationale;
    private final String quantumRiskSource;
    private final String qualifiedRuleId;
    private final String catalogSignatureKey;
    private final String displaySignature;
    /**
     * The only field that may be null; it is stored as given, not normalised.
     */
    private final Integer matchedArity;
    private final String contextScope;
    private final List<AlleRioContextRelation> contextRelations;
    private final AlleRioSourceRange sourceRange;

    /** 创建最小 AlleRio catalog 证据。 */
    public AlleRioCatalogEvidence(String catalogApiKey,
                                   String algorithmHint,
                                   String quantumRiskHint,
                                   String quantumRiskRationale,
                                   String quantumRiskSource) {
        // Leaves the qualified rule id, signature key and display signature as UNKNOWN and the
        // arity null, then continues down the constructor chain.
        this(catalogApiKey, algorithmHint, quantumRiskHint, quantumRiskRationale, quantumRiskSource,
                UNKNOWN, UNKNOWN, UNKNOWN, null);
    }

    /**
     * 创建 AlleRio catalog 证据。
     */
    public AlleRioCatalogEvidence(String catalogApiKey,
                                   String algorithmHint,
                                   String quantumRiskHint,
                                   String quantumRiskRationale,
                                   String quantumRiskSource,
                                   String qualifiedRuleId,
                                   String catalogSignatureKey,
                                   String displaySignature,
                                   Integer matchedArity) {
        // Adds an UNKNOWN context scope and delegates.
        this(catalogApiKey, algorithmHint, quantumRiskHint, quantumRiskRationale, quantumRiskSource,
                qualifiedRuleId, catalogSignatureKey, displaySignature, matchedArity, UNKNOWN);
    }

    /**
     * Each private constructor in this chain fills in exactly one more default and passes
     * everything else on, ending at the full twelve-argument constructor below.
     */
    private AlleRioCatalogEvidence(String catalogApiKey,
                                    String algorithmHint,
                                    String quantumRiskHint,
                                    String quantumRiskRationale,
                                    String quantumRiskSource,
                                    String qualifiedRuleId,
                                    String catalogSignatureKey,
                                    String displaySignature,
                                    Integer matchedArity,
                                    String contextScope) {
        // Defaults the context relations to an empty list.
        this(catalogApiKey, algorithmHint, quantumRiskHint, quantumRiskRationale, quantumRiskSource,
                qualifiedRuleId, catalogSignatureKey, displaySignature, matchedArity, contextScope, List.of());
    }

    private AlleRioCatalogEvidence(String catalogApiKey,
                                    String algorithmHint,
                                    String quantumRiskHint,
                                    String quantumRiskRationale,
                                    String quantumRiskSource,
                                    String qualifiedRuleId,
                                    String catalogSignatureKey,
                                    String displaySignature,
                                    Integer matchedArity,
                                    String contextScope,
                                    List<AlleRioContextRelation> contextRelations) {
        // Defaults the source range to AlleRioSourceRange.UNKNOWN, the only place the public
        // constructors obtain it.
        this(catalogApiKey, algorithmHint, quantumRiskHint, quantumRiskRationale, quantumRiskSource,
                qualifiedRuleId, catalogSignatureKey, displaySignature, matchedArity, contextScope,
                contextRelations, AlleRioSourceRange.UNKNOWN);
    }

    private AlleRioCatalogEvidence(String catalogApiKey,
                                    String algorithmHint,
                                    String quantumRiskHint,
                                    String quantumRiskRationale,
                                    String quantumRiskSource,
                                    String qualifiedRuleId,
                                    String catalogSignatureKey,
                                    String displaySignature,
                                    Integer matchedArity,
                                    String contextScope,
                                    List<AlleRioContextRelation> contextRelations,
                                    AlleRioSourceRange sourceRange) {
        // 这里只保存事实映射，不做量子风险最终裁决。
        this.catalogApiKey = value(catalogApiKey);
        // Each hint is trimmed, so "  HIGH " is stored as "HIGH", and a whitespace-only value ends
        // up blank.
        this.algorithmHint = value(algorithmHint);
        this.quantumRiskHint = value(quantumRiskHint);
        this.quantumRiskRationale = value(quantumRiskRationale);
        this.quantumRiskSource = value(quantumRiskSource);
        this.qualifiedRuleId = value(qualifiedRuleId);
        this.catalogSignatureKey = value(catalogSignatureKey);
        this.displaySignature = value(displaySignature);
        // Unlike the text fields, the arity is not passed through value() and may stay null.
        this.matchedArity = matchedArity;
        this.contextScope = value(contextScope);
        // List.copyOf throws NullPointerException for a null list or a null element, and the
        // stored list is unmodifiable, so contextRelations() returns it directly.
        this.contextRelations = List.copyOf(contextRelations);
        // The source range must be non-null; the shorter constructors pass
        // AlleRioSourceRange.UNKNOWN.
        this.sourceRange = Objects.requireNonNull(sourceRange);
    }

    /**
     * Trimmed, and never null because of value().
     */
    public String catalogApiKey() {
        return catalogApiKey;
    }

    /** 返回 算法hint。 */
    public String algorithmHint() {
        return algorithmHint;
    }

    /** 返回 风险hint。 */
    public String quantumRiskHint() {
        return quantumRiskHint;
    }

    /** 返回 理由hint。 */
    public String quantumRiskRationale() {
        return quantumRiskRationale;
    }

    /** 返回 数据源hint。 */
    public String quantumRiskSource() {
        return quantumRiskSource;
    }

    /** 返回 qualified规则ID。 */
    public String qualifiedRuleId() {
        return qualifiedRuleId;
    }

    /** 返回 签名键。 */
    public String catalogSignatureKey() {
        return catalogSignatureKey;
    }

    /** 返回 展示签名。 */
    public String displaySignature() {
        return displaySignature;
    }

    /** 返回 匹配到的arity。 */
    public Integer matchedArity() {
        return matchedArity;
    }

    /** 返回调用点上下文范围。 */
    public String contextScope() {
        return contextScope;
    }

    /** 返回 AlleRio findings 中的上下文关系。 */
    public List<AlleRioContextRelation> contextRelations() {
        return contextRelations;
    }

    /** 返回 AlleRio 针对当前 evidence 所属 finding 的源码范围事实。 */
    public AlleRioSourceRange sourceRange() {
        return sourceRange;
    }

    /**
     * Returns a new evidence object with only the source range replaced and leaves this one
     * unchanged; a null argument fails in the full constructor with NullPointerException.
     */
    public AlleRioCatalogEvidence withSourceRange(AlleRioSourceRange sourceRange) {
        return new AlleRioCatalogEvidence(catalogApiKey, algorithmHint, quantumRiskHint,
                quantumRiskRationale, quantumRiskSource, qualifiedRuleId, catalogSignatureKey,
                displaySignature, matchedArity, contextScope, contextRelations, sourceRange);
    }

    /**
     * Replaces the whole relation list rather than appending to it; the new list is copied and
     * null-checked by the full constructor.
     */
    public AlleRioCatalogEvidence withContextRelations(List<AlleRioContextRelation> contextRelations) {
        return new AlleRioCatalogEvidence(catalogApiKey, algorithmHint, quantumRiskHint,
                quantumRiskRationale, quantumRiskSource, qualifiedRuleId, catalogSignatureKey,
                displaySignature, matchedArity, contextScope, contextRelations, sourceRange);
    }

    /**
     * Returns a copy with the new scope, which the full constructor trims or turns into UNKNOWN
     * when null.
     */
    public AlleRioCatalogEvidence withContextScope(String contextScope) {
        return new AlleRioCatalogEvidence(catalogApiKey, algorithmHint, quantumRiskHint,
                quantumRiskRationale, quantumRiskSource, qualifiedRuleId, catalogSignatureKey,
                displaySignature, matchedArity, contextScope, contextRelations, sourceRange);
    }

    /**
     * Replaces the rule identity fields and keeps this object's current algorithm and quantum-risk
     * hints unchanged.
     */
    public AlleRioCatalogEvidence withRuleBinding(String qualifiedRuleId,
                                                   String catalogApiKey,
                                                   String catalogSignatureKey,
                                                   String displaySignature,
                                                   Integer matchedArity) {
        return withRuleBinding(qualifiedRuleId, catalogApiKey, catalogSignatureKey, displaySignature, matchedArity,
                algorithmHint, quantumRiskHint, quantumRiskRationale, quantumRiskSource);
    }

    /**
     * Replaces the rule identity fields and all four hints while keeping the context scope,
     * relations and source range. The parameter order here starts with the rule id, unlike the
     * constructors, so the arguments are re-ordered in the call below.
     */
    public AlleRioCatalogEvidence withRuleBinding(String qualifiedRuleId,
                                                   String catalogApiKey,
                                                   String catalogSignatureKey,
                                                   String displaySignature,
                                                   Integer matchedArity,
                                                   String algorithmHint,
                                                   String quantumRiskHint,
                                                   String quantumRiskRationale,
                                                   String quantumRiskSource) {
        return new AlleRioCatalogEvidence(catalogApiKey, algorithmHint, quantumRiskHint,
                quantumRiskRationale, quantumRiskSource, qualifiedRuleId, catalogSignatureKey,
                displaySignature, matchedArity, contextScope, contextRelations, sourceRange);
    }

    /** Reports whether risk hint, rationale and source are all present. */
    public boolean hasAuthorizedQuantumRiskHint() {
        // All three must be non-blank after trimming. For example, a hint "HIGH" with source
        // "catalog" but rationale "  " stores a blank rationale, so this returns false; the
        // algorithm hint and API key are not considered.
        return !quantumRiskHint.isBlank()
                && !quantumRiskRationale.isBlank()
                && !quantumRiskSource.isBlank();
    }

    /**
     * Maps null to UNKNOWN and trims everything else.
     */
    private static String value(String value) {
        return value == null ? UNKNOWN : value.trim();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is enough here because the class is final, so no subclass can break symmetry.
        if (!(obj instanceof AlleRioCatalogEvidence)) {
            return false;
        }
        AlleRioCatalogEvidence other = (AlleRioCatalogEvidence) obj;
        // String fields are compared directly, since value() never leaves them null; only
        // matchedArity needs Objects.equals because it can be null.
        return catalogApiKey.equals(other.catalogApiKey)
                && algorithmHint.equals(other.algorithmHint)
                && quantumRiskHint.equals(other.quantumRiskHint)
                && quantumRiskRationale.equals(other.quantumRiskRationale)
                && quantumRiskSource.equals(other.quantumRiskSource)
                && qualifiedRuleId.equals(other.qualifiedRuleId)
                && catalogSignatureKey.equals(other.catalogSignatureKey)
                && displaySignature.equals(other.displaySignature)
                && Objects.equals(matchedArity, other.matchedArity)
                && contextScope.equals(other.contextScope)
                && contextRelations.equals(other.contextRelations)
                && sourceRange.equals(other.sourceRange);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, keeping the two methods consistent.
        return Objects.hash(catalogApiKey, algorithmHint, quantumRiskHint, quantumRiskRationale,
                quantumRiskSource, qualifiedRuleId, catalogSignatureKey, displaySignature, matchedArity,
                contextScope, contextRelations, sourceRange);
    }
}

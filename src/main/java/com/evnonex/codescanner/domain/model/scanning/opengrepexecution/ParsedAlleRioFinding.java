/*
 * Holds one accepted scan finding as a value object: the rule that fired, where it matched, its
 * canonical classification strings, the parameters resolved for it with a ParsedParameterEvidence
 * per parameter, raw metavariables, and derived risk and confidence values. The main constructor
 * checks the required fields and stores unmodifiable copies of the three maps. The longer
 * constructor delegates to it and then replaces the default catalog evidence. Apart from
 * catalogEvidence, which is set once during construction, every field is final. Equality and
 * hashing cover all nineteen fields, so two findings with the same contents compare equal and hash
 * alike.
 */
package com.evnonex.codescanner.domain.model.scanning.opengrepexecution;

import com.evnonex.codescanner.domain.knowledgebasecatalog.opengrepbacked.model.AlleRioCatalogEvidence;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.Objects;

/**
 * AlleRio sonuç kaydını ruleId düzeyinde tamamlanmış canonical model için taşır.
 *
 * @param ruleId tetiklenen ruleId değeri
 * @param file bulgunun bulunduğu dosya
 * @param line bulgunun bulunduğu satır
 * @param codeSnippet eşleşen kod parçası
 * @param operation canonical operasyon adı
 * @param cryptoConstruct canonical crypto yapısı
 * @param findingKind finding türü
 * @param subCryptoIntent marker sub-cryptoIntent değeri
 * @param library kütüphane adı
 * @param parameters rule metadata içinden çözümlenmiş parametreler
 * @param parameterEvidence kullanıcıya gösterilebilir kaynaklı parametre kanıtları
 * @param metavariables AlleRio metavariable değerleri
 * @param antiPattern anti-pattern işareti
 * @param riskSignal üretilmiş risk sinyali
 * @param confidence üretilmiş güven düzeyi
 * @param objectName marker nesne adı
 * @param objectScope marker nesne kapsamı
 * @param objectType marker nesne tipi
 */
public final class ParsedAlleRioFinding {
    private final String ruleId;
    private final String file;
    /**
     * Stored as given with no range check, so zero or negative line numbers pass through
     * unchanged.
     */
    private final int line;
    /**
     * codeSnippet is never checked by the constructor, so it may be null, and equals and hashCode
     * treat null as an ordinary value.
     */
    private final String codeSnippet;
    private final String operation;
    private final String cryptoConstruct;
    private final String findingKind;
    private final String subCryptoIntent;
    private final String library;
    /**
     * Holds the unmodifiable map built in the constructor, so code reading it through either
     * accessor cannot change this finding's parameters.
     */
    private final Map<String, String> parameters;
    private final Map<String, ParsedParameterEvidence> parameterEvidence;
    private final Map<String, String> metavariables;
    private final boolean antiPattern;
    /**
     * riskSignal, confidence and the three object fields are optional: the constructor never
     * checks them, so any of them may be null, and toString prints such a field as "null".
     */
    private final String riskSignal;
    private final String confidence;
    private final String objectName;
    private final String objectScope;
    private final String objectType;
    // Katalog evidence'ı varsayılan olarak boştur; yalnızca yardımcı kurucu ile verilir.
    private AlleRioCatalogEvidence catalogEvidence = AlleRioCatalogEvidence.EMPTY;

    @ConstructorProperties({"ruleId", "file", "line", "codeSnippet", "operation", "cryptoConstruct", "findingKind", "subCryptoIntent", "library", "parameters", "parameterEvidence", "metavariables", "antiPattern", "riskSignal", "confidence", "objectName", "objectScope", "objectType"})
    public ParsedAlleRioFinding(String ruleId, String file, int line, String codeSnippet, String operation, String cryptoConstruct, String findingKind, String subCryptoIntent, String library, Map<String, String> parameters, Map<String, ParsedParameterEvidence> parameterEvidence, Map<String, String> metavariables, boolean antiPattern, String riskSignal, String confidence, String objectName, String objectScope, String objectType) {
        Objects.requireNonNull(ruleId, "ruleId is required");
        Objects.requireNonNull(file, "file is required");
        Objects.requireNonNull(operation, "operation is required");
        Objects.requireNonNull(cryptoConstruct, "cryptoConstruct is required");
        Objects.requireNonNull(findingKind, "findingKind is required");
        Objects.requireNonNull(subCryptoIntent, "subCryptoIntent is required");
        Objects.requireNonNull(library, "library is required");
        // Null maps are rejected here with a named message. Map.copyOf below would also throw on
        // null, but without saying which argument was missing.
        Objects.requireNonNull(parameters, "parameters are required");
        Objects.requireNonNull(parameterEvidence, "parameterEvidence is required");
        Objects.requireNonNull(metavariables, "metavariables are required");

        // Map.copyOf returns an unmodifiable map and throws NullPointerException on any null key
        // or value. An empty map is therefore accepted but a map holding a null entry is not, and
        // later changes to the caller's map do not reach this finding.
        Map<String, String> normalizedParameters = Map.copyOf(parameters);
        Map<String, ParsedParameterEvidence> normalizedParameterEvidence = Map.copyOf(parameterEvidence);
        Map<String, String> normalizedMetavariables = Map.copyOf(metavariables);
        this.ruleId = ruleId;
        this.file = file;
        this.line = line;
        this.codeSnippet = codeSnippet;
        this.operation = operation;
        this.cryptoConstruct = cryptoConstruct;
        this.findingKind = findingKind;
        this.subCryptoIntent = subCryptoIntent;
        this.library = library;
        this.parameters = normalizedParameters;
        this.parameterEvidence = normalizedParameterEvidence;
        this.metavariables = normalizedMetavariables;
        this.antiPattern = antiPattern;
        this.riskSignal = riskSignal;
        this.confidence = confidence;
        this.objectName = objectName;
        this.objectScope = objectScope;
        this.objectType = objectType;
    }

    /** catalogEvidence alanını set eden yardımcı kurucu. */
    public ParsedAlleRioFinding(String ruleId, String file, int line, String codeSnippet, String operation, String cryptoConstruct, String findingKind, String subCryptoIntent, String library, Map<String, String> parameters, Map<String, ParsedParameterEvidence> parameterEvidence, Map<String, String> metavariables, boolean antiPattern, String riskSignal, String confidence, String objectName, String objectScope, String objectType, AlleRioCatalogEvidence catalogEvidence) {
        // Delegating first runs the field initializer, which sets catalogEvidence to EMPTY,
        // together with every check and copy of the main constructor; the next line then
        // overwrites it.
        this(ruleId, file, line, codeSnippet, operation, cryptoConstruct, findingKind, subCryptoIntent, library, parameters, parameterEvidence, metavariables, antiPattern, riskSignal, confidence, objectName, objectScope, objectType);
        // A null catalogEvidence fails only after the other arguments have passed validation.
        // Passing EMPTY here gives the same state as the shorter constructor.
        this.catalogEvidence = Objects.requireNonNull(catalogEvidence, "catalogEvidence is required");
    }

    /**
     * Every field except catalogEvidence has a record-style accessor and a get-prefixed twin
     * returning the same value, so record-style and JavaBean-style callers see identical data.
     */
    public final String ruleId() {
        return this.ruleId;
    }

    public final String getRuleId() {
        return this.ruleId;
    }

    public final String file() {
        return this.file;
    }

    public final String getFile() {
        return this.file;
    }

    public final int line() {
        return this.line;
    }

    public final int getLine() {
        return this.line;
    }

    public final String codeSnippet() {
        return this.codeSnippet;
    }

    public final String getCodeSnippet() {
        return this.codeSnippet;
    }

    public final String operation() {
        return this.operation;
    }

    public final String getOperation() {
        return this.operation;
    }

    public final String cryptoConstruct() {
        return this.cryptoConstruct;
    }

    public final String getCryptoConstruct() {
        return this.cryptoConstruct;
    }

    public final String findingKind() {
        return this.findingKind;
    }

    public final String getFindingKind() {
        return this.findingKind;
    }

    public final String subCryptoIntent() {
        return this.subCryptoIntent;
    }

    public final String getSubCryptoIntent() {
        return this.subCryptoIntent;
    }

    public final String library() {
        return this.library;
    }

    public final String getLibrary() {
        return this.library;
    }

    /**
     * Both accessors return the unmodifiable map itself, so put or remove on it throws
     * UnsupportedOperationException rather than altering the finding.
     */
    public final Map<String, String> parameters() {
        return this.parameters;
    }

    public final Map<String, String> getParameters() {
        return this.parameters;
    }

    public final Map<String, ParsedParameterEvidence> parameterEvidence() {
        return this.parameterEvidence;
    }

    public final Map<String, ParsedParameterEvidence> getParameterEvidence() {
        return this.parameterEvidence;
    }

    public final Map<String, String> metavariables() {
        return this.metavariables;
    }

    public final Map<String, String> getMetavariables() {
        return this.metavariables;
    }

    public final boolean antiPattern() {
        return this.antiPattern;
    }

    public final boolean getAntiPattern() {
        return this.antiPattern;
    }

    public final String riskSignal() {
        return this.riskSignal;
    }

    public final String getRiskSignal() {
        return this.riskSignal;
    }

    public final String confidence() {
        return this.confidence;
    }

    public final String getConfidence() {
        return this.confidence;
    }

    public final String objectName() {
        return this.objectName;
    }

    public final String getObjectName() {
        return this.objectName;
    }

    public final String objectScope() {
        return this.objectScope;
    }

    public final String getObjectScope() {
        return this.objectScope;
    }

    public final String objectType() {
        return this.objectType;
    }

    public final String getObjectType() {
        return this.objectType;
    }

    /**
     * There is no get-prefixed variant, so tools that discover properties only through getX
     * methods do not see this value.
     */
    public final AlleRioCatalogEvidence catalogEvidence() {
        return this.catalogEvidence;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParsedAlleRioFinding that = (ParsedAlleRioFinding) o;
        // Maps compare by content through their own equals. The int line and the boolean
        // antiPattern are boxed by Objects.equals and compared by value. catalogEvidence takes
        // part, so two findings identical except for catalog evidence are not equal.
        return java.util.Objects.equals(this.ruleId, that.ruleId) &&
               java.util.Objects.equals(this.file, that.file) &&
               java.util.Objects.equals(this.line, that.line) &&
               java.util.Objects.equals(this.codeSnippet, that.codeSnippet) &&
               java.util.Objects.equals(this.operation, that.operation) &&
               java.util.Objects.equals(this.cryptoConstruct, that.cryptoConstruct) &&
               java.util.Objects.equals(this.findingKind, that.findingKind) &&
               java.util.Objects.equals(this.subCryptoIntent, that.subCryptoIntent) &&
               java.util.Objects.equals(this.library, that.library) &&
               java.util.Objects.equals(this.parameters, that.parameters) &&
               java.util.Objects.equals(this.parameterEvidence, that.parameterEvidence) &&
               java.util.Objects.equals(this.metavariables, that.metavariables) &&
               java.util.Objects.equals(this.antiPattern, that.antiPattern) &&
               java.util.Objects.equals(this.riskSignal, that.riskSignal) &&
               java.util.Objects.equals(this.confidence, that.confidence) &&
               java.util.Objects.equals(this.objectName, that.objectName) &&
               java.util.Objects.equals(this.objectScope, that.objectScope) &&
               java.util.Objects.equals(this.objectType, that.objectType) &&
               java.util.Objects.equals(this.catalogEvidence, that.catalogEvidence);
    }

    @Override
    public final int hashCode() {
        // Hashes the same nineteen fields that equals compares, so equal findings always get equal
        // hash codes.
        return java.util.Objects.hash(ruleId, file, line, codeSnippet, operation, cryptoConstruct, findingKind, subCryptoIntent, library, parameters, parameterEvidence, metavariables, antiPattern, riskSignal, confidence, objectName, objectScope, objectType, catalogEvidence);
    }

    @Override
    public final String toString() {
        // catalogEvidence is left out of this text, so two findings that differ only there print
        // identically while equals reports them as different.
        return "ParsedAlleRioFinding[" +
               "ruleId=" + ruleId +
               ", file=" + file +
               ", line=" + line +
               ", codeSnippet=" + codeSnippet +
               ", operation=" + operation +
               ", cryptoConstruct=" + cryptoConstruct +
               ", findingKind=" + findingKind +
               ", subCryptoIntent=" + subCryptoIntent +
               ", library=" + library +
               ", parameters=" + parameters +
               ", parameterEvidence=" + parameterEvidence +
               ", metavariables=" + metavariables +
               ", antiPattern=" + antiPattern +
               ", riskSignal=" + riskSignal +
               ", confidence=" + confidence +
               ", objectName=" + objectName +
               ", objectScope=" + objectScope +
               ", objectType=" + objectType +
               "]";
    }
}

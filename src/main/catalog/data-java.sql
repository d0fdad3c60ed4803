-- Java (JCA) catalog data: the rows that let the findings of postq-pqc-rules/java/jca/*.yaml bind
-- to catalog functions and be assessed. The pattern for every data-<language>.sql file:
--
--   * Shared rows, which several language files may need (catalog_language, unified_operation,
--     crypto_construct, parameter_semantic, fips_operation, fips_purpose, algorithm and its child
--     rows, parameter policies, FIPS violation rules), are written as
--         MERGE INTO <table> (cols) KEY (<natural key>) VALUES (...);
--     so that two files inserting the same row do no harm. Rows that more than one language file
--     uses stand once, in data-00-shared.sql, which loads first. A child row names its parent by the
--     parent's natural key in a subselect, e.g. (SELECT id FROM algorithm WHERE lookup_key = 'RSA'),
--     never by a hand-picked id.
--   * Language-owned rows (crypto_function and its child rows, allerio_rule_binding,
--     fips_language_policy) are plain INSERTs; their keys carry the language ('java:jca:...',
--     'normal:java:...'), so they cannot collide.
--   * Values are literals; every statement ends with ';'.

-- ---------------------------------------------------------------------------------------------
-- Shared vocabulary
-- ---------------------------------------------------------------------------------------------

-- Language code: a SupportedLanguage id (FIPS policies are matched on it).
MERGE INTO catalog_language (language_code) KEY (language_code) VALUES ('java');

-- Unified operations: CryptoOperation names.
MERGE INTO unified_operation (operation_code) KEY (operation_code) VALUES ('ASYMMETRIC_ENCRYPTION');
MERGE INTO unified_operation (operation_code) KEY (operation_code) VALUES ('ASYMMETRIC_KEYGEN');

-- FIPS operation and purpose (FipsOperation / FipsPurpose names) used by the FIPS rule below.
MERGE INTO fips_operation (operation_code) KEY (operation_code) VALUES ('KEY_GENERATE');
MERGE INTO fips_purpose (purpose_code) KEY (purpose_code) VALUES ('SECURITY_FUNCTION');

-- ---------------------------------------------------------------------------------------------
-- Algorithms (lookup_key = UPPER(name); category one of SYMMETRIC, ASYMMETRIC, HASH, MAC, ...)
-- ---------------------------------------------------------------------------------------------

MERGE INTO algorithm (lookup_key, name, category, quantum_risk, min_key_size, recommended_key_size,
        deprecated, deprecation_reason, description, quantum_impact) KEY (lookup_key)
VALUES ('DES', 'DES', 'SYMMETRIC', 'HIGH', 56, NULL, TRUE,
        '56-bit key is exhaustively searchable.',
        'Data Encryption Standard block cipher.',
        'Already broken classically by key search.');

MERGE INTO algorithm (lookup_key, name, category, quantum_risk, min_key_size, recommended_key_size,
        deprecated, deprecation_reason, description, quantum_impact) KEY (lookup_key)
VALUES ('RSA', 'RSA', 'ASYMMETRIC', 'HIGH', 2048, 3072, FALSE, NULL,
        'RSA public-key encryption and signatures.',
        'Shor''s algorithm factors the modulus; every key size is broken by a large quantum computer.');

-- PQC alternatives, listed in the reports.
MERGE INTO algorithm_pqc_alternative (algorithm_id, sort_order, item_value) KEY (algorithm_id, sort_order)
VALUES ((SELECT id FROM algorithm WHERE lookup_key = 'RSA'), 1, 'ML-KEM');
MERGE INTO algorithm_pqc_alternative (algorithm_id, sort_order, item_value) KEY (algorithm_id, sort_order)
VALUES ((SELECT id FROM algorithm WHERE lookup_key = 'RSA'), 2, 'ML-DSA');

-- Quantum rules: the first active rule (by priority) whose conditions all hold replaces the
-- algorithm's quantum_risk. AES with a key of 128 bits or less keeps only 64-bit strength.
MERGE INTO algorithm_quantum_rule (algorithm_id, priority, selected_risk, rationale, authoritative_source, active)
KEY (algorithm_id, priority)
VALUES ((SELECT id FROM algorithm WHERE lookup_key = 'AES'), 10, 'MEDIUM',
        'Grover search reduces AES-128 to about 64-bit strength.',
        'NSA CNSA 2.0 (AES-256 required for quantum resistance)', TRUE);
MERGE INTO algorithm_quantum_rule_condition (rule_id, sort_order, parameter_name, comparison_operator, comparison_value)
KEY (rule_id, sort_order)
VALUES ((SELECT rule.id FROM algorithm_quantum_rule rule JOIN algorithm a ON a.id = rule.algorithm_id
         WHERE a.lookup_key = 'AES' AND rule.priority = 10), 1, 'keySize', 'LTE', '128');

-- ---------------------------------------------------------------------------------------------
-- Parameter policy: RSA keys below 2048 bits are weak.
-- ---------------------------------------------------------------------------------------------

MERGE INTO parameter_policy_rule (rule_id, minimum, expected, message, remediation, risk_signal, sort_order)
KEY (rule_id)
VALUES ('RSA_MIN_KEY_SIZE', 2048, '>= 2048 bits',
        'RSA key size is below 2048 bits.',
        'Generate RSA keys of at least 2048 bits (3072 recommended), and plan migration to ML-KEM / ML-DSA.',
        'WEAK_KEY_SIZE', 10);
MERGE INTO parameter_policy_parameter_name (policy_id, item_value, sort_order) KEY (policy_id, item_value)
VALUES ((SELECT id FROM parameter_policy_rule WHERE rule_id = 'RSA_MIN_KEY_SIZE'), 'keySize', 1);
MERGE INTO parameter_policy_operation (policy_id, operation_id, sort_order) KEY (policy_id, operation_id)
VALUES ((SELECT id FROM parameter_policy_rule WHERE rule_id = 'RSA_MIN_KEY_SIZE'),
        (SELECT id FROM unified_operation WHERE operation_code = 'ASYMMETRIC_KEYGEN'), 1);
MERGE INTO parameter_policy_algorithm (policy_id, item_value, sort_order) KEY (policy_id, item_value)
VALUES ((SELECT id FROM parameter_policy_rule WHERE rule_id = 'RSA_MIN_KEY_SIZE'), 'RSA', 1);

-- ---------------------------------------------------------------------------------------------
-- FIPS source review
-- ---------------------------------------------------------------------------------------------

-- Java policy (Java-owned): only SOURCE_RULES_AVAILABLE lets Java findings be assessed.
INSERT INTO fips_language_policy (language_id, support_level, runtime_requirement, sort_order)
VALUES ((SELECT id FROM catalog_language WHERE language_code = 'java'), 'SOURCE_RULES_AVAILABLE',
        'A FIPS 140-3 validated JCA provider configured in approved mode.', 10);

-- Violation rule (shared): RSA key generation with a modulus below 2048 bits.
MERGE INTO fips_violation_rule (rule_code, title, description, algorithm_id, variant_code, operation_id,
        purpose_id, violation_type, severity, effective_from, effective_to, source_document, source_url,
        source_section, fix_guidance, minimum_evidence_level, rule_status, sort_order)
KEY (rule_code)
VALUES ('FIPS-RSA-KEYGEN-MIN-2048', 'RSA key generation below 2048 bits',
        'RSA keys shorter than 2048 bits are disallowed for key generation.',
        (SELECT id FROM algorithm WHERE lookup_key = 'RSA'), '',
        (SELECT id FROM fips_operation WHERE operation_code = 'KEY_GENERATE'),
        (SELECT id FROM fips_purpose WHERE purpose_code = 'SECURITY_FUNCTION'),
        'DISALLOWED_KEY_LENGTH', 'HIGH', NULL, NULL, 'NIST SP 800-131A Rev. 2',
        'https://csrc.nist.gov/pubs/sp/800/131/a/r2/final', 'RSA modulus length below 2048 bits is disallowed',
        'Generate RSA keys of at least 2048 bits.', 'RESOLVED_PARAMETER', 'ACTIVE', 10);
MERGE INTO fips_violation_condition (rule_id, sort_order, attribute, comparison_operator, value_number, unit)
KEY (rule_id, sort_order)
VALUES ((SELECT id FROM fips_violation_rule WHERE rule_code = 'FIPS-RSA-KEYGEN-MIN-2048'), 1,
        'keyLength', 'LT', 2048, 'bits');

-- ---------------------------------------------------------------------------------------------
-- Crypto functions, one block per function (all rows below are Java-only: plain INSERTs).
--   crypto_function            api_key = 'java:jca:<class>.<method>' (constructors
--                              '<class>.<SimpleName>'), the key the Java classes hard-code;
--                              asset_type / lifecycle_stage: CREATE starts a group, CONFIGURE
--                              configures it, UTILITY supports it.
--   crypto_function_operation  unified operation; the first one becomes the finding's operation.
--   crypto_function_language   language the function belongs to.
--   ..._grouping_profile       'primary' profile: group role (ROOT, CONFIGURATION, KEY_MATERIAL,
--                              SUPPORT_PARAMETER); context_action NONE (no context tracking, so
--                              no context parameters).
--   ..._group_attach_asset     asset types the function's calls attach to (its own, or the
--                              CIPHER / MAC a key or IV feeds).
--   allerio_rule_binding       'normal:java:<rule id>' of postq-pqc-rules/java/jca/*.yaml, ACTIVE.
-- Not written here, as nothing needs them for these rules: crypto_function_construct (a NONE
-- construct is ignored; add a row only for PADDING, PROTOCOL, ...), and signatures / parameter
-- definitions / defaults (read only to fill a missing parameter from a default).
-- ---------------------------------------------------------------------------------------------

-- Cipher.getInstance(transformation[, provider]): chooses algorithm/mode/padding; starts a CIPHER group.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('java:jca:javax.crypto.Cipher.getInstance', 'java', 'jca',
        'javax.crypto.Cipher.getInstance', 'CIPHER', 'CREATE', 100);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Cipher.getInstance'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Cipher.getInstance'),
        (SELECT id FROM unified_operation WHERE operation_code = 'ASYMMETRIC_ENCRYPTION'), 2);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Cipher.getInstance'),
        (SELECT id FROM catalog_language WHERE language_code = 'java'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Cipher.getInstance'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'java:jca:javax.crypto.Cipher.getInstance' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:java:jca-cipher-getinstance', 'postq-pqc-rules/java/jca/cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Cipher.getInstance'), 'ACTIVE');

-- Cipher.init(opmode, key[, params][, random]): configures the same Cipher object.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('java:jca:javax.crypto.Cipher.init', 'java', 'jca',
        'javax.crypto.Cipher.init', 'CIPHER', 'CONFIGURE', 110);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Cipher.init'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Cipher.init'),
        (SELECT id FROM unified_operation WHERE operation_code = 'ASYMMETRIC_ENCRYPTION'), 2);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Cipher.init'),
        (SELECT id FROM catalog_language WHERE language_code = 'java'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Cipher.init'),
        'primary', 'CONFIGURATION', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'java:jca:javax.crypto.Cipher.init' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:java:jca-cipher-init', 'postq-pqc-rules/java/jca/cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Cipher.init'), 'ACTIVE');

-- new SecretKeySpec(key[, offset, length], algorithm): key material for a Cipher or a Mac.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('java:jca:javax.crypto.spec.SecretKeySpec.SecretKeySpec', 'java', 'jca',
        'javax.crypto.spec.SecretKeySpec.SecretKeySpec', 'SECRET_KEY', 'CREATE', 120);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.spec.SecretKeySpec.SecretKeySpec'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.spec.SecretKeySpec.SecretKeySpec'),
        (SELECT id FROM catalog_language WHERE language_code = 'java'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.spec.SecretKeySpec.SecretKeySpec'),
        'primary', 'KEY_MATERIAL', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'java:jca:javax.crypto.spec.SecretKeySpec.SecretKeySpec' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'java:jca:javax.crypto.spec.SecretKeySpec.SecretKeySpec' AND p.profile_code = 'primary'),
        'MAC', 2);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:java:jca-secretkeyspec', 'postq-pqc-rules/java/jca/secretkeyspec.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.spec.SecretKeySpec.SecretKeySpec'), 'ACTIVE');

-- new IvParameterSpec(iv[, offset, length]): an IV supporting a Cipher.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('java:jca:javax.crypto.spec.IvParameterSpec.IvParameterSpec', 'java', 'jca',
        'javax.crypto.spec.IvParameterSpec.IvParameterSpec', 'IV', 'UTILITY', 130);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.spec.IvParameterSpec.IvParameterSpec'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.spec.IvParameterSpec.IvParameterSpec'),
        (SELECT id FROM catalog_language WHERE language_code = 'java'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.spec.IvParameterSpec.IvParameterSpec'),
        'primary', 'SUPPORT_PARAMETER', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'java:jca:javax.crypto.spec.IvParameterSpec.IvParameterSpec' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:java:jca-ivparameterspec', 'postq-pqc-rules/java/jca/ivparameterspec.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.spec.IvParameterSpec.IvParameterSpec'), 'ACTIVE');

-- KeyPairGenerator.getInstance(algorithm[, provider]): starts a KEY_PAIR_GENERATOR group.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('java:jca:java.security.KeyPairGenerator.getInstance', 'java', 'jca',
        'java.security.KeyPairGenerator.getInstance', 'KEY_PAIR_GENERATOR', 'CREATE', 140);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.KeyPairGenerator.getInstance'),
        (SELECT id FROM unified_operation WHERE operation_code = 'ASYMMETRIC_KEYGEN'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.KeyPairGenerator.getInstance'),
        (SELECT id FROM catalog_language WHERE language_code = 'java'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.KeyPairGenerator.getInstance'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'java:jca:java.security.KeyPairGenerator.getInstance' AND p.profile_code = 'primary'),
        'KEY_PAIR_GENERATOR', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:java:jca-keypairgenerator-getinstance', 'postq-pqc-rules/java/jca/keypairgenerator.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.KeyPairGenerator.getInstance'), 'ACTIVE');

-- KeyPairGenerator.initialize(keySize[, random]): sets the key size of the same generator.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('java:jca:java.security.KeyPairGenerator.initialize', 'java', 'jca',
        'java.security.KeyPairGenerator.initialize', 'KEY_PAIR_GENERATOR', 'CONFIGURE', 150);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.KeyPairGenerator.initialize'),
        (SELECT id FROM unified_operation WHERE operation_code = 'ASYMMETRIC_KEYGEN'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.KeyPairGenerator.initialize'),
        (SELECT id FROM catalog_language WHERE language_code = 'java'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.KeyPairGenerator.initialize'),
        'primary', 'CONFIGURATION', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'java:jca:java.security.KeyPairGenerator.initialize' AND p.profile_code = 'primary'),
        'KEY_PAIR_GENERATOR', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:java:jca-keypairgenerator-initialize', 'postq-pqc-rules/java/jca/keypairgenerator.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.KeyPairGenerator.initialize'), 'ACTIVE');

-- MessageDigest.getInstance(algorithm[, provider]): chooses a digest.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('java:jca:java.security.MessageDigest.getInstance', 'java', 'jca',
        'java.security.MessageDigest.getInstance', 'MESSAGE_DIGEST', 'CREATE', 160);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.MessageDigest.getInstance'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.MessageDigest.getInstance'),
        (SELECT id FROM catalog_language WHERE language_code = 'java'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.MessageDigest.getInstance'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'java:jca:java.security.MessageDigest.getInstance' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:java:jca-messagedigest-getinstance', 'postq-pqc-rules/java/jca/messagedigest.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'java:jca:java.security.MessageDigest.getInstance'), 'ACTIVE');

-- Mac.getInstance(algorithm[, provider]): chooses a MAC.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('java:jca:javax.crypto.Mac.getInstance', 'java', 'jca',
        'javax.crypto.Mac.getInstance', 'MAC', 'CREATE', 170);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Mac.getInstance'),
        (SELECT id FROM unified_operation WHERE operation_code = 'MAC'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Mac.getInstance'),
        (SELECT id FROM catalog_language WHERE language_code = 'java'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Mac.getInstance'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'java:jca:javax.crypto.Mac.getInstance' AND p.profile_code = 'primary'),
        'MAC', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:java:jca-mac-getinstance', 'postq-pqc-rules/java/jca/mac.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'java:jca:javax.crypto.Mac.getInstance'), 'ACTIVE');

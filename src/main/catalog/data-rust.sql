-- Rust catalog data: the rows that let the findings of postq-pqc-rules/rust/ (RustCrypto sha2 and
-- aes-gcm crates) bind to catalog functions and be assessed. Layout as in data-java.sql: shared
-- rows (vocabulary, algorithms) are MERGE INTO ... KEY (<natural key>) so other data files may
-- repeat them; rows owned by Rust (crypto functions and their child rows, rule bindings, the FIPS
-- language policy) are plain INSERTs whose keys carry the language.
--
-- api_key = 'rust:<crate>:<Type>::<function>'; no class hard-codes Rust keys. The algorithm of a
-- call is the binding's algorithm_hint (an algorithm lookup_key).

-- ---------------------------------------------------------------------------------------------
-- Shared vocabulary
-- ---------------------------------------------------------------------------------------------

MERGE INTO catalog_language (language_code) KEY (language_code) VALUES ('rust');

-- ---------------------------------------------------------------------------------------------
-- FIPS source review (Rust-owned)
-- ---------------------------------------------------------------------------------------------

INSERT INTO fips_language_policy (language_id, support_level, runtime_requirement, sort_order)
VALUES ((SELECT id FROM catalog_language WHERE language_code = 'rust'), 'SOURCE_RULES_AVAILABLE',
        'A FIPS 140-3 validated module (e.g. aws-lc-rs built in FIPS mode) used in approved mode; the RustCrypto crates are not validated modules.', 50);

-- ---------------------------------------------------------------------------------------------
-- Crypto functions, one block per function (Rust-owned rows: plain INSERTs).
--   ..._grouping_profile           'primary', group role ROOT, context_action NONE.
--   allerio_rule_binding           'normal:rust:<rule id>', ACTIVE.
-- ---------------------------------------------------------------------------------------------

-- sha2::Sha256::new(): creates a SHA-256 hasher (Digest trait).
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('rust:sha2:Sha256::new', 'rust', 'sha2', 'Sha256::new', 'MESSAGE_DIGEST', 'CREATE', 500);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:sha2:Sha256::new'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:sha2:Sha256::new'),
        (SELECT id FROM catalog_language WHERE language_code = 'rust'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:sha2:Sha256::new'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'rust:sha2:Sha256::new' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:rust:rust-sha2-sha256-new', 'postq-pqc-rules/rust/sha2/sha256.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'rust:sha2:Sha256::new'), 'ACTIVE', 'SHA-256');

-- sha2::Sha256::digest(data): hashes data with SHA-256 in one call.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('rust:sha2:Sha256::digest', 'rust', 'sha2', 'Sha256::digest', 'MESSAGE_DIGEST', 'CREATE', 510);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:sha2:Sha256::digest'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:sha2:Sha256::digest'),
        (SELECT id FROM catalog_language WHERE language_code = 'rust'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:sha2:Sha256::digest'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'rust:sha2:Sha256::digest' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:sha2:Sha256::digest'), 1,
        'data', 'BYTES', 'Input to hash.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:rust:rust-sha2-sha256-digest', 'postq-pqc-rules/rust/sha2/sha256.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'rust:sha2:Sha256::digest'), 'ACTIVE', 'SHA-256');

-- aes_gcm::Aes256Gcm::new(key): creates an AES-256-GCM cipher (KeyInit trait). The binding names
-- the signature, whose catalog defaults supply the mode and key size the type fixes.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('rust:aes-gcm:Aes256Gcm::new', 'rust', 'aes-gcm', 'Aes256Gcm::new', 'CIPHER', 'CREATE', 520);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:aes-gcm:Aes256Gcm::new'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:aes-gcm:Aes256Gcm::new'),
        (SELECT id FROM catalog_language WHERE language_code = 'rust'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:aes-gcm:Aes256Gcm::new'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'rust:aes-gcm:Aes256Gcm::new' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:aes-gcm:Aes256Gcm::new'), 1,
        'key', 'BYTES', '256-bit key.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:aes-gcm:Aes256Gcm::new'), 2,
        'mode', 'STRING', 'Mode of operation.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:aes-gcm:Aes256Gcm::new'), 3,
        'keySize', 'INTEGER', 'Key length in bits.');
INSERT INTO crypto_function_signature (function_id, signature_key, display_signature, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'rust:aes-gcm:Aes256Gcm::new'),
        'rust:aes-gcm:Aes256Gcm::new(&Key<Aes256Gcm>)', 'fn Aes256Gcm::new(key: &Key<Aes256Gcm>) -> Aes256Gcm', 1);
INSERT INTO crypto_function_signature_parameter (signature_id, parameter_definition_id)
VALUES ((SELECT id FROM crypto_function_signature WHERE signature_key = 'rust:aes-gcm:Aes256Gcm::new(&Key<Aes256Gcm>)'),
        (SELECT d.id FROM crypto_function_parameter_definition d JOIN crypto_function f ON f.id = d.function_id
         WHERE f.api_key = 'rust:aes-gcm:Aes256Gcm::new' AND d.semantic_name = 'mode'));
INSERT INTO crypto_function_parameter_default (signature_parameter_id, default_value, algorithm_id,
        confidence, rationale, applicability, resolution_policy)
VALUES ((SELECT sp.id FROM crypto_function_signature_parameter sp
         JOIN crypto_function_signature s ON s.id = sp.signature_id
         JOIN crypto_function_parameter_definition d ON d.id = sp.parameter_definition_id
         WHERE s.signature_key = 'rust:aes-gcm:Aes256Gcm::new(&Key<Aes256Gcm>)' AND d.semantic_name = 'mode'),
        'GCM', NULL, 'HIGH',
        'aes-gcm crate: Aes256Gcm is AES with a 256-bit key in GCM mode.', 'ACTIVE', 'APPLY_WHEN_MISSING');
INSERT INTO crypto_function_signature_parameter (signature_id, parameter_definition_id)
VALUES ((SELECT id FROM crypto_function_signature WHERE signature_key = 'rust:aes-gcm:Aes256Gcm::new(&Key<Aes256Gcm>)'),
        (SELECT d.id FROM crypto_function_parameter_definition d JOIN crypto_function f ON f.id = d.function_id
         WHERE f.api_key = 'rust:aes-gcm:Aes256Gcm::new' AND d.semantic_name = 'keySize'));
INSERT INTO crypto_function_parameter_default (signature_parameter_id, default_value, algorithm_id,
        confidence, rationale, applicability, resolution_policy)
VALUES ((SELECT sp.id FROM crypto_function_signature_parameter sp
         JOIN crypto_function_signature s ON s.id = sp.signature_id
         JOIN crypto_function_parameter_definition d ON d.id = sp.parameter_definition_id
         WHERE s.signature_key = 'rust:aes-gcm:Aes256Gcm::new(&Key<Aes256Gcm>)' AND d.semantic_name = 'keySize'),
        '256', NULL, 'HIGH',
        'aes-gcm crate: Aes256Gcm is AES with a 256-bit key in GCM mode.', 'ACTIVE', 'APPLY_WHEN_MISSING');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, signature_id, binding_status, arity, algorithm_hint)
VALUES ('normal:rust:rust-aes-gcm-aes256gcm-new', 'postq-pqc-rules/rust/aes-gcm/aes256gcm.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'rust:aes-gcm:Aes256Gcm::new'),
        (SELECT id FROM crypto_function_signature WHERE signature_key = 'rust:aes-gcm:Aes256Gcm::new(&Key<Aes256Gcm>)'),
        'ACTIVE', 1, 'AES');

-- C and C++ catalog data: the rows that let the findings of postq-pqc-rules/c/ and
-- postq-pqc-rules/cpp/ (OpenSSL EVP ciphers, Libgcrypt cipher handles) bind to catalog functions
-- and be assessed. Layout as in data-java.sql: shared rows (vocabulary, algorithms and their child
-- rows) are MERGE INTO ... KEY (<natural key>) so other data files may repeat them; rows owned by
-- C/C++ (crypto functions and their child rows, rule bindings, FIPS language policies) are plain
-- INSERTs whose keys carry the language.
--
-- C++ has no functions of its own: a .cpp finding's rule id resolves to 'normal:cpp:<rule id>',
-- and those bindings point at the same 'c:...' functions as the C ones. OpenSslContextParameters
-- builds the cipher default key from the api key's first segment ('c:openssl:EVP_aes_256_gcm'),
-- so the OpenSSL functions of both languages live under 'c:openssl:'.

-- ---------------------------------------------------------------------------------------------
-- Shared vocabulary
-- ---------------------------------------------------------------------------------------------

MERGE INTO catalog_language (language_code) KEY (language_code) VALUES ('c');
MERGE INTO catalog_language (language_code) KEY (language_code) VALUES ('cpp');

-- ---------------------------------------------------------------------------------------------
-- Algorithms
-- ---------------------------------------------------------------------------------------------

-- Libgcrypt cipher algorithm constants (gcry_cipher_open's algo argument).
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('GCRY_CIPHER_AES', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('GCRY_CIPHER_AES128', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('GCRY_CIPHER_AES192', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('GCRY_CIPHER_AES256', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));

-- ---------------------------------------------------------------------------------------------
-- FIPS source review (C/C++-owned): the language is taken from the file name, so .c/.h and
-- .cpp/.cc/.cxx/.hpp files each need their policy.
-- ---------------------------------------------------------------------------------------------

INSERT INTO fips_language_policy (language_id, support_level, runtime_requirement, sort_order)
VALUES ((SELECT id FROM catalog_language WHERE language_code = 'c'), 'SOURCE_RULES_AVAILABLE',
        'A FIPS 140-3 validated cryptographic module (e.g. the OpenSSL 3 FIPS provider, or Libgcrypt in FIPS mode) used in approved mode.', 30);
INSERT INTO fips_language_policy (language_id, support_level, runtime_requirement, sort_order)
VALUES ((SELECT id FROM catalog_language WHERE language_code = 'cpp'), 'SOURCE_RULES_AVAILABLE',
        'A FIPS 140-3 validated cryptographic module (e.g. the OpenSSL 3 FIPS provider, or Libgcrypt in FIPS mode) used in approved mode.', 31);

-- ---------------------------------------------------------------------------------------------
-- Crypto functions, one block per function (C/C++-owned rows: plain INSERTs).
--   crypto_function                 api_key = 'c:<library>:<C function name>', the key
--                                   OpenSslContextParameters and LibgcryptCipherRule expect
--                                   (library 'openssl' / 'libgcrypt', name the C identifier).
--   crypto_function_language        c and cpp.
--   ..._grouping_profile            'primary'. The EVP init calls have context_action CONFIGURE:
--                                   they configure an EVP_CIPHER_CTX whose native scope the
--                                   OBJECT_SCOPE_TRACE rules of evp-cipher-context.yaml prove, and
--                                   OpenSslContextParameters only refines such context findings.
--   ..._parameter_definition        the parameter names the rules capture.
--   allerio_rule_binding            'normal:c:<rule id>' and 'normal:cpp:<rule id>', ACTIVE.
-- ---------------------------------------------------------------------------------------------

-- EVP_EncryptInit_ex(ctx, cipher, impl, key, iv): configures ctx to encrypt. cipher, key and iv (and the
-- algorithm, mode and keySize OpenSslContextParameters derives from the cipher) stay set on the
-- context, so they have CONTEXT lifetime and the group's values reach the finding.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('c:openssl:EVP_EncryptInit_ex', 'c', 'openssl', 'EVP_EncryptInit_ex', 'CIPHER', 'CREATE', 300);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_EncryptInit_ex'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_EncryptInit_ex'),
        (SELECT id FROM catalog_language WHERE language_code = 'c'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_EncryptInit_ex'),
        (SELECT id FROM catalog_language WHERE language_code = 'cpp'), 2);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_EncryptInit_ex'),
        'primary', 'ROOT', 'CONFIGURE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_EncryptInit_ex' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_EncryptInit_ex' AND p.profile_code = 'primary'),
        'cipher', 'CONTEXT', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_EncryptInit_ex' AND p.profile_code = 'primary'),
        'key', 'CONTEXT', 2);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_EncryptInit_ex' AND p.profile_code = 'primary'),
        'iv', 'CONTEXT', 3);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_EncryptInit_ex' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 4);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_EncryptInit_ex' AND p.profile_code = 'primary'),
        'mode', 'CONTEXT', 5);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_EncryptInit_ex' AND p.profile_code = 'primary'),
        'keySize', 'CONTEXT', 6);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_EncryptInit_ex'), 1,
        'cipher', 'EVP_CIPHER', 'Cipher, e.g. EVP_aes_256_gcm(); NULL keeps the context''s cipher.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_EncryptInit_ex'), 2,
        'impl', 'ENGINE', 'Engine implementing the cipher; NULL for the default implementation.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_EncryptInit_ex'), 3,
        'key', 'BYTES', 'Symmetric key; NULL keeps the context''s key.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_EncryptInit_ex'), 4,
        'iv', 'BYTES', 'Initialisation vector or nonce; NULL keeps the context''s IV.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:c:openssl-evp-encryptinit-ex', 'postq-pqc-rules/c/openssl/evp-cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_EncryptInit_ex'), 'ACTIVE');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:cpp:openssl-evp-encryptinit-ex', 'postq-pqc-rules/cpp/openssl/evp-cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_EncryptInit_ex'), 'ACTIVE');

-- EVP_DecryptInit_ex(ctx, cipher, impl, key, iv): configures ctx to decrypt. cipher, key and iv (and the
-- algorithm, mode and keySize OpenSslContextParameters derives from the cipher) stay set on the
-- context, so they have CONTEXT lifetime and the group's values reach the finding.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('c:openssl:EVP_DecryptInit_ex', 'c', 'openssl', 'EVP_DecryptInit_ex', 'CIPHER', 'CREATE', 310);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_DecryptInit_ex'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_DecryptInit_ex'),
        (SELECT id FROM catalog_language WHERE language_code = 'c'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_DecryptInit_ex'),
        (SELECT id FROM catalog_language WHERE language_code = 'cpp'), 2);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_DecryptInit_ex'),
        'primary', 'ROOT', 'CONFIGURE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_DecryptInit_ex' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_DecryptInit_ex' AND p.profile_code = 'primary'),
        'cipher', 'CONTEXT', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_DecryptInit_ex' AND p.profile_code = 'primary'),
        'key', 'CONTEXT', 2);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_DecryptInit_ex' AND p.profile_code = 'primary'),
        'iv', 'CONTEXT', 3);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_DecryptInit_ex' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 4);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_DecryptInit_ex' AND p.profile_code = 'primary'),
        'mode', 'CONTEXT', 5);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_DecryptInit_ex' AND p.profile_code = 'primary'),
        'keySize', 'CONTEXT', 6);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_DecryptInit_ex'), 1,
        'cipher', 'EVP_CIPHER', 'Cipher, e.g. EVP_aes_256_gcm(); NULL keeps the context''s cipher.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_DecryptInit_ex'), 2,
        'impl', 'ENGINE', 'Engine implementing the cipher; NULL for the default implementation.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_DecryptInit_ex'), 3,
        'key', 'BYTES', 'Symmetric key; NULL keeps the context''s key.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_DecryptInit_ex'), 4,
        'iv', 'BYTES', 'Initialisation vector or nonce; NULL keeps the context''s IV.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:c:openssl-evp-decryptinit-ex', 'postq-pqc-rules/c/openssl/evp-cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_DecryptInit_ex'), 'ACTIVE');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:cpp:openssl-evp-decryptinit-ex', 'postq-pqc-rules/cpp/openssl/evp-cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_DecryptInit_ex'), 'ACTIVE');

-- EVP_aes_256_gcm(): the cipher object passed to EVP_EncryptInit_ex / EVP_DecryptInit_ex. Not a rule
-- target itself: its defaults (AES, GCM, 256-bit key) are what OpenSslContextParameters adds
-- to a context initialised with EVP_aes_256_gcm().
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('c:openssl:EVP_aes_256_gcm', 'c', 'openssl', 'EVP_aes_256_gcm', 'CIPHER', 'UTILITY', 320);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_256_gcm'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_256_gcm'),
        (SELECT id FROM catalog_language WHERE language_code = 'c'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_256_gcm'),
        (SELECT id FROM catalog_language WHERE language_code = 'cpp'), 2);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_256_gcm'),
        'primary', 'SUPPORT_PARAMETER', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_aes_256_gcm' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_256_gcm'), 1,
        'algorithm', 'ALGORITHM', 'Block cipher algorithm.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_256_gcm'), 2,
        'mode', 'STRING', 'Mode of operation.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_256_gcm'), 3,
        'keySize', 'INTEGER', 'Key length in bits.');
INSERT INTO crypto_function_signature (function_id, signature_key, display_signature, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_256_gcm'),
        'c:openssl:EVP_aes_256_gcm()', 'const EVP_CIPHER *EVP_aes_256_gcm(void)', 1);
INSERT INTO crypto_function_signature_parameter (signature_id, parameter_definition_id)
VALUES ((SELECT id FROM crypto_function_signature WHERE signature_key = 'c:openssl:EVP_aes_256_gcm()'),
        (SELECT d.id FROM crypto_function_parameter_definition d JOIN crypto_function f ON f.id = d.function_id
         WHERE f.api_key = 'c:openssl:EVP_aes_256_gcm' AND d.semantic_name = 'algorithm'));
INSERT INTO crypto_function_parameter_default (signature_parameter_id, default_value, algorithm_id,
        confidence, rationale, applicability, resolution_policy)
VALUES ((SELECT sp.id FROM crypto_function_signature_parameter sp
         JOIN crypto_function_signature s ON s.id = sp.signature_id
         JOIN crypto_function_parameter_definition d ON d.id = sp.parameter_definition_id
         WHERE s.signature_key = 'c:openssl:EVP_aes_256_gcm()' AND d.semantic_name = 'algorithm'),
        NULL, (SELECT id FROM algorithm WHERE lookup_key = 'AES'), 'HIGH',
        'OpenSSL EVP_EncryptInit(3): EVP_aes_256_gcm() is AES with a 256-bit key in GCM mode.', 'ACTIVE', 'APPLY_WHEN_MISSING');
INSERT INTO crypto_function_signature_parameter (signature_id, parameter_definition_id)
VALUES ((SELECT id FROM crypto_function_signature WHERE signature_key = 'c:openssl:EVP_aes_256_gcm()'),
        (SELECT d.id FROM crypto_function_parameter_definition d JOIN crypto_function f ON f.id = d.function_id
         WHERE f.api_key = 'c:openssl:EVP_aes_256_gcm' AND d.semantic_name = 'mode'));
INSERT INTO crypto_function_parameter_default (signature_parameter_id, default_value, algorithm_id,
        confidence, rationale, applicability, resolution_policy)
VALUES ((SELECT sp.id FROM crypto_function_signature_parameter sp
         JOIN crypto_function_signature s ON s.id = sp.signature_id
         JOIN crypto_function_parameter_definition d ON d.id = sp.parameter_definition_id
         WHERE s.signature_key = 'c:openssl:EVP_aes_256_gcm()' AND d.semantic_name = 'mode'),
        'GCM', NULL, 'HIGH',
        'OpenSSL EVP_EncryptInit(3): EVP_aes_256_gcm() is AES with a 256-bit key in GCM mode.', 'ACTIVE', 'APPLY_WHEN_MISSING');
INSERT INTO crypto_function_signature_parameter (signature_id, parameter_definition_id)
VALUES ((SELECT id FROM crypto_function_signature WHERE signature_key = 'c:openssl:EVP_aes_256_gcm()'),
        (SELECT d.id FROM crypto_function_parameter_definition d JOIN crypto_function f ON f.id = d.function_id
         WHERE f.api_key = 'c:openssl:EVP_aes_256_gcm' AND d.semantic_name = 'keySize'));
INSERT INTO crypto_function_parameter_default (signature_parameter_id, default_value, algorithm_id,
        confidence, rationale, applicability, resolution_policy)
VALUES ((SELECT sp.id FROM crypto_function_signature_parameter sp
         JOIN crypto_function_signature s ON s.id = sp.signature_id
         JOIN crypto_function_parameter_definition d ON d.id = sp.parameter_definition_id
         WHERE s.signature_key = 'c:openssl:EVP_aes_256_gcm()' AND d.semantic_name = 'keySize'),
        '256', NULL, 'HIGH',
        'OpenSSL EVP_EncryptInit(3): EVP_aes_256_gcm() is AES with a 256-bit key in GCM mode.', 'ACTIVE', 'APPLY_WHEN_MISSING');

-- EVP_aes_128_cbc(): the cipher object passed to EVP_EncryptInit_ex / EVP_DecryptInit_ex. Not a rule
-- target itself: its defaults (AES, CBC, 128-bit key) are what OpenSslContextParameters adds
-- to a context initialised with EVP_aes_128_cbc().
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('c:openssl:EVP_aes_128_cbc', 'c', 'openssl', 'EVP_aes_128_cbc', 'CIPHER', 'UTILITY', 330);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_128_cbc'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_128_cbc'),
        (SELECT id FROM catalog_language WHERE language_code = 'c'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_128_cbc'),
        (SELECT id FROM catalog_language WHERE language_code = 'cpp'), 2);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_128_cbc'),
        'primary', 'SUPPORT_PARAMETER', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:openssl:EVP_aes_128_cbc' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_128_cbc'), 1,
        'algorithm', 'ALGORITHM', 'Block cipher algorithm.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_128_cbc'), 2,
        'mode', 'STRING', 'Mode of operation.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_128_cbc'), 3,
        'keySize', 'INTEGER', 'Key length in bits.');
INSERT INTO crypto_function_signature (function_id, signature_key, display_signature, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:openssl:EVP_aes_128_cbc'),
        'c:openssl:EVP_aes_128_cbc()', 'const EVP_CIPHER *EVP_aes_128_cbc(void)', 1);
INSERT INTO crypto_function_signature_parameter (signature_id, parameter_definition_id)
VALUES ((SELECT id FROM crypto_function_signature WHERE signature_key = 'c:openssl:EVP_aes_128_cbc()'),
        (SELECT d.id FROM crypto_function_parameter_definition d JOIN crypto_function f ON f.id = d.function_id
         WHERE f.api_key = 'c:openssl:EVP_aes_128_cbc' AND d.semantic_name = 'algorithm'));
INSERT INTO crypto_function_parameter_default (signature_parameter_id, default_value, algorithm_id,
        confidence, rationale, applicability, resolution_policy)
VALUES ((SELECT sp.id FROM crypto_function_signature_parameter sp
         JOIN crypto_function_signature s ON s.id = sp.signature_id
         JOIN crypto_function_parameter_definition d ON d.id = sp.parameter_definition_id
         WHERE s.signature_key = 'c:openssl:EVP_aes_128_cbc()' AND d.semantic_name = 'algorithm'),
        NULL, (SELECT id FROM algorithm WHERE lookup_key = 'AES'), 'HIGH',
        'OpenSSL EVP_EncryptInit(3): EVP_aes_128_cbc() is AES with a 128-bit key in CBC mode.', 'ACTIVE', 'APPLY_WHEN_MISSING');
INSERT INTO crypto_function_signature_parameter (signature_id, parameter_definition_id)
VALUES ((SELECT id FROM crypto_function_signature WHERE signature_key = 'c:openssl:EVP_aes_128_cbc()'),
        (SELECT d.id FROM crypto_function_parameter_definition d JOIN crypto_function f ON f.id = d.function_id
         WHERE f.api_key = 'c:openssl:EVP_aes_128_cbc' AND d.semantic_name = 'mode'));
INSERT INTO crypto_function_parameter_default (signature_parameter_id, default_value, algorithm_id,
        confidence, rationale, applicability, resolution_policy)
VALUES ((SELECT sp.id FROM crypto_function_signature_parameter sp
         JOIN crypto_function_signature s ON s.id = sp.signature_id
         JOIN crypto_function_parameter_definition d ON d.id = sp.parameter_definition_id
         WHERE s.signature_key = 'c:openssl:EVP_aes_128_cbc()' AND d.semantic_name = 'mode'),
        'CBC', NULL, 'HIGH',
        'OpenSSL EVP_EncryptInit(3): EVP_aes_128_cbc() is AES with a 128-bit key in CBC mode.', 'ACTIVE', 'APPLY_WHEN_MISSING');
INSERT INTO crypto_function_signature_parameter (signature_id, parameter_definition_id)
VALUES ((SELECT id FROM crypto_function_signature WHERE signature_key = 'c:openssl:EVP_aes_128_cbc()'),
        (SELECT d.id FROM crypto_function_parameter_definition d JOIN crypto_function f ON f.id = d.function_id
         WHERE f.api_key = 'c:openssl:EVP_aes_128_cbc' AND d.semantic_name = 'keySize'));
INSERT INTO crypto_function_parameter_default (signature_parameter_id, default_value, algorithm_id,
        confidence, rationale, applicability, resolution_policy)
VALUES ((SELECT sp.id FROM crypto_function_signature_parameter sp
         JOIN crypto_function_signature s ON s.id = sp.signature_id
         JOIN crypto_function_parameter_definition d ON d.id = sp.parameter_definition_id
         WHERE s.signature_key = 'c:openssl:EVP_aes_128_cbc()' AND d.semantic_name = 'keySize'),
        '128', NULL, 'HIGH',
        'OpenSSL EVP_EncryptInit(3): EVP_aes_128_cbc() is AES with a 128-bit key in CBC mode.', 'ACTIVE', 'APPLY_WHEN_MISSING');

-- gcry_cipher_open(&hd, algo, mode, flags): opens a cipher handle for an algorithm and mode.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('c:libgcrypt:gcry_cipher_open', 'c', 'libgcrypt', 'gcry_cipher_open', 'CIPHER', 'CREATE', 340);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:libgcrypt:gcry_cipher_open'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:libgcrypt:gcry_cipher_open'),
        (SELECT id FROM catalog_language WHERE language_code = 'c'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:libgcrypt:gcry_cipher_open'),
        (SELECT id FROM catalog_language WHERE language_code = 'cpp'), 2);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:libgcrypt:gcry_cipher_open'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'c:libgcrypt:gcry_cipher_open' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:libgcrypt:gcry_cipher_open'), 1,
        'algorithm', 'ALGORITHM', 'Cipher algorithm constant, e.g. GCRY_CIPHER_AES256.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:libgcrypt:gcry_cipher_open'), 2,
        'mode', 'STRING', 'Cipher mode constant, e.g. GCRY_CIPHER_MODE_GCM.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'c:libgcrypt:gcry_cipher_open'), 3,
        'flags', 'INTEGER', 'GCRY_CIPHER_SECURE, GCRY_CIPHER_ENABLE_SYNC, ... or 0.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:c:libgcrypt-cipher-open', 'postq-pqc-rules/c/libgcrypt/cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'c:libgcrypt:gcry_cipher_open'), 'ACTIVE');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:cpp:libgcrypt-cipher-open', 'postq-pqc-rules/cpp/libgcrypt/cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'c:libgcrypt:gcry_cipher_open'), 'ACTIVE');

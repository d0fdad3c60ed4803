-- Go catalog data: the rows that let the findings of postq-pqc-rules/go/crypto/ (crypto/md5,
-- crypto/sha256, crypto/aes, crypto/cipher) bind to catalog functions and be assessed. Same layout
-- as data-java.sql: shared rows (language, operations, algorithms) are MERGEd on their natural
-- keys, Go-owned rows (functions, bindings, the FIPS language policy) are plain INSERTs.

-- ---------------------------------------------------------------------------------------------
-- Shared vocabulary
-- ---------------------------------------------------------------------------------------------

MERGE INTO catalog_language (language_code) KEY (language_code) VALUES ('go');

-- ---------------------------------------------------------------------------------------------
-- FIPS source review
-- ---------------------------------------------------------------------------------------------

-- Go policy (Go-owned): the standard library crypto packages.
INSERT INTO fips_language_policy (language_id, support_level, runtime_requirement, sort_order)
VALUES ((SELECT id FROM catalog_language WHERE language_code = 'go'), 'SOURCE_RULES_AVAILABLE',
        'A Go toolchain whose crypto packages run as a FIPS 140-3 validated module in FIPS mode (the Go Cryptographic Module with GODEBUG=fips140=on, or a BoringCrypto build).', 20);

-- ---------------------------------------------------------------------------------------------
-- Crypto functions, one block per function (go-only rows: plain INSERTs)
-- ---------------------------------------------------------------------------------------------
-- crypto_function  api_key = 'go:crypto:<name>', the keys GoHashContextRule and GoCipherContextRule
--                  hard-code (crypto.md5.New, crypto.sha256.New, Hash.Write, crypto.aes.NewCipher,
--                  crypto.cipher.NewGCM).
-- grouping profile md5.New / sha256.New open a hash context (NEW) keeping the digest algorithm
--                  (CONTEXT lifetime), which Hash.Write uses (USE);
--                  aes.NewCipher and cipher.NewGCM open cipher contexts (NEW) keeping algorithm and
--                  key (CONTEXT lifetime). The contexts come from the object-scope traces in
--                  postq-pqc-rules/go/crypto/context.yaml.
-- parameter definitions: the parameter names the rules report.
-- allerio_rule_binding 'normal:go:<rule id>', ACTIVE; algorithm_hint names the algorithm a
--                  factory fixes.

-- md5.New(): creates an MD5 hash.Hash; starts a hash context (GoHashContextRule factory).
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('go:crypto:crypto.md5.New', 'go', 'crypto',
        'crypto.md5.New', 'MESSAGE_DIGEST', 'CREATE', 200);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.md5.New'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.md5.New'),
        (SELECT id FROM catalog_language WHERE language_code = 'go'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.md5.New'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.md5.New' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.md5.New' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:go:go-crypto-md5-new', 'postq-pqc-rules/go/crypto/md5.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.md5.New'), 'ACTIVE', 'MD5');

-- sha256.New(): creates a SHA-256 hash.Hash; starts a hash context (GoHashContextRule factory).
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('go:crypto:crypto.sha256.New', 'go', 'crypto',
        'crypto.sha256.New', 'MESSAGE_DIGEST', 'CREATE', 201);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.sha256.New'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.sha256.New'),
        (SELECT id FROM catalog_language WHERE language_code = 'go'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.sha256.New'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.sha256.New' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.sha256.New' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:go:go-crypto-sha256-new', 'postq-pqc-rules/go/crypto/sha256.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.sha256.New'), 'ACTIVE', 'SHA-256');

-- hash.Hash Write(data) on a hash from md5.New / sha256.New: feeds the hash. No operation of
-- its own: GoHashContextRule classifies it from the factory of the hash (HASHING or MAC).
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('go:crypto:Hash.Write', 'go', 'crypto',
        'Hash.Write', 'MESSAGE_DIGEST', 'UPDATE', 202);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:Hash.Write'),
        (SELECT id FROM catalog_language WHERE language_code = 'go'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:Hash.Write'),
        'primary', 'UPDATE', 'USE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:Hash.Write' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:Hash.Write' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:Hash.Write'), 1,
        'data', '[]byte', 'Data written into the hash.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:go:go-crypto-hash-write', 'postq-pqc-rules/go/crypto/hash.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'go:crypto:Hash.Write'), 'ACTIVE');

-- aes.NewCipher(key): creates an AES cipher.Block; starts a cipher context holding the
-- algorithm and the key, which a GCM wrapper takes over (GoCipherContextRule).
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('go:crypto:crypto.aes.NewCipher', 'go', 'crypto',
        'crypto.aes.NewCipher', 'CIPHER', 'CREATE', 210);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.aes.NewCipher'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.aes.NewCipher'),
        (SELECT id FROM catalog_language WHERE language_code = 'go'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.aes.NewCipher'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.aes.NewCipher' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.aes.NewCipher' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.aes.NewCipher' AND p.profile_code = 'primary'),
        'key', 'CONTEXT', 2);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.aes.NewCipher'), 1,
        'key', '[]byte', 'AES key of 16, 24 or 32 bytes.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:go:go-crypto-aes-newcipher', 'postq-pqc-rules/go/crypto/aes.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.aes.NewCipher'), 'ACTIVE', 'AES');

-- cipher.NewGCM(block): wraps a block cipher in GCM mode, giving a cipher.AEAD; starts a
-- context that takes the algorithm and key of the wrapped cipher (context relation 'cipher',
-- postq-pqc-rules/go/crypto/context.yaml).
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('go:crypto:crypto.cipher.NewGCM', 'go', 'crypto',
        'crypto.cipher.NewGCM', 'CIPHER', 'CREATE', 211);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.cipher.NewGCM'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.cipher.NewGCM'),
        (SELECT id FROM catalog_language WHERE language_code = 'go'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.cipher.NewGCM'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.cipher.NewGCM' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.cipher.NewGCM' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.cipher.NewGCM' AND p.profile_code = 'primary'),
        'key', 'CONTEXT', 2);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'go:crypto:crypto.cipher.NewGCM' AND p.profile_code = 'primary'),
        'mode', 'CONTEXT', 3);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.cipher.NewGCM'), 1,
        'cipher', 'cipher.Block', 'The block cipher wrapped, e.g. from aes.NewCipher.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.cipher.NewGCM'), 2,
        'mode', 'string', 'Mode of operation, GCM.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:go:go-crypto-cipher-newgcm', 'postq-pqc-rules/go/crypto/cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'go:crypto:crypto.cipher.NewGCM'), 'ACTIVE');

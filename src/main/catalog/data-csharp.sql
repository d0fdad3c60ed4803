-- C# catalog data: the rows that let the findings of postq-pqc-rules/csharp/cryptography/*.yaml
-- (System.Security.Cryptography hashing and HMAC) bind to catalog functions and be assessed.
-- Layout as in data-java.sql: shared rows (vocabulary, algorithms) are MERGE INTO ... KEY
-- (<natural key>) so other data files may repeat them; rows owned by C# (crypto functions and their
-- child rows, rule bindings, the FIPS language policy) are plain INSERTs whose keys carry the
-- language.
--
-- api_key = 'csharp:cryptography:<namespace>.<class>.<member>' (constructors
-- '<namespace>.<class>.<class>'): the keys CSharpContextClassifier hard-codes. library is
-- 'cryptography', the prepass library name, and declared_language 'csharp', which
-- CsharpKeyLiteralCweRule checks. The algorithm of a Create() or constructor call is the binding's
-- algorithm_hint (an algorithm lookup_key).

-- ---------------------------------------------------------------------------------------------
-- Shared vocabulary
-- ---------------------------------------------------------------------------------------------

MERGE INTO catalog_language (language_code) KEY (language_code) VALUES ('csharp');

-- ---------------------------------------------------------------------------------------------
-- FIPS source review (C#-owned)
-- ---------------------------------------------------------------------------------------------

INSERT INTO fips_language_policy (language_id, support_level, runtime_requirement, sort_order)
VALUES ((SELECT id FROM catalog_language WHERE language_code = 'csharp'), 'SOURCE_RULES_AVAILABLE',
        'A FIPS 140-3 validated module under System.Security.Cryptography (Windows CNG with the FIPS policy on, or the OpenSSL FIPS provider on Linux) used in approved mode.', 40);

-- ---------------------------------------------------------------------------------------------
-- Crypto functions, one block per function (C#-owned rows: plain INSERTs).
--   asset_type / lifecycle_stage   MESSAGE_DIGEST / MAC objects are created (CREATE, group role
--                                  ROOT); ComputeHash uses one up (TERMINAL, ends the group) and
--                                  attaches to either.
--   ..._grouping_profile           'primary'. Create() and the HMAC constructor open a context
--                                  (context_action NEW) that ComputeHash uses (USE); the context
--                                  is the local whose native scope the OBJECT_SCOPE_TRACE rules of
--                                  hash-context.yaml prove, so CSharpContextClassifier classifies
--                                  ComputeHash from the creating call (MAC for an HMAC).
--   allerio_rule_binding           'normal:csharp:<rule id>', ACTIVE.
-- ---------------------------------------------------------------------------------------------

-- MD5.Create(): creates a MD5 hash algorithm instance.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('csharp:cryptography:System.Security.Cryptography.MD5.Create', 'csharp', 'cryptography', 'System.Security.Cryptography.MD5.Create', 'MESSAGE_DIGEST', 'CREATE', 400);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.MD5.Create'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.MD5.Create'),
        (SELECT id FROM catalog_language WHERE language_code = 'csharp'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.MD5.Create'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'csharp:cryptography:System.Security.Cryptography.MD5.Create' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:csharp:csharp-md5-create', 'postq-pqc-rules/csharp/cryptography/hashalgorithm.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.MD5.Create'), 'ACTIVE', 'MD5');

-- SHA1.Create(): creates a SHA-1 hash algorithm instance.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('csharp:cryptography:System.Security.Cryptography.SHA1.Create', 'csharp', 'cryptography', 'System.Security.Cryptography.SHA1.Create', 'MESSAGE_DIGEST', 'CREATE', 410);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.SHA1.Create'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.SHA1.Create'),
        (SELECT id FROM catalog_language WHERE language_code = 'csharp'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.SHA1.Create'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'csharp:cryptography:System.Security.Cryptography.SHA1.Create' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:csharp:csharp-sha1-create', 'postq-pqc-rules/csharp/cryptography/hashalgorithm.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.SHA1.Create'), 'ACTIVE', 'SHA-1');

-- SHA256.Create(): creates a SHA-256 hash algorithm instance.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('csharp:cryptography:System.Security.Cryptography.SHA256.Create', 'csharp', 'cryptography', 'System.Security.Cryptography.SHA256.Create', 'MESSAGE_DIGEST', 'CREATE', 420);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.SHA256.Create'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.SHA256.Create'),
        (SELECT id FROM catalog_language WHERE language_code = 'csharp'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.SHA256.Create'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'csharp:cryptography:System.Security.Cryptography.SHA256.Create' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:csharp:csharp-sha256-create', 'postq-pqc-rules/csharp/cryptography/hashalgorithm.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.SHA256.Create'), 'ACTIVE', 'SHA-256');

-- HashAlgorithm.ComputeHash(buffer[, offset, count]): hashes a buffer with a hash or HMAC instance.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, ends_operation_group, sort_order)
VALUES ('csharp:cryptography:System.Security.Cryptography.HashAlgorithm.ComputeHash', 'csharp', 'cryptography', 'System.Security.Cryptography.HashAlgorithm.ComputeHash', 'MESSAGE_DIGEST', 'TERMINAL', TRUE, 430);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.HashAlgorithm.ComputeHash'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.HashAlgorithm.ComputeHash'),
        (SELECT id FROM catalog_language WHERE language_code = 'csharp'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.HashAlgorithm.ComputeHash'),
        'primary', 'TERMINAL', 'USE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'csharp:cryptography:System.Security.Cryptography.HashAlgorithm.ComputeHash' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'csharp:cryptography:System.Security.Cryptography.HashAlgorithm.ComputeHash' AND p.profile_code = 'primary'),
        'MAC', 2);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.HashAlgorithm.ComputeHash'), 1,
        'data', 'BYTES', 'Input to hash.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:csharp:csharp-hashalgorithm-computehash', 'postq-pqc-rules/csharp/cryptography/hashalgorithm.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.HashAlgorithm.ComputeHash'), 'ACTIVE');

-- new HMACSHA256([key]): creates an HMAC-SHA256 with a key (CsharpKeyLiteralCweRule reads 'key').
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('csharp:cryptography:System.Security.Cryptography.HMACSHA256.HMACSHA256', 'csharp', 'cryptography', 'System.Security.Cryptography.HMACSHA256.HMACSHA256', 'MAC', 'CREATE', 440);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.HMACSHA256.HMACSHA256'),
        (SELECT id FROM unified_operation WHERE operation_code = 'MAC'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.HMACSHA256.HMACSHA256'),
        (SELECT id FROM catalog_language WHERE language_code = 'csharp'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.HMACSHA256.HMACSHA256'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'csharp:cryptography:System.Security.Cryptography.HMACSHA256.HMACSHA256' AND p.profile_code = 'primary'),
        'MAC', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.HMACSHA256.HMACSHA256'), 1,
        'key', 'BYTES', 'HMAC key; a random key when omitted.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:csharp:csharp-hmacsha256-new', 'postq-pqc-rules/csharp/cryptography/hmac.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'csharp:cryptography:System.Security.Cryptography.HMACSHA256.HMACSHA256'), 'ACTIVE', 'HMACSHA256');

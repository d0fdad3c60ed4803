-- Python catalog data: the rows that let the findings of postq-pqc-rules/python/ (hashlib, hmac,
-- cryptography) bind to catalog functions and be assessed. Same layout as data-java.sql: shared
-- rows (language, operations, algorithms) are MERGEd on their natural keys, Python-owned rows
-- (functions, bindings, the FIPS language policy) are plain INSERTs.

-- ---------------------------------------------------------------------------------------------
-- Shared vocabulary
-- ---------------------------------------------------------------------------------------------

MERGE INTO catalog_language (language_code) KEY (language_code) VALUES ('python');

-- ---------------------------------------------------------------------------------------------
-- FIPS source review
-- ---------------------------------------------------------------------------------------------

-- Python policy (Python-owned): hashlib, hmac and cryptography run on OpenSSL.
INSERT INTO fips_language_policy (language_id, support_level, runtime_requirement, sort_order)
VALUES ((SELECT id FROM catalog_language WHERE language_code = 'python'), 'SOURCE_RULES_AVAILABLE',
        'CPython and pyca/cryptography linked against a FIPS 140-3 validated OpenSSL module in approved (FIPS) mode.', 40);

-- ---------------------------------------------------------------------------------------------
-- Crypto functions, one block per function (python-only rows: plain INSERTs)
-- ---------------------------------------------------------------------------------------------
-- crypto_function  api_key = 'python:<library>:<name>', the keys PythonContextRelationships
--                  hard-codes (hashlib.<constructor>, hashlib.hash.copy, hmac.new).
-- grouping profile hashlib constructors and hash.copy open a hash context (NEW) that keeps the
--                  digest algorithm (CONTEXT lifetime); the copy's context takes over the copied
--                  one (context relation 'receiver', postq-pqc-rules/python/hashlib/
--                  hashlib-context.yaml). hmac.new and Cipher track no context (NONE).
-- parameter definitions: the parameter names the rules report.
-- allerio_rule_binding 'normal:python:<rule id>', ACTIVE; algorithm_hint names the digest of a
--                  named hashlib constructor.

-- hashlib.md5([data]): creates a MD5 hash object; starts a hash context.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('python:hashlib:hashlib.md5', 'python', 'hashlib',
        'hashlib.md5', 'MESSAGE_DIGEST', 'CREATE', 300);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.md5'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.md5'),
        (SELECT id FROM catalog_language WHERE language_code = 'python'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.md5'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.md5' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.md5' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.md5'), 1,
        'data', 'bytes', 'Data hashed at creation (optional).');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:python:hashlib-md5', 'postq-pqc-rules/python/hashlib/hashlib.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.md5'), 'ACTIVE', 'MD5');

-- hashlib.sha1([data]): creates a SHA-1 hash object; starts a hash context.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('python:hashlib:hashlib.sha1', 'python', 'hashlib',
        'hashlib.sha1', 'MESSAGE_DIGEST', 'CREATE', 301);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha1'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha1'),
        (SELECT id FROM catalog_language WHERE language_code = 'python'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha1'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.sha1' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.sha1' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha1'), 1,
        'data', 'bytes', 'Data hashed at creation (optional).');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:python:hashlib-sha1', 'postq-pqc-rules/python/hashlib/hashlib.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha1'), 'ACTIVE', 'SHA-1');

-- hashlib.sha256([data]): creates a SHA-256 hash object; starts a hash context.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('python:hashlib:hashlib.sha256', 'python', 'hashlib',
        'hashlib.sha256', 'MESSAGE_DIGEST', 'CREATE', 302);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha256'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha256'),
        (SELECT id FROM catalog_language WHERE language_code = 'python'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha256'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.sha256' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.sha256' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha256'), 1,
        'data', 'bytes', 'Data hashed at creation (optional).');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:python:hashlib-sha256', 'postq-pqc-rules/python/hashlib/hashlib.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha256'), 'ACTIVE', 'SHA-256');

-- hashlib.sha512([data]): creates a SHA-512 hash object; starts a hash context.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('python:hashlib:hashlib.sha512', 'python', 'hashlib',
        'hashlib.sha512', 'MESSAGE_DIGEST', 'CREATE', 303);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha512'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha512'),
        (SELECT id FROM catalog_language WHERE language_code = 'python'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha512'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.sha512' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.sha512' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha512'), 1,
        'data', 'bytes', 'Data hashed at creation (optional).');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status, algorithm_hint)
VALUES ('normal:python:hashlib-sha512', 'postq-pqc-rules/python/hashlib/hashlib.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.sha512'), 'ACTIVE', 'SHA-512');

-- hashlib.new(name[, data]): creates a hash object for a named algorithm; starts a hash context.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('python:hashlib:hashlib.new', 'python', 'hashlib',
        'hashlib.new', 'MESSAGE_DIGEST', 'CREATE', 304);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.new'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.new'),
        (SELECT id FROM catalog_language WHERE language_code = 'python'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.new'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.new' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.new' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.new'), 1,
        'algorithm', 'string', 'Digest algorithm name, e.g. "sha256".');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.new'), 2,
        'data', 'bytes', 'Data hashed at creation (optional).');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:python:hashlib-new', 'postq-pqc-rules/python/hashlib/hashlib.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.new'), 'ACTIVE');

-- hash.copy(): a new hash object with the state of the one copied; starts a hash context that
-- takes over the copied context's settings (PythonContextRelationships).
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('python:hashlib:hashlib.hash.copy', 'python', 'hashlib',
        'hashlib.hash.copy', 'MESSAGE_DIGEST', 'CREATE', 305);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.hash.copy'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.hash.copy'),
        (SELECT id FROM catalog_language WHERE language_code = 'python'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.hash.copy'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.hash.copy' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hashlib:hashlib.hash.copy' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:python:hashlib-hash-copy', 'postq-pqc-rules/python/hashlib/hashlib.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'python:hashlib:hashlib.hash.copy'), 'ACTIVE');

-- hmac.new(key[, msg[, digestmod]]): creates an HMAC object.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('python:hmac:hmac.new', 'python', 'hmac',
        'hmac.new', 'MAC', 'CREATE', 310);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hmac:hmac.new'),
        (SELECT id FROM unified_operation WHERE operation_code = 'MAC'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hmac:hmac.new'),
        (SELECT id FROM catalog_language WHERE language_code = 'python'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hmac:hmac.new'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:hmac:hmac.new' AND p.profile_code = 'primary'),
        'MAC', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hmac:hmac.new'), 1,
        'key', 'bytes', 'Secret MAC key.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hmac:hmac.new'), 2,
        'msg', 'bytes', 'Message hashed at creation (optional).');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:hmac:hmac.new'), 3,
        'digest', 'string', 'Digest (digestmod): a hashlib constructor, module or name.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:python:hmac-new', 'postq-pqc-rules/python/hmac/hmac.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'python:hmac:hmac.new'), 'ACTIVE');

-- Cipher(algorithms.<Algorithm>(key), modes.<Mode>([iv])): a cipher from an algorithm with its
-- key and a mode.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('python:cryptography:cryptography.hazmat.primitives.ciphers.Cipher', 'python', 'cryptography',
        'cryptography.hazmat.primitives.ciphers.Cipher', 'CIPHER', 'CREATE', 320);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:cryptography:cryptography.hazmat.primitives.ciphers.Cipher'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:cryptography:cryptography.hazmat.primitives.ciphers.Cipher'),
        (SELECT id FROM catalog_language WHERE language_code = 'python'), 1);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:cryptography:cryptography.hazmat.primitives.ciphers.Cipher'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'python:cryptography:cryptography.hazmat.primitives.ciphers.Cipher' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:cryptography:cryptography.hazmat.primitives.ciphers.Cipher'), 1,
        'algorithm', 'string', 'Algorithm class of cryptography.hazmat.primitives.ciphers.algorithms, e.g. AES.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:cryptography:cryptography.hazmat.primitives.ciphers.Cipher'), 2,
        'key', 'bytes', 'Secret key given to the algorithm.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:cryptography:cryptography.hazmat.primitives.ciphers.Cipher'), 3,
        'mode', 'string', 'Mode class of cryptography.hazmat.primitives.ciphers.modes, e.g. CBC, GCM, ECB.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'python:cryptography:cryptography.hazmat.primitives.ciphers.Cipher'), 4,
        'iv', 'bytes', 'Initialisation vector or nonce given to the mode.');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:python:cryptography-cipher', 'postq-pqc-rules/python/cryptography/cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'python:cryptography:cryptography.hazmat.primitives.ciphers.Cipher'), 'ACTIVE');

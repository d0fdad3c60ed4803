-- JavaScript and TypeScript catalog data: the rows that let the findings of
-- postq-pqc-rules/javascript/nodejscrypto/ (the Node.js crypto module) bind to catalog functions
-- and be assessed. TypeScript files are scanned with the javascript rules and resolve to the same
-- 'normal:javascript:<rule id>' bindings (the rule ids carry the postq-pqc-rules.javascript.
-- prefix), so one set of rows serves both; only the FIPS policy is per language, as the FIPS
-- review takes the language from the file extension. Same layout as data-java.sql: shared rows
-- (languages, operations, algorithms) are MERGEd on their natural keys, JavaScript-owned rows
-- (functions, bindings, the FIPS language policies) are plain INSERTs.

-- ---------------------------------------------------------------------------------------------
-- Shared vocabulary
-- ---------------------------------------------------------------------------------------------

MERGE INTO catalog_language (language_code) KEY (language_code) VALUES ('javascript');
MERGE INTO catalog_language (language_code) KEY (language_code) VALUES ('typescript');

-- ---------------------------------------------------------------------------------------------
-- Algorithms
-- ---------------------------------------------------------------------------------------------

-- Aliases: other spellings of an algorithm name, stored UPPER-case.
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-128-CBC', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-192-CBC', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-256-CBC', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-128-CTR', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-192-CTR', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-256-CTR', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-128-ECB', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-192-ECB', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-256-ECB', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-128-GCM', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-192-GCM', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('AES-256-GCM', (SELECT id FROM algorithm WHERE lookup_key = 'AES'));

-- ---------------------------------------------------------------------------------------------
-- FIPS source review
-- ---------------------------------------------------------------------------------------------

-- JavaScript and TypeScript policies (JavaScript-owned): the Node.js crypto module runs on OpenSSL.
INSERT INTO fips_language_policy (language_id, support_level, runtime_requirement, sort_order)
VALUES ((SELECT id FROM catalog_language WHERE language_code = 'javascript'), 'SOURCE_RULES_AVAILABLE',
        'Node.js linked against a FIPS 140-3 validated OpenSSL module with FIPS mode enabled (--enable-fips or crypto.setFips(true)).', 30);
INSERT INTO fips_language_policy (language_id, support_level, runtime_requirement, sort_order)
VALUES ((SELECT id FROM catalog_language WHERE language_code = 'typescript'), 'SOURCE_RULES_AVAILABLE',
        'Node.js linked against a FIPS 140-3 validated OpenSSL module with FIPS mode enabled (--enable-fips or crypto.setFips(true)).', 31);

-- ---------------------------------------------------------------------------------------------
-- Crypto functions, one block per function (javascript-only rows: plain INSERTs)
-- ---------------------------------------------------------------------------------------------
-- crypto_function  api_key = 'javascript:crypto:node.crypto.<name>', the keys
--                  NodeContextRelationships hard-codes (node.crypto.createHash, node.crypto.Hash.copy);
--                  listed for both javascript and typescript.
-- grouping profile createHash and Hash.copy open a hash context (NEW) that keeps the digest
--                  algorithm (CONTEXT lifetime); the copy's context takes over the copied one
--                  (context relation 'receiver', postq-pqc-rules/javascript/nodejscrypto/
--                  context.yaml). createCipheriv tracks no context (NONE).
-- parameter definitions: the parameter names the rules report.
-- allerio_rule_binding 'normal:javascript:<rule id>', ACTIVE.

-- crypto.createHash(algorithm[, options]): creates a Hash; starts a hash context.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('javascript:crypto:node.crypto.createHash', 'javascript', 'crypto',
        'node.crypto.createHash', 'MESSAGE_DIGEST', 'CREATE', 400);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createHash'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createHash'),
        (SELECT id FROM catalog_language WHERE language_code = 'javascript'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createHash'),
        (SELECT id FROM catalog_language WHERE language_code = 'typescript'), 2);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createHash'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'javascript:crypto:node.crypto.createHash' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'javascript:crypto:node.crypto.createHash' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createHash'), 1,
        'algorithm', 'string', 'Digest algorithm name, e.g. "sha256".');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createHash'), 2,
        'options', 'object', 'Hash options, e.g. outputLength for XOF digests (optional).');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:javascript:node-crypto-createhash', 'postq-pqc-rules/javascript/nodejscrypto/hash.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createHash'), 'ACTIVE');

-- hash.copy([options]): a new Hash with the state of the one copied; starts a hash context
-- that takes over the copied context's settings (NodeContextRelationships).
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('javascript:crypto:node.crypto.Hash.copy', 'javascript', 'crypto',
        'node.crypto.Hash.copy', 'MESSAGE_DIGEST', 'CREATE', 401);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.Hash.copy'),
        (SELECT id FROM unified_operation WHERE operation_code = 'HASHING'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.Hash.copy'),
        (SELECT id FROM catalog_language WHERE language_code = 'javascript'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.Hash.copy'),
        (SELECT id FROM catalog_language WHERE language_code = 'typescript'), 2);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.Hash.copy'),
        'primary', 'ROOT', 'NEW');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'javascript:crypto:node.crypto.Hash.copy' AND p.profile_code = 'primary'),
        'MESSAGE_DIGEST', 1);
INSERT INTO crypto_function_context_parameter (grouping_profile_id, parameter_name, lifetime, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'javascript:crypto:node.crypto.Hash.copy' AND p.profile_code = 'primary'),
        'algorithm', 'CONTEXT', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.Hash.copy'), 1,
        'options', 'object', 'Hash options, e.g. outputLength for XOF digests (optional).');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:javascript:node-crypto-hash-copy', 'postq-pqc-rules/javascript/nodejscrypto/hash.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.Hash.copy'), 'ACTIVE');

-- crypto.createCipheriv(algorithm, key, iv[, options]): creates an encrypting Cipher.
INSERT INTO crypto_function (api_key, declared_language, library, name, asset_type, lifecycle_stage, sort_order)
VALUES ('javascript:crypto:node.crypto.createCipheriv', 'javascript', 'crypto',
        'node.crypto.createCipheriv', 'CIPHER', 'CREATE', 410);
INSERT INTO crypto_function_operation (function_id, operation_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createCipheriv'),
        (SELECT id FROM unified_operation WHERE operation_code = 'SYMMETRIC_ENCRYPTION'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createCipheriv'),
        (SELECT id FROM catalog_language WHERE language_code = 'javascript'), 1);
INSERT INTO crypto_function_language (function_id, language_id, sort_order)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createCipheriv'),
        (SELECT id FROM catalog_language WHERE language_code = 'typescript'), 2);
INSERT INTO crypto_function_grouping_profile (function_id, profile_code, group_role, context_action)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createCipheriv'),
        'primary', 'ROOT', 'NONE');
INSERT INTO crypto_function_group_attach_asset (grouping_profile_id, asset_type, sort_order)
VALUES ((SELECT p.id FROM crypto_function_grouping_profile p JOIN crypto_function f ON f.id = p.function_id
         WHERE f.api_key = 'javascript:crypto:node.crypto.createCipheriv' AND p.profile_code = 'primary'),
        'CIPHER', 1);
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createCipheriv'), 1,
        'algorithm', 'string', 'OpenSSL cipher name, e.g. "aes-256-cbc".');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createCipheriv'), 2,
        'key', 'bytes', 'Secret key (Buffer, TypedArray, KeyObject or string).');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createCipheriv'), 3,
        'iv', 'bytes', 'Initialisation vector or nonce.');
INSERT INTO crypto_function_parameter_definition (function_id, sort_order, semantic_name, value_type, description)
VALUES ((SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createCipheriv'), 4,
        'options', 'object', 'Stream options, e.g. authTagLength (optional).');
INSERT INTO allerio_rule_binding (rule_id, ruleset_path, function_id, binding_status)
VALUES ('normal:javascript:node-crypto-createcipheriv', 'postq-pqc-rules/javascript/nodejscrypto/cipher.yaml',
        (SELECT id FROM crypto_function WHERE api_key = 'javascript:crypto:node.crypto.createCipheriv'), 'ACTIVE');

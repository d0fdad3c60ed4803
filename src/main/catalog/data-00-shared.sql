-- Rows that several data-<language>.sql files use: unified operations, algorithms and their
-- aliases. They load first; each language file MERGEs only the shared rows no other file uses.

MERGE INTO unified_operation (operation_code) KEY (operation_code) VALUES ('SYMMETRIC_ENCRYPTION');
MERGE INTO unified_operation (operation_code) KEY (operation_code) VALUES ('HASHING');
MERGE INTO unified_operation (operation_code) KEY (operation_code) VALUES ('MAC');

MERGE INTO algorithm (lookup_key, name, category, quantum_risk, min_key_size, recommended_key_size,
        deprecated, deprecation_reason, description, quantum_impact) KEY (lookup_key)
VALUES ('AES', 'AES', 'SYMMETRIC', 'LOW', 128, 256, FALSE, NULL,
        'Advanced Encryption Standard block cipher (128, 192 or 256-bit keys).',
        'Grover search halves the effective key strength; AES-256 keeps 128-bit strength.');

MERGE INTO algorithm (lookup_key, name, category, quantum_risk, min_key_size, recommended_key_size,
        deprecated, deprecation_reason, description, quantum_impact) KEY (lookup_key)
VALUES ('MD5', 'MD5', 'HASH', 'HIGH', NULL, NULL, TRUE,
        'Practical collisions; not collision resistant.',
        '128-bit message digest.',
        'Already broken classically; a quantum attacker only lowers the cost further.');

MERGE INTO algorithm (lookup_key, name, category, quantum_risk, min_key_size, recommended_key_size,
        deprecated, deprecation_reason, description, quantum_impact) KEY (lookup_key)
VALUES ('SHA-1', 'SHA-1', 'HASH', 'HIGH', NULL, NULL, TRUE,
        'Practical collisions; disallowed for digital signatures.',
        '160-bit message digest.',
        'Already broken classically; a quantum attacker only lowers the cost further.');

MERGE INTO algorithm (lookup_key, name, category, quantum_risk, min_key_size, recommended_key_size,
        deprecated, deprecation_reason, description, quantum_impact) KEY (lookup_key)
VALUES ('SHA-256', 'SHA-256', 'HASH', 'LOW', NULL, NULL, FALSE, NULL,
        '256-bit SHA-2 message digest.',
        'Grover search leaves about 128-bit preimage strength.');

MERGE INTO algorithm (lookup_key, name, category, quantum_risk, min_key_size, recommended_key_size,
        deprecated, deprecation_reason, description, quantum_impact) KEY (lookup_key)
VALUES ('HMACSHA256', 'HmacSHA256', 'MAC', 'LOW', NULL, 256, FALSE, NULL,
        'HMAC with SHA-256.',
        'Grover search leaves about 128-bit strength with a 256-bit key.');

MERGE INTO algorithm (lookup_key, name, category, quantum_risk, min_key_size, recommended_key_size,
        deprecated, deprecation_reason, description, quantum_impact) KEY (lookup_key)
VALUES ('SHA-512', 'SHA-512', 'HASH', 'LOW', NULL, NULL, FALSE, NULL,
        '512-bit SHA-2 message digest.',
        'Grover search leaves about 256-bit preimage strength.');

MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('SHA256', (SELECT id FROM algorithm WHERE lookup_key = 'SHA-256'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('SHA1', (SELECT id FROM algorithm WHERE lookup_key = 'SHA-1'));
MERGE INTO algorithm_alias (alias_code, algorithm_id) KEY (alias_code)
VALUES ('SHA512', (SELECT id FROM algorithm WHERE lookup_key = 'SHA-512'));

/*
 * Turns construct text, trimmed and upper-cased, into a constant: TLS and DTLS variants become
 * PROTOCOL, JWT-family names become JWT, and exact names match directly.
 */
package com.evnonex.codescanner.domain.enums;

import java.util.Locale;

public enum CryptoConstruct {
  PROTOCOL,
  CERTIFICATE,
  PKI,
  JWT,
  PADDING,
  SERIALIZATION,
  NONE,
  UNKNOWN;

  /**
   * Null or blank gives NONE while unrecognized text gives UNKNOWN, so absent and unrecognized
   * input stay distinct; for example " jwe " returns JWT.
   */
  public static CryptoConstruct fromText(String value) {
    if (value == null || value.isBlank()) {
      return NONE;
    }

    return switch (value.trim().toUpperCase(Locale.ROOT)) {
      case "TLS", "TLS_SSL", "TLS_CONFIG", "TLS_INIT", "TLS_READ", "TLS_WRITE", "DTLS" -> PROTOCOL;
      case "CERTIFICATES" -> CERTIFICATE;
      case "JWKSET", "JWE", "JWK", "JSON_WEB_TOKEN" -> JWT;
      default -> {
        try {
          yield CryptoConstruct.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
          yield UNKNOWN;
        }
      }
    };
  }
}

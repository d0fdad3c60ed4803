package app.allerio;

import java.util.Objects;

/**
 * Holds the shared scan services instance.
 */
public final class ServicesHolder {
  /**
   * Null is rejected at construction, so this is never null.
   */
  public final ScanServices services;

  public ServicesHolder(ScanServices services) {
    this.services = Objects.requireNonNull(services);
  }
}

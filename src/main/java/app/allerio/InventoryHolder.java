package app.allerio;

/**
 * Simple holder for a crypto asset inventory builder instance.
 */
public final class InventoryHolder {
  /**
   * Package-private field. A null builder is accepted as given.
   */
  final CryptoAssetPropertiesBuilder inventoryBuilder;

  public InventoryHolder() {
    this(new CryptoAssetPropertiesBuilder());
  }

  public InventoryHolder(CryptoAssetPropertiesBuilder inventoryBuilder) {
    this.inventoryBuilder = inventoryBuilder;
  }
}

package app.allerio;

/**
 * Groups the parameter evidence builder and the FIPS mapper.
 */
public final class ScanServices {
  public final ParameterEvidenceBuilder parameterEvidenceBuilder;
  public final FipsMapper fipsMapper;

  /**
   * Each instance creates its own builder and mapper; nothing is shared between instances.
   */
  public ScanServices() {
    this.parameterEvidenceBuilder = new ParameterEvidenceBuilder();
    this.fipsMapper = new FipsMapper();
  }
}

package app.allerio;

/**
 * Groups the parameter evidence builder and the FIPS mapper.
 */
public final class ScanServices {
  public final ParameterEvidenceMapper parameterEvidenceBuilder;
  public final FipsPurposeMapper fipsMapper;

  /**
   * Each instance creates its own builder and mapper; nothing is shared between instances.
   */
  public ScanServices() {
    this.parameterEvidenceBuilder = new ParameterEvidenceMapper();
    this.fipsMapper = new FipsPurposeMapper();
  }
}

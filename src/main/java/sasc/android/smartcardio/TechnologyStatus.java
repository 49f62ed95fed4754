package sasc.android.smartcardio;

/**
 * Status of a transport technology.
 */
public final class TechnologyStatus {

  /**
   * To which technology this status relates
   */
  TransportType type;
  /**
   * Whether the technology is supported.
   */
  boolean supported;
  /**
   * Whether the technology is enabled.
   */
  boolean enabled;

  @Override
  public final String toString() {
    // Gives, for example, "USB - isSupported: true isEnabled: false".
    return type + " - isSupported: " + supported + " isEnabled: " + enabled;
  }
}

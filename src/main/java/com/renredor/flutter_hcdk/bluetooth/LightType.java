/*
 * Three light models, each with a service UUID, a write UUID shared by all three, and a regular
 * expression for the device name.
 */
package com.renredor.flutter_hcdk.bluetooth;

public enum LightType {
  /**
   * Each pattern needs exactly six letters or digits after its prefix, so YX-RGBCWPRO-A1B2C3
   * cannot match the RGBCW pattern.
   */
  RGBCW("0000FF80-0000-1000-8000-00805f9b34fb", "0000ffBD-0000-1000-8000-00805f9b34fb",
          "YX-RGBCW-[0-9A-Za-z]{6}"),
  COLORFUL("0000FF81-0000-1000-8000-00805f9b34fb", "0000ffBD-0000-1000-8000-00805f9b34fb",
          "YX-HC21-[0-9A-Za-z]{6}"),
  RGBCWPRO("0000FF82-0000-1000-8000-00805f9b34fb", "0000ffBD-0000-1000-8000-00805f9b34fb",
          "YX-RGBCWPRO-[0-9A-Za-z]{6}");

  private final String writeUuid;
  private final String namePattern;
  private final String serviceUuid;

  /**
   * Arguments arrive as service, write, pattern, which differs from the order in which the fields
   * are declared.
   */
  private LightType(String serviceUuid, String writeUuid, String namePattern) {
    this.serviceUuid = serviceUuid;
    this.writeUuid = writeUuid;
    this.namePattern = namePattern;
  }

  public final String getWriteUuid() {
    return this.writeUuid;
  }

  public final String getNamePattern() {
    return this.namePattern;
  }

  public final String getServiceUuid() {
    return this.serviceUuid;
  }
}

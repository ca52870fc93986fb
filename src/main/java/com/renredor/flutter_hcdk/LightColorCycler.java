/*
 * Builds an 11-byte light command from an optional numeric input, keeping hue, brightness, their
 * sweep directions and the last input in static fields that every caller shares. A non-null input
 * of 50 or less yields null. An input that differs from the previous one by more than 5 sets hue
 * and brightness from its integer part, while a null or nearly repeated input advances an
 * automatic sweep. The hue becomes a fully saturated RGB color packed together with the
 * brightness.
 */
package com.renredor.flutter_hcdk;

import android.graphics.Color;

public final class LightColorCycler {

  private static int hue = 60;
  private static int brightness = 50;
  private static boolean hueUp = true;
  private static boolean brightnessUp = true;
  /**
   * Starts at 0.0, so the first accepted input, which is always above 50, takes the input path.
   */
  private static double lastInput;

  public static final ColorPacketBuilder Companion = new ColorPacketBuilder();

  public static final class ColorPacketBuilder {
    private ColorPacketBuilder() {
    }

    public final byte[] toPacket(Double input) {
      // NaN also fails this test and returns null, and this path leaves all state untouched.
      if (input != null && !(input > 50.0)) {
        return null;
      }
      int newHue;
      int newBrightness;
      if (input != null && Math.abs(input - lastInput) > 5.0) {
        // For input 73.9, (int) gives 73 and 73 % 100 is 73. Then 73 * 360 / 100 = 262 in integer
        // division, so hue is 262 and brightness is 73.
        newHue = ((int) input.doubleValue() % 100) * 360 / 100;
        newBrightness = ((int) input.doubleValue() % 100);
      } else {
        // Without a new input, hue and brightness sweep back and forth between their bounds.
        if (LightColorCycler.hue > 330) {
          // From the initial 60, hue climbs by 6 to 336, steps back to 330 and falls to 24, then
          // climbs again from 30. Brightness likewise runs from 50 to 95, then down to 15, then
          // back up from 20.
          LightColorCycler.setHueUp(false);
          newHue = LightColorCycler.hue - 6;
        } else if (LightColorCycler.hue < 30) {
          LightColorCycler.setHueUp(true);
          newHue = LightColorCycler.hue + 6;
        } else if (!LightColorCycler.isHueUp()) {
          newHue = LightColorCycler.hue - 6;
        } else {
          newHue = LightColorCycler.hue + 6;
        }

        if (LightColorCycler.brightness > 90) {
          LightColorCycler.setBrightnessUp(false);
          newBrightness = LightColorCycler.brightness - 5;
        } else if (LightColorCycler.brightness < 20) {
          LightColorCycler.setBrightnessUp(true);
          newBrightness = LightColorCycler.brightness + 5;
        } else if (!LightColorCycler.isBrightnessUp()) {
          newBrightness = LightColorCycler.brightness - 5;
        } else {
          newBrightness = LightColorCycler.brightness + 5;
        }
      }
      // Stored before the packet is built so that the next sweep step continues from these values.
      LightColorCycler.setHue(newHue);
      LightColorCycler.setBrightness(newBrightness);
      float[] hsv = new float[3];
      hsv[0] = newHue;
      // Saturation and value stay at full, and brightness travels separately in the packet.
      hsv[1] = 1F;
      hsv[2] = 1F;
      int color = Color.HSVToColor(hsv);
      int red = (0xff0000 & color) >> 16;
      int green = (0x00ff00 & color) >> 8;
      int blue = 0x0000ff & color;
      // Null inputs leave lastInput unchanged, so a sweep never resets the change test.
      if (input != null) {
        LightColorCycler.setLastInput(input.doubleValue());
      }
      return new byte[]{94, 7, 5, 3, (byte) red, (byte) green, (byte) blue, (byte) 0,
              (byte) 0,
              (byte) newBrightness, (byte) 239};
    }
  }

  public static final int getBrightness() {
    return brightness;
  }

  public static final int getHue() {
    return hue;
  }

  public static final double getLastInput() {
    return lastInput;
  }

  public static final boolean isBrightnessUp() {
    return brightnessUp;
  }

  public static final boolean isHueUp() {
    return hueUp;
  }

  public static final void setBrightness(int value) {
    brightness = value;
  }

  public static final void setHue(int value) {
    hue = value;
  }

  public static final void setBrightnessUp(boolean value) {
    brightnessUp = value;
  }

  public static final void setHueUp(boolean value) {
    hueUp = value;
  }

  public static final void setLastInput(double value) {
    lastInput = value;
  }
}

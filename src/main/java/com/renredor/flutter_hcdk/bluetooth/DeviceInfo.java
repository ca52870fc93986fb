/*
 * Holds the mutable state of one Bluetooth LE device: the device, an integer connection state, its
 * GATT handle and characteristic, and three Kotlin coroutine continuations. Two of the
 * continuations are typed for a Boolean connect and disconnect result, and one for a list of
 * integers. Only device is required, and the second constructor fills the other fields with
 * defaults chosen by a bit mask. equals, hashCode and toString cover all seven fields, yet every
 * field except device has a setter, so a change alters the hash code of an object that may already
 * be stored in a hash-based collection.
 */
package com.renredor.flutter_hcdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class DeviceInfo {

  private BluetoothDevice device;
  private int connectState;
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic character;
  private Continuation<? super List<Integer>> dataContinuation;
  private Continuation<? super Boolean> disConnectContinuation;
  private Continuation<? super Boolean> connectContinuation;

  public DeviceInfo(BluetoothDevice device, int connectState,
                    BluetoothGatt gatt,
                    BluetoothGattCharacteristic character,
                    Continuation<? super List<Integer>> dataContinuation,
                    Continuation<? super Boolean> disConnectContinuation,
                    Continuation<? super Boolean> connectContinuation) {
    super();
    // Throws if device is null, while every other argument may be null.
    Intrinsics.checkNotNullParameter(device, "device");
    this.device = device;
    this.connectState = connectState;
    this.gatt = gatt;
    this.character = character;
    this.dataContinuation = dataContinuation;
    this.disConnectContinuation = disConnectContinuation;
    this.connectContinuation = connectContinuation;
  }

  // Default-arguments constructor: each set bit in the mask selects the default value.
  public DeviceInfo(BluetoothDevice device, int connectState, BluetoothGatt gatt,
                    BluetoothGattCharacteristic character, Continuation dataContinuation,
                    Continuation disConnectContinuation, Continuation connectContinuation,
                    int mask, DefaultConstructorMarker marker) {
    // Bit 1 is never tested because device has no default. For mask 126 (2+4+8+16+32+64), the
    // result keeps device and sets connectState to 0 and every other field to null.
    this(device, (mask & 2) != 0 ? 0 : connectState, (mask & 4) != 0 ? null : gatt,
            (mask & 8) != 0 ? null : character, (mask & 16) != 0 ? null : dataContinuation,
            (mask & 32) != 0 ? null : disConnectContinuation,
            (mask & 64) != 0 ? null : connectContinuation);
  }

  public final BluetoothGattCharacteristic getCharacter() {
    return this.character;
  }

  public final Continuation<Boolean> getConnectContinuation() {
    // Unchecked cast away from the wildcard type, so nothing is verified at run time.
    return (Continuation<Boolean>) this.connectContinuation;
  }

  public final int getConnectState() {
    return this.connectState;
  }

  public final Continuation<List<Integer>> getDataContinuation() {
    // Goes through the raw type, so the element type of the list is never checked.
    return (Continuation<List<Integer>>) (Continuation) this.dataContinuation;
  }

  public final BluetoothDevice getDevice() {
    return this.device;
  }

  /**
   * Compares all seven fields in declaration order with null-safe equality, and continuations and
   * Bluetooth objects use their own equals.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof DeviceInfo)) {
      return false;
    } else {
      DeviceInfo that = (DeviceInfo) other;
      if (!Intrinsics.areEqual(this.device, that.device)) {
        return false;
      } else if (this.connectState != that.connectState) {
        return false;
      } else if (!Intrinsics.areEqual(this.gatt, that.gatt)) {
        return false;
      } else if (!Intrinsics.areEqual(this.character, that.character)) {
        return false;
      } else if (!Intrinsics.areEqual(this.dataContinuation, that.dataContinuation)) {
        return false;
      } else if (!Intrinsics.areEqual(this.disConnectContinuation, that.disConnectContinuation)) {
        return false;
      } else {
        return Intrinsics.areEqual(this.connectContinuation, that.connectContinuation);
      }
    }
  }

  public final Continuation<Boolean> getDisConnectContinuation() {
    return (Continuation<Boolean>) this.disConnectContinuation;
  }

  public final BluetoothGatt getGatt() {
    return this.gatt;
  }

  public final void setCharacter(BluetoothGattCharacteristic character) {
    this.character = character;
  }

  /**
   * Expands to device*31^6 + connectState*31^5 + gatt*31^4 + character*31^3 +
   * dataContinuation*31^2 + disConnectContinuation*31 + connectContinuation, where each field
   * stands for its hash code, null fields count 0 and int overflow wraps.
   */
  public int hashCode() {
    // No null check is needed here because the constructor rejects a null device and device has no
    // setter.
    int result = this.device.hashCode();
    int acc = this.connectState;
    int fieldHash = this.gatt == null ? 0 : this.gatt.hashCode();
    // With device hash h, connectState 2 and a null gatt, result is (h*31 + 2)*31.
    result = (result * 31 + acc) * 31 + fieldHash;
    BluetoothGattCharacteristic characteristic = this.character;
    int noHash = 0;
    if (characteristic == null) {
      fieldHash = 0;
    } else {
      fieldHash = characteristic.hashCode();
    }

    acc = (result * 31 + fieldHash) * 31;
    Continuation<? super List<Integer>> data = this.dataContinuation;
    if (data == null) {
      fieldHash = 0;
    } else {
      fieldHash = data.hashCode();
    }

    acc = (acc + fieldHash) * 31;
    Continuation<? super Boolean> continuation = this.disConnectContinuation;
    if (continuation == null) {
      fieldHash = 0;
    } else {
      fieldHash = continuation.hashCode();
    }

    acc = (acc + fieldHash) * 31;
    continuation = this.connectContinuation;
    // noHash is 0, so a null connectContinuation adds nothing to the sum.
    fieldHash = noHash;
    if (continuation != null) {
      fieldHash = continuation.hashCode();
    }

    return acc + fieldHash;
  }

  public final void setConnectContinuation(Continuation<? super Boolean> connectContinuation) {
    this.connectContinuation = connectContinuation;
  }

  /**
   * Any int is stored, and no range is enforced here.
   */
  public final void setConnectState(int connectState) {
    this.connectState = connectState;
  }

  public final void setDataContinuation(Continuation<? super List<Integer>> dataContinuation) {
    this.dataContinuation = dataContinuation;
  }

  public final void setDisConnectContinuation(Continuation<? super Boolean> disConnectContinuation) {
    this.disConnectContinuation = disConnectContinuation;
  }

  public final void setGatt(BluetoothGatt gatt) {
    this.gatt = gatt;
  }

  /**
   * Yields text such as DeviceInfo(device=..., connectState=0, gatt=null, ...), with null fields
   * printed as null.
   */
  public String toString() {
    BluetoothDevice device = this.device;
    int state = this.connectState;
    BluetoothGatt gatt = this.gatt;
    BluetoothGattCharacteristic character = this.character;
    Continuation<? super List<Integer>> data = this.dataContinuation;
    Continuation<? super Boolean> disConnect = this.disConnectContinuation;
    Continuation<? super Boolean> connect = this.connectContinuation;
    StringBuilder builder = new StringBuilder();
    builder.append("DeviceInfo(device=");
    builder.append(device);
    builder.append(", connectState=");
    builder.append(state);
    builder.append(", gatt=");
    builder.append(gatt);
    builder.append(", character=");
    builder.append(character);
    builder.append(", dataContinuation=");
    builder.append(data);
    builder.append(", disConnectContinuation=");
    builder.append(disConnect);
    builder.append(", connectContinuation=");
    builder.append(connect);
    builder.append(")");
    return builder.toString();
  }
}

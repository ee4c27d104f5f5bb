/*
 * Supplies BleDeviceEngine objects by passing each request through get, provideInstance and the
 * static proxy method to the module's providesBleDeviceEngine. If the module returns null, a
 * NullPointerException is thrown. Nothing is cached, so every call asks the module again.
 */
package com.pelnonor.algorigoble;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BleManagerComponent_BleManagerModule_ProvidesBleDeviceEngineFactory
    implements Factory<BleDeviceEngine> {
  private final BleManagerComponent.BleManagerModule module;

  public BleManagerComponent_BleManagerModule_ProvidesBleDeviceEngineFactory(
      BleManagerComponent.BleManagerModule module) {
    this.module = module;
  }

  @Override
  public BleDeviceEngine get() {
    return provideInstance(module);
  }

  public static BleDeviceEngine provideInstance(BleManagerComponent.BleManagerModule module) {
    return proxyProvidesBleDeviceEngine(module);
  }

  public static BleManagerComponent_BleManagerModule_ProvidesBleDeviceEngineFactory create(
      BleManagerComponent.BleManagerModule module) {
    return new BleManagerComponent_BleManagerModule_ProvidesBleDeviceEngineFactory(module);
  }

  /**
   * This method is static, so callers can reach the module without a factory object;
   * DaggerBleManagerComponent uses it this way for each bleDeviceEngine call.
   */
  public static BleDeviceEngine proxyProvidesBleDeviceEngine(
      BleManagerComponent.BleManagerModule instance) {
    return Preconditions.checkNotNull(
        instance.providesBleDeviceEngine(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

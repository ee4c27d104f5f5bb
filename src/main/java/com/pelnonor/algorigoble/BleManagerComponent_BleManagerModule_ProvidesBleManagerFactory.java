/*
 * Supplies BleManager objects by passing each request through get, provideInstance and the static
 * proxy method to the module's providesBleManager. A null result is rejected with a
 * NullPointerException. The factory itself caches nothing; DaggerBleManagerComponent wraps it in
 * DoubleCheck to keep one manager per component.
 */
package com.pelnonor.algorigoble;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BleManagerComponent_BleManagerModule_ProvidesBleManagerFactory
    implements Factory<BleManager> {
  /**
   * The constructor and create do not check this module for null, so a null module fails only when
   * get is first called.
   */
  private final BleManagerComponent.BleManagerModule module;

  public BleManagerComponent_BleManagerModule_ProvidesBleManagerFactory(
      BleManagerComponent.BleManagerModule module) {
    this.module = module;
  }

  @Override
  public BleManager get() {
    return provideInstance(module);
  }

  public static BleManager provideInstance(BleManagerComponent.BleManagerModule module) {
    return proxyProvidesBleManager(module);
  }

  public static BleManagerComponent_BleManagerModule_ProvidesBleManagerFactory create(
      BleManagerComponent.BleManagerModule module) {
    return new BleManagerComponent_BleManagerModule_ProvidesBleManagerFactory(module);
  }

  public static BleManager proxyProvidesBleManager(BleManagerComponent.BleManagerModule instance) {
    return Preconditions.checkNotNull(
        instance.providesBleManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

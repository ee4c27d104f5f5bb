/*
 * Builds a component that hands out a BleManager and a BleDeviceEngine from one BleManagerModule
 * given to Builder. The module must be set before build, which passes it to initialize. The
 * manager comes from a DoubleCheck-wrapped factory, so the first bleManager call creates it and
 * later calls return that same object. Each bleDeviceEngine call invokes the module again.
 */
package com.pelnonor.algorigoble;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerBleManagerComponent implements BleManagerComponent {
  private Provider<BleManager> providesBleManagerProvider;

  private BleManagerModule bleManagerModule;

  private DaggerBleManagerComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // DoubleCheck makes this provider a lazy, thread-safe single instance for this component.
    this.providesBleManagerProvider =
        DoubleCheck.provider(
            BleManagerComponent_BleManagerModule_ProvidesBleManagerFactory.create(
                builder.bleManagerModule));
    this.bleManagerModule = builder.bleManagerModule;
  }

  @Override
  public BleManager bleManager() {
    return providesBleManagerProvider.get();
  }

  @Override
  public BleDeviceEngine bleDeviceEngine() {
    return BleManagerComponent_BleManagerModule_ProvidesBleDeviceEngineFactory.proxyProvidesBleDeviceEngine(
        bleManagerModule);
  }

  public static final class Builder {
    private BleManagerModule bleManagerModule;

    private Builder() {}

    public BleManagerComponent build() {
      // A missing module is reported here, naming the module class in the message.
      if (bleManagerModule == null) {
        throw new IllegalStateException(
            BleManagerModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerBleManagerComponent(this);
    }

    public Builder bleManagerModule(BleManagerModule bleManagerModule) {
      // Null is rejected at once, and a second call replaces the earlier module.
      this.bleManagerModule = Preconditions.checkNotNull(bleManagerModule);
      return this;
    }
  }
}

/*
 * Builds the RxAndroidBle object graph at three nested levels: one client per component, one
 * device graph per DeviceModule and one connection graph per ConnectionModule. Builder.build()
 * runs initialize(), which stores a provider for each dependency, and later providers are built
 * from earlier ones. Providers wrapped in DoubleCheck create their object on the first get() and
 * return that same object afterwards, while bare factories build a new object on every get(). The
 * device and connection classes are inner classes, so they read the client's providers through the
 * outer instance, and every connection shares the client's executors, schedulers and client
 * operation queue.
 */
package com.polidea.rxandroidble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.polidea.rxandroidble.internal.connection.ServiceDiscoveryManager_Factory;
import com.polidea.rxandroidble.internal.connection.ThrowingIllegalOperationHandler_Factory;
import com.polidea.rxandroidble.internal.connection.MtuWatcher_Factory;
import com.polidea.rxandroidble.internal.connection.NativeCallbackDispatcher_Factory;
import com.polidea.rxandroidble.internal.connection.NotificationAndIndicationManager_Factory;
import com.polidea.rxandroidble.internal.connection.RxBleConnectionImpl;
import com.polidea.rxandroidble.internal.connection.RxBleConnectionImpl_Factory;
import com.polidea.rxandroidble.internal.connection.RxBleGattCallback;
import com.polidea.rxandroidble.internal.connection.RxBleGattCallback_Factory;
import com.polidea.rxandroidble.internal.scan.ScanSettingsEmulator_Factory;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import bleshadow.javax.inject.Provider;

/**
 * Dagger generated client component wiring the client, device and connection scopes.
 */
public final class DaggerClientComponent implements com.polidea.rxandroidble.ClientComponent {
    /**
     * The Api18, Api21 and Api23 scan setup factories are all built, and provideScanSetupProvider
     * is given all three together with the device SDK.
     */
    private com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi21_Factory scanSetupBuilderImplApi21Provider;
    private com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi23_Factory scanSetupBuilderImplApi23Provider;
    /**
     * Wrapped in DoubleCheck, so the ScanSetupBuilder obtained on the first get() is reused for
     * the rest of the component's life.
     */
    private Provider<com.polidea.rxandroidble.internal.scan.ScanSetupBuilder> provideScanSetupProvider;
    private com.polidea.rxandroidble.internal.scan.ScanPreconditionsVerifierApi18_Factory scanPreconditionsVerifierApi18Provider;
    private com.polidea.rxandroidble.internal.scan.ScanPreconditionsVerifierApi24_Factory scanPreconditionsVerifierApi24Provider;
    private ClientComponent_ClientModule_ProvideScanPreconditionVerifierFactory provideScanPreconditionVerifierProvider;
    private com.polidea.rxandroidble.internal.scan.InternalToExternalScanResultConverter_Factory internalToExternalScanResultConverterProvider;
    /**
     * The callbacks and connection queue executors are cached; the same instances reach the
     * callbacks scheduler, each connection's operation queue and the finalization closeable.
     */
    private Provider<ExecutorService> provideBluetoothCallbacksExecutorServiceProvider;
    private Provider<ExecutorService> provideConnectionQueueExecutorServiceProvider;
    private ClientComponent_ClientModule_ProvideFinalizationCloseableFactory provideFinalizationCloseableProvider;
    private RxBleClientImpl_Factory rxBleClientImplProvider;
    /**
     * Holds the cached client that rxBleClient() returns, while rxBleClientImplProvider holds the
     * uncached factory it wraps.
     */
    private Provider<RxBleClient> bindRxBleClientProvider;
    private Provider<rx.Scheduler> provideBluetoothCallbacksSchedulerProvider;
    private ClientComponent_ClientModule_ProvideBluetoothManagerFactory provideBluetoothManagerProvider;
    /**
     * Kept as a field because getLocationServicesOkObservable() and getBleConnectionCompat() call
     * module methods directly instead of going through a provider.
     */
    private com.polidea.rxandroidble.ClientComponent.ClientModule clientModule;
    private com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideApplicationContextFactory provideApplicationContextProvider;
    private ClientComponent_ClientModule_ProvideContentResolverFactory provideContentResolverProvider;
    private ClientComponent_ClientModule_ProvideLocationManagerFactory provideLocationManagerProvider;
    private com.polidea.rxandroidble.internal.util.CheckerLocationProvider_Factory checkerLocationProvider;
    private com.polidea.rxandroidble.internal.util.CheckerLocationPermission_Factory checkerLocationPermissionProvider;
    private ClientComponent_ClientModule_ProvideTargetSdkFactory provideTargetSdkProvider;
    private ClientComponent_ClientModule_ProvideIsAndroidWearFactory provideIsAndroidWearProvider;
    private com.polidea.rxandroidble.internal.util.LocationServicesStatusApi23_Factory locationServicesStatusApi23Provider;
    private ClientComponent_ClientModule_ProvideLocationServicesStatusFactory provideLocationServicesStatusProvider;
    private com.polidea.rxandroidble.internal.util.LocationServicesOkObservableApi23_Factory locationServicesOkObservableApi23Provider;
    private com.polidea.rxandroidble.internal.util.RxBleAdapterWrapper_Factory rxBleAdapterWrapperProvider;
    private Provider<ExecutorService> provideBluetoothInteractionExecutorServiceProvider;
    private Provider<rx.Scheduler> provideBluetoothInteractionSchedulerProvider;
    private com.polidea.rxandroidble.internal.serialization.ClientOperationQueueImpl_Factory clientOperationQueueImplProvider;
    private Provider<com.polidea.rxandroidble.internal.serialization.ClientOperationQueue> bindClientOperationQueueProvider;
    private RxBleAdapterStateObservable_Factory rxBleAdapterStateObservableProvider;
    private ClientComponent_ClientModule_ProvideLocationServicesOkObservableFactory provideLocationServicesOkObservableProvider;
    private com.polidea.rxandroidble.internal.util.ClientStateObservable_Factory clientStateObservableProvider;
    /**
     * One DeviceComponentCache per client component, handed to RxBleDeviceProvider together with
     * the device builder provider.
     */
    private Provider<com.polidea.rxandroidble.internal.cache.DeviceComponentCache> deviceComponentCacheProvider;
    private Provider<com.polidea.rxandroidble.internal.DeviceComponent.Builder> deviceComponentBuilderProvider;
    private Provider<com.polidea.rxandroidble.internal.RxBleDeviceProvider> rxBleDeviceProvider;
    private Provider<com.polidea.rxandroidble.internal.scan.InternalScanResultCreator> internalScanResultCreatorProvider;
    private ScanSettingsEmulator_Factory scanSettingsEmulatorProvider;
    private com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi18_Factory scanSetupBuilderImplApi18Provider;
    private com.polidea.rxandroidble.internal.scan.AndroidScanObjectsConverter_Factory androidScanObjectsConverterProvider;

    /**
     * Each call returns a fresh builder, and the builder's constructor is private, so this is the
     * only way to obtain one.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A new value is built on every call; nothing here keeps the result.
     */
    private rx.Observable<Boolean> getLocationServicesOkObservable() {
        // Passes the same three inputs as provideLocationServicesOkObservableProvider in
        // initialize(), but it calls the module method directly, so the result never passes
        // through that provider.
        return ClientComponent_ClientModule_ProvideLocationServicesOkObservableFactory.proxyProvideLocationServicesOkObservable(clientModule, com.polidea.rxandroidble.ClientComponent.ClientModule.provideDeviceSdk(), locationServicesOkObservableApi23Provider);
    }

    private com.polidea.rxandroidble.internal.util.RxBleAdapterWrapper getRxBleAdapterWrapper() {
        // Builds a new wrapper around the adapter the module returns; only
        // DeviceComponentImpl.getBluetoothDevice() uses it.
        return new com.polidea.rxandroidble.internal.util.RxBleAdapterWrapper(com.polidea.rxandroidble.ClientComponent.ClientModule.provideBluetoothAdapter());
    }

    /**
     * Fields are assigned in dependency order, and each factory call receives fields set on
     * earlier lines. Moving a line above one of its inputs would pass null. For example,
     * clientStateObservableProvider needs rxBleAdapterWrapperProvider, rxBleAdapterStateObservableProvider,
     * provideLocationServicesOkObservableProvider and provideLocationServicesStatusProvider, and
     * rxBleClientImplProvider needs provideScanSetupProvider, provideScanPreconditionVerifierProvider,
     * internalToExternalScanResultConverterProvider, provideBluetoothInteractionSchedulerProvider and
     * provideFinalizationCloseableProvider.
     */
    private void initialize(Builder builder) {
        // The factories below capture builder.clientModule themselves; this field is stored for
        // the direct module calls made outside initialize().
        clientModule = builder.clientModule;
        // These three factories are not wrapped in DoubleCheck, so the module method runs again on
        // every get().
        provideApplicationContextProvider = com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideApplicationContextFactory.create(builder.clientModule);
        provideContentResolverProvider = ClientComponent_ClientModule_ProvideContentResolverFactory.create(builder.clientModule);
        provideLocationManagerProvider = ClientComponent_ClientModule_ProvideLocationManagerFactory.create(builder.clientModule);
        // The location checkers are built first because locationServicesStatusApi23Provider at the
        // next step receives them along with the target SDK and wear providers.
        checkerLocationProvider = com.polidea.rxandroidble.internal.util.CheckerLocationProvider_Factory.create(provideContentResolverProvider, provideLocationManagerProvider);
        checkerLocationPermissionProvider = com.polidea.rxandroidble.internal.util.CheckerLocationPermission_Factory.create(provideApplicationContextProvider);
        provideTargetSdkProvider = ClientComponent_ClientModule_ProvideTargetSdkFactory.create(builder.clientModule);
        provideIsAndroidWearProvider = ClientComponent_ClientModule_ProvideIsAndroidWearFactory.create(builder.clientModule, ClientComponent_ClientModule_ProvideDeviceSdkFactory.create());
        locationServicesStatusApi23Provider = com.polidea.rxandroidble.internal.util.LocationServicesStatusApi23_Factory.create(checkerLocationProvider, checkerLocationPermissionProvider, provideTargetSdkProvider, provideIsAndroidWearProvider);
        // Gets both the Api18 candidate and the Api23 provider, plus the device SDK factory;
        // scanPreconditionsVerifierApi18Provider, locationServicesOkObservableApi23Provider,
        // clientStateObservableProvider and the client all read this provider later.
        provideLocationServicesStatusProvider = ClientComponent_ClientModule_ProvideLocationServicesStatusFactory.create(builder.clientModule, ClientComponent_ClientModule_ProvideDeviceSdkFactory.create(), com.polidea.rxandroidble.internal.util.LocationServicesStatusApi18_Factory.create(), locationServicesStatusApi23Provider);
        locationServicesOkObservableApi23Provider = com.polidea.rxandroidble.internal.util.LocationServicesOkObservableApi23_Factory.create(provideApplicationContextProvider, provideLocationServicesStatusProvider);
        // Not cached, so each get() wraps the adapter again; scan setups, the client, each
        // device's BluetoothDevice lookup and each connection's disconnection router all read this
        // provider.
        rxBleAdapterWrapperProvider = com.polidea.rxandroidble.internal.util.RxBleAdapterWrapper_Factory.create(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideBluetoothAdapterFactory.create());
        // Nested assignments run innermost first: provideBluetoothInteractionExecutorServiceProvider, then
        // provideBluetoothInteractionSchedulerProvider, then clientOperationQueueImplProvider, then
        // bindClientOperationQueueProvider. Each factory
        // therefore receives the provider assigned just before it.
        bindClientOperationQueueProvider = bleshadow.dagger.internal.DoubleCheck.provider((Provider) (clientOperationQueueImplProvider = com.polidea.rxandroidble.internal.serialization.ClientOperationQueueImpl_Factory.create(provideBluetoothInteractionSchedulerProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideBluetoothInteractionSchedulerFactory.create(provideBluetoothInteractionExecutorServiceProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideBluetoothInteractionExecutorServiceFactory.create()))))));
        // Also unscoped and later passed as a raw Provider (cast) to the client state observable,
        // the client and every connection's disconnection router, so each of those gets its own
        // observable.
        rxBleAdapterStateObservableProvider = RxBleAdapterStateObservable_Factory.create(provideApplicationContextProvider);
        provideLocationServicesOkObservableProvider = ClientComponent_ClientModule_ProvideLocationServicesOkObservableFactory.create(builder.clientModule, ClientComponent_ClientModule_ProvideDeviceSdkFactory.create(), locationServicesOkObservableApi23Provider);
        // Uses the providers stored at the earlier steps, so it must stay after the location
        // status, adapter wrapper, adapter state and location-ok providers.
        clientStateObservableProvider = com.polidea.rxandroidble.internal.util.ClientStateObservable_Factory.create(rxBleAdapterWrapperProvider, (Provider) rxBleAdapterStateObservableProvider, provideLocationServicesOkObservableProvider, provideLocationServicesStatusProvider, ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create());
        // Must be assigned before rxBleDeviceProvider, which reads it at construction time.
        deviceComponentCacheProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.cache.DeviceComponentCache_Factory.create());
        // Each request creates a fresh device subcomponent builder
        deviceComponentBuilderProvider = new Provider<com.polidea.rxandroidble.internal.DeviceComponent.Builder>() {
            @Override
            public com.polidea.rxandroidble.internal.DeviceComponent.Builder get() {
                return new DaggerClientComponent.DeviceComponentBuilder();
            }
        };
        // Cached, so the client and internalToExternalScanResultConverterProvider share one
        // RxBleDeviceProvider and therefore one device cache.
        rxBleDeviceProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.RxBleDeviceProvider_Factory.create(deviceComponentCacheProvider, deviceComponentBuilderProvider));
        // One InternalScanResultCreator is shared by all three scan setup builders.
        internalScanResultCreatorProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.scan.InternalScanResultCreator_Factory.create(com.polidea.rxandroidble.internal.util.UUIDUtil_Factory.create()));
        // Given to the Api18 and Api21 builders only; the Api23 builder is created without an
        // emulator.
        scanSettingsEmulatorProvider = ScanSettingsEmulator_Factory.create(ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create());
        scanSetupBuilderImplApi18Provider = com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi18_Factory.create(rxBleAdapterWrapperProvider, internalScanResultCreatorProvider, scanSettingsEmulatorProvider);
        androidScanObjectsConverterProvider = com.polidea.rxandroidble.internal.scan.AndroidScanObjectsConverter_Factory.create(ClientComponent_ClientModule_ProvideDeviceSdkFactory.create());
        scanSetupBuilderImplApi21Provider = com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi21_Factory.create(rxBleAdapterWrapperProvider, internalScanResultCreatorProvider, scanSettingsEmulatorProvider, androidScanObjectsConverterProvider);
        scanSetupBuilderImplApi23Provider = com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi23_Factory.create(rxBleAdapterWrapperProvider, internalScanResultCreatorProvider, androidScanObjectsConverterProvider);
        // Because of DoubleCheck, the builder chosen on the first get() is kept; later gets do not
        // choose again.
        provideScanSetupProvider = bleshadow.dagger.internal.DoubleCheck.provider(ClientComponent_ClientModule_ProvideScanSetupProviderFactory.create(ClientComponent_ClientModule_ProvideDeviceSdkFactory.create(), scanSetupBuilderImplApi18Provider, scanSetupBuilderImplApi21Provider, scanSetupBuilderImplApi23Provider));
        // The nested assignment stores the Api18 verifier before the Api24 verifier is created
        // around it, so it is already set when provideScanPreconditionVerifierProvider reads it on
        // the next step.
        scanPreconditionsVerifierApi24Provider = com.polidea.rxandroidble.internal.scan.ScanPreconditionsVerifierApi24_Factory.create(scanPreconditionsVerifierApi18Provider = com.polidea.rxandroidble.internal.scan.ScanPreconditionsVerifierApi18_Factory.create(rxBleAdapterWrapperProvider, provideLocationServicesStatusProvider),
                ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create());
        provideScanPreconditionVerifierProvider = ClientComponent_ClientModule_ProvideScanPreconditionVerifierFactory.create(ClientComponent_ClientModule_ProvideDeviceSdkFactory.create(), scanPreconditionsVerifierApi18Provider, scanPreconditionsVerifierApi24Provider);
        // Reads rxBleDeviceProvider, so it has to follow that assignment.
        internalToExternalScanResultConverterProvider = com.polidea.rxandroidble.internal.scan.InternalToExternalScanResultConverter_Factory.create(rxBleDeviceProvider);
        provideBluetoothCallbacksExecutorServiceProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideBluetoothCallbacksExecutorServiceFactory.create());
        provideConnectionQueueExecutorServiceProvider = bleshadow.dagger.internal.DoubleCheck.provider(ClientComponent_ClientModule_ProvideConnectionQueueExecutorServiceFactory.create());
        // Needs the interaction executor stored by the nested assignment earlier and the two
        // executors cached just above; all three providers are cached, so the closeable receives
        // the same executor instances the schedulers and queues use.
        provideFinalizationCloseableProvider = ClientComponent_ClientModule_ProvideFinalizationCloseableFactory.create(provideBluetoothInteractionExecutorServiceProvider, provideBluetoothCallbacksExecutorServiceProvider, provideConnectionQueueExecutorServiceProvider);
        // The nested assignment keeps the raw factory in rxBleClientImplProvider, and the
        // DoubleCheck wrapper makes the client a single instance per component. Every input must
        // already be assigned, so this step comes after all of them.
        bindRxBleClientProvider = bleshadow.dagger.internal.DoubleCheck.provider((Provider) (rxBleClientImplProvider = RxBleClientImpl_Factory.create(rxBleAdapterWrapperProvider, bindClientOperationQueueProvider, (Provider) rxBleAdapterStateObservableProvider,
                com.polidea.rxandroidble.internal.util.UUIDUtil_Factory.create(), provideLocationServicesStatusProvider, clientStateObservableProvider, rxBleDeviceProvider, provideScanSetupProvider, provideScanPreconditionVerifierProvider, (Provider) internalToExternalScanResultConverterProvider, provideBluetoothInteractionSchedulerProvider, provideFinalizationCloseableProvider)));
        // Assigned after the client because nothing in this method reads it; connectorImplProvider
        // reads it only when a device component is built, which happens after the constructor
        // returns.
        provideBluetoothCallbacksSchedulerProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideBluetoothCallbacksSchedulerFactory.create(provideBluetoothCallbacksExecutorServiceProvider));
        // Read only by each connection's disconnectOperationProvider, long after initialize()
        // finishes.
        provideBluetoothManagerProvider = ClientComponent_ClientModule_ProvideBluetoothManagerFactory.create(builder.clientModule);
    }

    /**
     * Goes through getLocationServicesOkObservable() and not
     * provideLocationServicesOkObservableProvider, so each returned helper wraps a newly built
     * observable.
     */
    @Override
    public com.polidea.rxandroidble.helpers.LocationServicesOkObservable locationServicesOkObservable() {
        // this wraps a newly built value from getLocationServicesOkObservable() on every call.
        return com.polidea.rxandroidble.helpers.LocationServicesOkObservable_Factory.newLocationServicesOkObservable(getLocationServicesOkObservable());
    }

    @Override
    public RxBleClient rxBleClient() {
        // DoubleCheck returns the same client from every call, created on the first one.
        return bindRxBleClientProvider.get();
    }

    /**
     * Only Builder.build() calls this, after checking that the module is set.
     */
    private DaggerClientComponent(Builder builder) {
        initialize(builder);
    }

    /**
     * One instance per DeviceComponentBuilder.build(); being an inner class it reads the client
     * providers through DaggerClientComponent.this, so devices share the client's queue,
     * schedulers and adapter wrapper.
     */
    private final class DeviceComponentImpl implements com.polidea.rxandroidble.internal.DeviceComponent {
        /**
         * Stays null until initialize() stores it, which happens after rxBleDeviceImplProvider is
         * created.
         */
        private com.polidea.rxandroidble.internal.DeviceModule deviceModule;
        private com.polidea.rxandroidble.internal.DeviceModule_ProvideBluetoothDeviceFactory provideBluetoothDeviceProvider;
        private Provider<com.polidea.rxandroidble.internal.connection.ConnectionComponent.Builder> connectionComponentBuilderProvider;
        private com.polidea.rxandroidble.internal.connection.ConnectorImpl_Factory connectorImplProvider;
        private Provider<com.jakewharton.rxrelay.BehaviorRelay<RxBleConnection.RxBleConnectionState>> provideConnectionStateRelayProvider;
        /**
         * Raw type, so provideDevice() casts its value.
         */
        private Provider rxBleDeviceImplProvider;
        private com.polidea.rxandroidble.internal.DeviceModule_ProvideMacAddressFactory provideMacAddressProvider;
        private Provider<com.polidea.rxandroidble.internal.connection.ConnectionStateChangeListener> provideConnectionStateChangeListenerProvider;
        private com.polidea.rxandroidble.internal.DeviceModule_ProvidesDisconnectTimeoutConfFactory providesDisconnectTimeoutConfProvider;

        private BluetoothDevice getBluetoothDevice() {
            // The device is recomputed from deviceModule and a new getRxBleAdapterWrapper() result on every call.
            return com.polidea.rxandroidble.internal.DeviceModule_ProvideBluetoothDeviceFactory.proxyProvideBluetoothDevice(deviceModule, DaggerClientComponent.this.getRxBleAdapterWrapper());
        }

        /**
         * Calls the computation scheduler method directly, so each call builds a new
         * TimeoutConfiguration, unlike the cached disconnect timeout provider.
         */
        private com.polidea.rxandroidble.internal.operations.TimeoutConfiguration getConnectTimeoutConfiguration() {
            return com.polidea.rxandroidble.internal.DeviceModule_ProvidesConnectTimeoutConfFactory.proxyProvidesConnectTimeoutConf(ClientComponent_ClientModule_ProvideComputationSchedulerFactory.proxyProvideComputationScheduler());
        }

        /**
         * provideBluetoothDeviceProvider, connectorImplProvider and provideConnectionStateRelayProvider must exist
         * before rxBleDeviceImplProvider is built from them. deviceModule is read only later by getBluetoothDevice(), so
         * assigning it after rxBleDeviceImplProvider does not affect rxBleDeviceImplProvider.
         */
        private void initialize(DaggerClientComponent.DeviceComponentBuilder builder) {
            // Unscoped: each get() looks the device up again from the module and the outer adapter
            // wrapper provider.
            provideBluetoothDeviceProvider = com.polidea.rxandroidble.internal.DeviceModule_ProvideBluetoothDeviceFactory.create(builder.deviceModule, DaggerClientComponent.this.rxBleAdapterWrapperProvider);
            // Like deviceComponentBuilderProvider in the outer component, each get() returns a new
            // ConnectionComponentBuilder, and
            // each build() on it creates a new ConnectionComponentImpl.
            connectionComponentBuilderProvider = new Provider<com.polidea.rxandroidble.internal.connection.ConnectionComponent.Builder>() {
                @Override
                public com.polidea.rxandroidble.internal.connection.ConnectionComponent.Builder get() {
                    return new ConnectionComponentBuilder();
                }
            };
            // Every connection of this device is queued on the client-wide operation queue and
            // gets its builder from connectionComponentBuilderProvider.
            connectorImplProvider = com.polidea.rxandroidble.internal.connection.ConnectorImpl_Factory.create(DaggerClientComponent.this.bindClientOperationQueueProvider, connectionComponentBuilderProvider, DaggerClientComponent.this.provideBluetoothCallbacksSchedulerProvider);
            // Cached, so rxBleDeviceImplProvider and provideConnectionStateChangeListenerProvider
            // receive the same relay per device.
            provideConnectionStateRelayProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.DeviceModule_ProvideConnectionStateRelayFactory.create());
            // Cached: every provideDevice() call on this component returns the one RxBleDeviceImpl
            // built on the first call.
            rxBleDeviceImplProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.RxBleDeviceImpl_Factory.create(provideBluetoothDeviceProvider, (Provider) connectorImplProvider, provideConnectionStateRelayProvider));
            deviceModule = builder.deviceModule;
            // Each connection component reads this, together with the listener and disconnect
            // timeout providers below, when it is built.
            provideMacAddressProvider = com.polidea.rxandroidble.internal.DeviceModule_ProvideMacAddressFactory.create(builder.deviceModule);
            // Built from the shared relay provider, so the listener and the device hold the same
            // relay.
            provideConnectionStateChangeListenerProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.DeviceModule_ProvideConnectionStateChangeListenerFactory.create(provideConnectionStateRelayProvider));
            // Unscoped: each get() builds a new disconnect timeout configuration.
            providesDisconnectTimeoutConfProvider = com.polidea.rxandroidble.internal.DeviceModule_ProvidesDisconnectTimeoutConfFactory.create(ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create());
        }

        @Override
        public RxBleDevice provideDevice() {
            // rxBleDeviceImplProvider is a raw Provider, so its value is cast to RxBleDevice here.
            return (RxBleDevice) rxBleDeviceImplProvider.get();
        }

        private DeviceComponentImpl(DaggerClientComponent.DeviceComponentBuilder builder) {
            initialize(builder);
        }

        /**
         * One instance per ConnectionComponentBuilder.build(); it can read the fields of both the
         * enclosing DeviceComponentImpl and the DaggerClientComponent.
         */
        private final class ConnectionComponentImpl implements com.polidea.rxandroidble.internal.connection.ConnectionComponent {
            private Provider<com.polidea.rxandroidble.internal.connection.BluetoothGattProvider> bluetoothGattProvider;
            /**
             * Raw type, as with the other untyped providers here; the factories that receive them
             * are given Provider casts.
             */
            private Provider disconnectionRouterProvider;
            private Provider<RxBleGattCallback> rxBleGattCallbackProvider;
            private Provider<Boolean> provideAutoConnectProvider;
            private Provider<com.polidea.rxandroidble.internal.serialization.ConnectionOperationQueueImpl> connectionOperationQueueImplProvider;
            private Provider<BluetoothGatt> provideBluetoothGattProvider;
            private com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvideCharacteristicPropertiesParserFactory provideCharacteristicPropertiesParserProvider;
            private com.polidea.rxandroidble.internal.util.RxBleServicesLogger_Factory rxBleServicesLoggerProvider;
            private com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvidesOperationTimeoutConfFactory providesOperationTimeoutConfProvider;
            private com.polidea.rxandroidble.internal.operations.ReadRssiOperation_Factory readRssiOperationProvider;
            private com.polidea.rxandroidble.internal.operations.OperationsProviderImpl_Factory operationsProviderImplProvider;
            private Provider serviceDiscoveryManagerProvider;
            private Provider descriptorWriterProvider;
            private Provider notificationAndIndicationManagerProvider;
            private Provider mtuWatcherProvider;
            /**
             * Holds a DelegateFactory first and then, once initialize() ends, the cached provider
             * built from RxBleConnectionImpl_Factory.
             */
            private Provider<RxBleConnectionImpl> rxBleConnectionImplProvider;
            private Provider mtuBasedPayloadSizeLimitProvider;
            private com.polidea.rxandroidble.internal.connection.LongWriteOperationBuilderImpl_Factory longWriteOperationBuilderImplProvider;
            private com.polidea.rxandroidble.internal.connection.IllegalOperationMessageCreator_Factory illegalOperationMessageCreatorProvider;
            private com.polidea.rxandroidble.internal.connection.LoggingIllegalOperationHandler_Factory loggingIllegalOperationHandlerProvider;
            private ThrowingIllegalOperationHandler_Factory throwingIllegalOperationHandlerProvider;
            private com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvideIllegalOperationHandlerFactory provideIllegalOperationHandlerProvider;
            private com.polidea.rxandroidble.internal.connection.IllegalOperationChecker_Factory illegalOperationCheckerProvider;
            private com.polidea.rxandroidble.internal.operations.DisconnectOperation_Factory disconnectOperationProvider;
            private Provider disconnectActionProvider;

            private com.polidea.rxandroidble.internal.util.BleConnectionCompat getBleConnectionCompat() {
                // Returns a new instance per call, built from the module held in DaggerClientComponent.this.clientModule.
                return new com.polidea.rxandroidble.internal.util.BleConnectionCompat(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideApplicationContextFactory.proxyProvideApplicationContext(DaggerClientComponent.this.clientModule));
            }

            /**
             * The same ordering rule applies here. This method also reads provideMacAddressProvider,
             * provideConnectionStateChangeListenerProvider and providesDisconnectTimeoutConfProvider of the
             * enclosing DeviceComponentImpl and provideBluetoothManagerProvider, provideBluetoothInteractionSchedulerProvider,
             * provideConnectionQueueExecutorServiceProvider, rxBleAdapterStateObservableProvider,
             * provideBluetoothCallbacksSchedulerProvider and bindClientOperationQueueProvider of
             * DaggerClientComponent, which must already be set when this
             * runs.
             */
            private void initialize(DaggerClientComponent.DeviceComponentImpl.ConnectionComponentBuilder builder) {
                // One cached BluetoothGattProvider per connection, shared by the gatt callback,
                // provideBluetoothGattProvider, the connect operation and the disconnect
                // operation.
                bluetoothGattProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.BluetoothGattProvider_Factory.create());
                // Cached per connection; the gatt callback and connection operation queue created
                // next both receive this same router.
                disconnectionRouterProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.DisconnectionRouter_Factory.create(DaggerClientComponent.DeviceComponentImpl.this.provideMacAddressProvider,
                        DaggerClientComponent.this.rxBleAdapterWrapperProvider, (Provider) DaggerClientComponent.this.rxBleAdapterStateObservableProvider));
                // Cached, so gattCallback(), connectOperation(), the operations and the connection
                // all use one callback object per connection.
                rxBleGattCallbackProvider = bleshadow.dagger.internal.DoubleCheck.provider(RxBleGattCallback_Factory.create(DaggerClientComponent.this.provideBluetoothCallbacksSchedulerProvider, bluetoothGattProvider, disconnectionRouterProvider, NativeCallbackDispatcher_Factory.create()));
                // The auto-connect flag is read from the module on the first get() and then
                // reused.
                provideAutoConnectProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvideAutoConnectFactory.create(builder.connectionModule));
                // One queue per connection, running on the client-wide connection queue executor
                // and interaction scheduler; it is also the third entry in
                // connectionSubscriptionWatchers().
                connectionOperationQueueImplProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.serialization.ConnectionOperationQueueImpl_Factory.create(DaggerClientComponent.DeviceComponentImpl.this.provideMacAddressProvider,
                        disconnectionRouterProvider, DaggerClientComponent.this.provideConnectionQueueExecutorServiceProvider, DaggerClientComponent.this.provideBluetoothInteractionSchedulerProvider));
                // Derived from bluetoothGattProvider; DoubleCheck keeps whatever the first get()
                // returns.
                provideBluetoothGattProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.ConnectionModuleBinder_ProvideBluetoothGattFactory.create(bluetoothGattProvider));
                // The nested assignment stores the characteristic properties parser, which
                // IllegalOperationMessageCreator_Factory reads again further down.
                rxBleServicesLoggerProvider = com.polidea.rxandroidble.internal.util.RxBleServicesLogger_Factory.create(provideCharacteristicPropertiesParserProvider = com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvideCharacteristicPropertiesParserFactory.create(builder.connectionModule));
                // Unscoped, so each get() builds a new timeout configuration from the module and
                // the computation scheduler.
                providesOperationTimeoutConfProvider = com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvidesOperationTimeoutConfFactory.create(builder.connectionModule,
                        ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create());
                readRssiOperationProvider = com.polidea.rxandroidble.internal.operations.ReadRssiOperation_Factory.create(rxBleGattCallbackProvider, provideBluetoothGattProvider, providesOperationTimeoutConfProvider);
                // Receives the read RSSI factory created on the previous step, so that step must
                // come first.
                operationsProviderImplProvider = com.polidea.rxandroidble.internal.operations.OperationsProviderImpl_Factory.create(rxBleGattCallbackProvider,
                        provideBluetoothGattProvider, rxBleServicesLoggerProvider, providesOperationTimeoutConfProvider, DaggerClientComponent.this.provideBluetoothInteractionSchedulerProvider, ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create(), readRssiOperationProvider);
                // The service discovery manager, descriptor writer, notification manager and MTU
                // watcher are each cached per connection and are all inputs of the
                // RxBleConnectionImpl provider built below.
                serviceDiscoveryManagerProvider = bleshadow.dagger.internal.DoubleCheck.provider(ServiceDiscoveryManager_Factory.create((Provider) connectionOperationQueueImplProvider, provideBluetoothGattProvider, (Provider) operationsProviderImplProvider));
                descriptorWriterProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.DescriptorWriter_Factory.create((Provider) connectionOperationQueueImplProvider,
                        (Provider) operationsProviderImplProvider));
                // Needs descriptorWriterProvider, so it must follow the previous assignment.
                notificationAndIndicationManagerProvider = bleshadow.dagger.internal.DoubleCheck.provider(NotificationAndIndicationManager_Factory.create(ClientComponent_ClientModule_ProvideEnableNotificationValueFactory.create(), ClientComponent_ClientModule_ProvideEnableIndicationValueFactory.create(), ClientComponent_ClientModule_ProvideDisableNotificationValueFactory.create(), provideBluetoothGattProvider, rxBleGattCallbackProvider, descriptorWriterProvider));
                mtuWatcherProvider = bleshadow.dagger.internal.DoubleCheck.provider(MtuWatcher_Factory.create(rxBleGattCallbackProvider, com.polidea.rxandroidble.internal.connection.ConnectionModuleBinder_MinimumMtuFactory.create()));
                // rxBleConnectionImplProvider is a delegate placeholder, resolved below once its dependency cycle is built
                mtuBasedPayloadSizeLimitProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.MtuBasedPayloadSizeLimit_Factory.create((Provider) (rxBleConnectionImplProvider = new bleshadow.dagger.internal.DelegateFactory<>()),
                        com.polidea.rxandroidble.internal.connection.ConnectionModuleBinder_GattWriteMtuOverheadFactory.create()));
                // longWriteOperationBuilderImplProvider takes the placeholder rxBleConnectionImplProvider and not a
                // finished provider, because the provider
                // built later from RxBleConnectionImpl_Factory needs longWriteOperationBuilderImplProvider as one of its own inputs.
                longWriteOperationBuilderImplProvider = com.polidea.rxandroidble.internal.connection.LongWriteOperationBuilderImpl_Factory.create((Provider) connectionOperationQueueImplProvider, mtuBasedPayloadSizeLimitProvider, (Provider) rxBleConnectionImplProvider, (Provider) operationsProviderImplProvider);
                // The nested assignment keeps the message creator in a field because the throwing
                // handler on the next step is built from the same creator.
                loggingIllegalOperationHandlerProvider = com.polidea.rxandroidble.internal.connection.LoggingIllegalOperationHandler_Factory.create(illegalOperationMessageCreatorProvider = com.polidea.rxandroidble.internal.connection.IllegalOperationMessageCreator_Factory.create(provideCharacteristicPropertiesParserProvider));
                // Both handlers are built here, and provideIllegalOperationHandlerProvider
                // receives them along with the connection module.
                throwingIllegalOperationHandlerProvider = ThrowingIllegalOperationHandler_Factory.create(illegalOperationMessageCreatorProvider);
                // illegalOperationCheckerProvider is the last input the RxBleConnectionImpl_Factory in the next statement
                // needs, so it is built
                // here. In that statement Java evaluates the cast receiver before the argument. So
                // setDelegatedProvider(...) is called on the placeholder first stored in rxBleConnectionImplProvider,
                // while rxBleConnectionImplProvider itself is
                // reassigned to the new provider. mtuBasedPayloadSizeLimitProvider and longWriteOperationBuilderImplProvider
                // keep holding that placeholder, the
                // object handed the new provider.
                illegalOperationCheckerProvider = com.polidea.rxandroidble.internal.connection.IllegalOperationChecker_Factory.create(provideIllegalOperationHandlerProvider = com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvideIllegalOperationHandlerFactory.create(builder.connectionModule,
                        loggingIllegalOperationHandlerProvider, throwingIllegalOperationHandlerProvider));
                ((bleshadow.dagger.internal.DelegateFactory) rxBleConnectionImplProvider)
                        .setDelegatedProvider(rxBleConnectionImplProvider = bleshadow.dagger.internal.DoubleCheck.provider(RxBleConnectionImpl_Factory.create((Provider) connectionOperationQueueImplProvider, rxBleGattCallbackProvider, provideBluetoothGattProvider, serviceDiscoveryManagerProvider, notificationAndIndicationManagerProvider, mtuWatcherProvider, descriptorWriterProvider, (Provider) operationsProviderImplProvider,
                        (Provider) longWriteOperationBuilderImplProvider, DaggerClientComponent.this.provideBluetoothInteractionSchedulerProvider, illegalOperationCheckerProvider)));
                // Unscoped, so each get() creates a new DisconnectOperation; it receives the raw
                // bluetoothGattProvider, not provideBluetoothGattProvider, plus the client's
                // bluetooth manager and interaction scheduler and the device's MAC, timeout and
                // state listener providers.
                disconnectOperationProvider = com.polidea.rxandroidble.internal.operations.DisconnectOperation_Factory.create(rxBleGattCallbackProvider, bluetoothGattProvider, DaggerClientComponent.DeviceComponentImpl.this.provideMacAddressProvider, DaggerClientComponent.this.provideBluetoothManagerProvider, DaggerClientComponent.this.provideBluetoothInteractionSchedulerProvider,
                        DaggerClientComponent.DeviceComponentImpl.this.providesDisconnectTimeoutConfProvider, DaggerClientComponent.DeviceComponentImpl.this.provideConnectionStateChangeListenerProvider);
                // Cached per connection; the action it builds is given the client-wide operation
                // queue and the disconnect operation provider.
                disconnectActionProvider = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.DisconnectAction_Factory.create(DaggerClientComponent.this.bindClientOperationQueueProvider, disconnectOperationProvider));
            }

            /**
             * All three providers are cached, so each call builds a new set whose entries are the
             * same objects every time.
             */
            @Override
            public Set<com.polidea.rxandroidble.internal.connection.ConnectionSubscriptionWatcher> connectionSubscriptionWatchers() {
                // The set builder is sized for three entries: mtuWatcherProvider, disconnectActionProvider and
                // connectionOperationQueueImplProvider, added in that order.
                return bleshadow.dagger.internal.SetBuilder.<com.polidea.rxandroidble.internal.connection.ConnectionSubscriptionWatcher>newSetBuilder(3)
                        .add((com.polidea.rxandroidble.internal.connection.ConnectionSubscriptionWatcher) mtuWatcherProvider.get())
                        .add((com.polidea.rxandroidble.internal.connection.ConnectionSubscriptionWatcher) disconnectActionProvider.get()).add(connectionOperationQueueImplProvider.get()).build();
            }

            /**
             * The gatt callback passed in is the same cached instance that gattCallback() returns.
             */
            @Override
            public com.polidea.rxandroidble.internal.operations.ConnectOperation connectOperation() {
                // Each call builds a new object with a fresh device from getBluetoothDevice() and fresh values from
                // getBleConnectionCompat() and getConnectTimeoutConfiguration(). Only the arguments read through
                // rxBleGattCallbackProvider, bluetoothGattProvider, provideAutoConnectProvider and the outer
                // provideConnectionStateChangeListenerProvider come from
                // providers.
                return com.polidea.rxandroidble.internal.operations.ConnectOperation_Factory.newConnectOperation(DaggerClientComponent.DeviceComponentImpl.this.getBluetoothDevice(), getBleConnectionCompat(), rxBleGattCallbackProvider.get(), bluetoothGattProvider.get(),
                        DaggerClientComponent.DeviceComponentImpl.this.getConnectTimeoutConfiguration(), provideAutoConnectProvider.get(),
                        DaggerClientComponent.DeviceComponentImpl.this.provideConnectionStateChangeListenerProvider.get());
            }

            /**
             * Returns the connection's single cached callback, created on the first request from
             * any caller.
             */
            @Override
            public RxBleGattCallback gattCallback() {
                return rxBleGattCallbackProvider.get();
            }

            @Override
            public RxBleConnection rxBleConnection() {
                // Once initialize() has run, rxBleConnectionImplProvider holds the provider built from
                // RxBleConnectionImpl_Factory, not the placeholder, so
                // this reads it directly.
                return rxBleConnectionImplProvider.get();
            }

            /**
             * Only ConnectionComponentBuilder.build() calls this, after checking that the
             * connection module is set.
             */
            private ConnectionComponentImpl(DaggerClientComponent.DeviceComponentImpl.ConnectionComponentBuilder builder) {
                initialize(builder);
            }
        }

        /**
         * Each get() on connectionComponentBuilderProvider returns a new builder, so module
         * settings never carry over between builders.
         */
        private final class ConnectionComponentBuilder implements com.polidea.rxandroidble.internal.connection.ConnectionComponent.Builder {
            private com.polidea.rxandroidble.internal.connection.ConnectionModule connectionModule;

            @Override
            public com.polidea.rxandroidble.internal.connection.ConnectionComponent build() {
                // build() refuses to run until connectionModule(...) has stored a module, and every call returns
                // a new ConnectionComponentImpl using the same module.
                if (connectionModule == null) {
                    throw new IllegalStateException(com.polidea.rxandroidble.internal.connection.ConnectionModule.class
                            .getCanonicalName() + " must be set");
                }
                return new ConnectionComponentImpl(this);
            }

            @Override
            public ConnectionComponentBuilder connectionModule(com.polidea.rxandroidble.internal.connection.ConnectionModule module) {
                // A null module makes checkNotNull throw NullPointerException here, so build()
                // only ever sees null when this method was never called; a second call replaces
                // the stored module.
                connectionModule = bleshadow.dagger.internal.Preconditions.checkNotNull(module);
                return this;
            }
        }
    }

    /**
     * Returned by deviceComponentBuilderProvider, one new builder per request, and used by
     * RxBleDeviceProvider.
     */
    private final class DeviceComponentBuilder implements com.polidea.rxandroidble.internal.DeviceComponent.Builder {
        private com.polidea.rxandroidble.internal.DeviceModule deviceModule;

        @Override
        public com.polidea.rxandroidble.internal.DeviceComponent build() {
            // build() throws until deviceModule(...) has stored a module, and each call returns a new DeviceComponentImpl
            // using that module.
            if (deviceModule == null) {
                throw new IllegalStateException(com.polidea.rxandroidble.internal.DeviceModule.class.getCanonicalName()
                        + " must be set");
            }
            return new DaggerClientComponent.DeviceComponentImpl(this);
        }

        @Override
        public DaggerClientComponent.DeviceComponentBuilder deviceModule(com.polidea.rxandroidble.internal.DeviceModule module) {
            // As with the connection builder, null is rejected here with NullPointerException and
            // a later call replaces the stored module.
            deviceModule = bleshadow.dagger.internal.Preconditions.checkNotNull(module);
            return this;
        }
    }

    public static final class Builder {
        private com.polidea.rxandroidble.ClientComponent.ClientModule clientModule;

        public com.polidea.rxandroidble.ClientComponent build() {
            // build() throws until clientModule(...) has stored a module, and each call creates a separate
            // component with its own fields.
            if (clientModule == null) {
                throw new IllegalStateException(com.polidea.rxandroidble.ClientComponent.ClientModule.class.getCanonicalName()
                        + " must be set");
            }
            return new DaggerClientComponent(this);
        }

        /**
         * Calling this again replaces the stored module, so only the last one reaches build().
         */
        public Builder clientModule(com.polidea.rxandroidble.ClientComponent.ClientModule module) {
            // checkNotNull throws NullPointerException on null, so the stored module is either
            // unset or non-null.
            clientModule = bleshadow.dagger.internal.Preconditions.checkNotNull(module);
            return this;
        }

        private Builder() {}
    }
}

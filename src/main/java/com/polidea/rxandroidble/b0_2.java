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
public final class b0_2 implements com.polidea.rxandroidble.ClientComponent {
    private com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi21_Factory A;
    private com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi23_Factory B;
    private Provider<com.polidea.rxandroidble.internal.scan.ScanSetupBuilder> C;
    private com.polidea.rxandroidble.internal.scan.ScanPreconditionsVerifierApi18_Factory D;
    private com.polidea.rxandroidble.internal.scan.ScanPreconditionsVerifierApi24_Factory E;
    private ClientComponent_ClientModule_ProvideScanPreconditionVerifierFactory F;
    private com.polidea.rxandroidble.internal.scan.InternalToExternalScanResultConverter_Factory G;
    private Provider<ExecutorService> H;
    private Provider<ExecutorService> I;
    private ClientComponent_ClientModule_ProvideFinalizationCloseableFactory J;
    private RxBleClientImpl_Factory K;
    private Provider<RxBleClient> L;
    private Provider<rx.Scheduler> M;
    private ClientComponent_ClientModule_ProvideBluetoothManagerFactory N;
    private com.polidea.rxandroidble.ClientComponent.ClientModule a;
    private com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideApplicationContextFactory b;
    private ClientComponent_ClientModule_ProvideContentResolverFactory c;
    private ClientComponent_ClientModule_ProvideLocationManagerFactory d;
    private com.polidea.rxandroidble.internal.util.CheckerLocationProvider_Factory e;
    private com.polidea.rxandroidble.internal.util.CheckerLocationPermission_Factory f;
    private ClientComponent_ClientModule_ProvideTargetSdkFactory g;
    private ClientComponent_ClientModule_ProvideIsAndroidWearFactory h;
    private com.polidea.rxandroidble.internal.util.LocationServicesStatusApi23_Factory i;
    private ClientComponent_ClientModule_ProvideLocationServicesStatusFactory j;
    private com.polidea.rxandroidble.internal.util.LocationServicesOkObservableApi23_Factory k;
    private com.polidea.rxandroidble.internal.util.RxBleAdapterWrapper_Factory l;
    private Provider<ExecutorService> m;
    private Provider<rx.Scheduler> n;
    private com.polidea.rxandroidble.internal.serialization.ClientOperationQueueImpl_Factory o;
    private Provider<com.polidea.rxandroidble.internal.serialization.ClientOperationQueue> p;
    private RxBleAdapterStateObservable_Factory q;
    private ClientComponent_ClientModule_ProvideLocationServicesOkObservableFactory r;
    private com.polidea.rxandroidble.internal.util.ClientStateObservable_Factory s;
    private Provider<com.polidea.rxandroidble.internal.cache.DeviceComponentCache> t;
    private Provider<com.polidea.rxandroidble.internal.DeviceComponent.Builder> u;
    private Provider<com.polidea.rxandroidble.internal.RxBleDeviceProvider> v;
    private Provider<com.polidea.rxandroidble.internal.scan.InternalScanResultCreator> w;
    private ScanSettingsEmulator_Factory x;
    private com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi18_Factory y;
    private com.polidea.rxandroidble.internal.scan.AndroidScanObjectsConverter_Factory z;

    /**
     * Each call returns a fresh builder, and the builder's constructor is private, so this is the
     * only way to obtain one.
     */
    public static b_2 l() {
        return new b_2();
    }

    /**
     * A new value is built on every call; nothing here keeps the result.
     */
    private rx.Observable<Boolean> m() {
        return ClientComponent_ClientModule_ProvideLocationServicesOkObservableFactory.proxyProvideLocationServicesOkObservable(a, com.polidea.rxandroidble.ClientComponent.ClientModule.provideDeviceSdk(), k);
    }

    private com.polidea.rxandroidble.internal.util.RxBleAdapterWrapper n() {
        return new com.polidea.rxandroidble.internal.util.RxBleAdapterWrapper(com.polidea.rxandroidble.ClientComponent.ClientModule.provideBluetoothAdapter());
    }

    /**
     * Fields are assigned in dependency order, and each factory call receives fields set on
     * earlier lines. Moving a line above one of its inputs would pass null. For example, s needs
     * l, q, r and j, and L needs C, F, G, n and J.
     */
    private void o(b_2 builder) {
        a = builder.a;
        b = com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideApplicationContextFactory.create(builder.a);
        c = ClientComponent_ClientModule_ProvideContentResolverFactory.create(builder.a);
        d = ClientComponent_ClientModule_ProvideLocationManagerFactory.create(builder.a);
        e = com.polidea.rxandroidble.internal.util.CheckerLocationProvider_Factory.create(c, d);
        f = com.polidea.rxandroidble.internal.util.CheckerLocationPermission_Factory.create(b);
        g = ClientComponent_ClientModule_ProvideTargetSdkFactory.create(builder.a);
        h = ClientComponent_ClientModule_ProvideIsAndroidWearFactory.create(builder.a, ClientComponent_ClientModule_ProvideDeviceSdkFactory.create());
        i = com.polidea.rxandroidble.internal.util.LocationServicesStatusApi23_Factory.create(e, f, g, h);
        j = ClientComponent_ClientModule_ProvideLocationServicesStatusFactory.create(builder.a, ClientComponent_ClientModule_ProvideDeviceSdkFactory.create(), com.polidea.rxandroidble.internal.util.LocationServicesStatusApi18_Factory.create(), i);
        k = com.polidea.rxandroidble.internal.util.LocationServicesOkObservableApi23_Factory.create(b, j);
        l = com.polidea.rxandroidble.internal.util.RxBleAdapterWrapper_Factory.create(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideBluetoothAdapterFactory.create());
        // Nested assignments run innermost first: m, then n, then o, then p. Each factory
        // therefore receives the provider assigned just before it.
        p = bleshadow.dagger.internal.DoubleCheck.provider((Provider) (o = com.polidea.rxandroidble.internal.serialization.ClientOperationQueueImpl_Factory.create(n = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideBluetoothInteractionSchedulerFactory.create(m = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideBluetoothInteractionExecutorServiceFactory.create()))))));
        q = RxBleAdapterStateObservable_Factory.create(b);
        r = ClientComponent_ClientModule_ProvideLocationServicesOkObservableFactory.create(builder.a, ClientComponent_ClientModule_ProvideDeviceSdkFactory.create(), k);
        s = com.polidea.rxandroidble.internal.util.ClientStateObservable_Factory.create(l, (Provider) q, r, j, ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create());
        t = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.cache.DeviceComponentCache_Factory.create());
        // Each request creates a fresh device subcomponent builder
        Provider componentBuilderProvider = u = new Provider<com.polidea.rxandroidble.internal.DeviceComponent.Builder>() {
            @Override
            public com.polidea.rxandroidble.internal.DeviceComponent.Builder get() {
                return new b0_2.c_2();
            }
        };
        v = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.RxBleDeviceProvider_Factory.create(t, componentBuilderProvider));
        w = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.scan.InternalScanResultCreator_Factory.create(com.polidea.rxandroidble.internal.util.UUIDUtil_Factory.create()));
        x = ScanSettingsEmulator_Factory.create(ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create());
        y = com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi18_Factory.create(l, w, x);
        z = com.polidea.rxandroidble.internal.scan.AndroidScanObjectsConverter_Factory.create(ClientComponent_ClientModule_ProvideDeviceSdkFactory.create());
        A = com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi21_Factory.create(l, w, x, z);
        B = com.polidea.rxandroidble.internal.scan.ScanSetupBuilderImplApi23_Factory.create(l, w, z);
        C = bleshadow.dagger.internal.DoubleCheck.provider(ClientComponent_ClientModule_ProvideScanSetupProviderFactory.create(ClientComponent_ClientModule_ProvideDeviceSdkFactory.create(), y, A, B));
        E = com.polidea.rxandroidble.internal.scan.ScanPreconditionsVerifierApi24_Factory.create(D = com.polidea.rxandroidble.internal.scan.ScanPreconditionsVerifierApi18_Factory.create(l, j),
                ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create());
        F = ClientComponent_ClientModule_ProvideScanPreconditionVerifierFactory.create(ClientComponent_ClientModule_ProvideDeviceSdkFactory.create(), D, E);
        G = com.polidea.rxandroidble.internal.scan.InternalToExternalScanResultConverter_Factory.create(v);
        H = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideBluetoothCallbacksExecutorServiceFactory.create());
        Provider executorProvider = I = bleshadow.dagger.internal.DoubleCheck.provider(ClientComponent_ClientModule_ProvideConnectionQueueExecutorServiceFactory.create());
        J = ClientComponent_ClientModule_ProvideFinalizationCloseableFactory.create(m, H, executorProvider);
        L = bleshadow.dagger.internal.DoubleCheck.provider((Provider) (K = RxBleClientImpl_Factory.create(l, p, (Provider) q,
                com.polidea.rxandroidble.internal.util.UUIDUtil_Factory.create(), j, s, v, C, F, (Provider) G, n, J)));
        M = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideBluetoothCallbacksSchedulerFactory.create(H));
        N = ClientComponent_ClientModule_ProvideBluetoothManagerFactory.create(builder.a);
    }

    @Override
    public com.polidea.rxandroidble.helpers.LocationServicesOkObservable locationServicesOkObservable() {
        // this wraps a newly built value from m() on every call.
        return com.polidea.rxandroidble.helpers.LocationServicesOkObservable_Factory.newLocationServicesOkObservable(m());
    }

    @Override
    public RxBleClient rxBleClient() {
        return L.get();
    }

    /**
     * Only b_2.b() calls this, after checking that the module is set.
     */
    private b0_2(b_2 builder) {
        o(builder);
    }

    private final class d_2 implements com.polidea.rxandroidble.internal.DeviceComponent {
        private com.polidea.rxandroidble.internal.DeviceModule a;
        private com.polidea.rxandroidble.internal.DeviceModule_ProvideBluetoothDeviceFactory b;
        private Provider<com.polidea.rxandroidble.internal.connection.ConnectionComponent.Builder> c;
        private com.polidea.rxandroidble.internal.connection.ConnectorImpl_Factory d;
        private Provider<com.jakewharton.rxrelay.BehaviorRelay<RxBleConnection.RxBleConnectionState>> e;
        private Provider f;
        private com.polidea.rxandroidble.internal.DeviceModule_ProvideMacAddressFactory g;
        private Provider<com.polidea.rxandroidble.internal.connection.ConnectionStateChangeListener> h;
        private com.polidea.rxandroidble.internal.DeviceModule_ProvidesDisconnectTimeoutConfFactory i;

        private BluetoothDevice g() {
            // The device is recomputed from a and a new n() result on every call.
            return com.polidea.rxandroidble.internal.DeviceModule_ProvideBluetoothDeviceFactory.proxyProvideBluetoothDevice(a, b0_2.this.n());
        }

        private com.polidea.rxandroidble.internal.operations.TimeoutConfiguration h() {
            return com.polidea.rxandroidble.internal.DeviceModule_ProvidesConnectTimeoutConfFactory.proxyProvidesConnectTimeoutConf(ClientComponent_ClientModule_ProvideComputationSchedulerFactory.proxyProvideComputationScheduler());
        }

        /**
         * b, d and e must exist before f is built from them. a is read only later by g(), so
         * assigning it after f does not affect f.
         */
        private void i(b0_2.c_2 builder) {
            b = com.polidea.rxandroidble.internal.DeviceModule_ProvideBluetoothDeviceFactory.create(builder.a, b0_2.this.l);
            // Like u in the outer component, each get() returns a new connection builder b_2, and
            // each build() on it creates a new c_2.
            c = new Provider<com.polidea.rxandroidble.internal.connection.ConnectionComponent.Builder>() {
                @Override
                public com.polidea.rxandroidble.internal.connection.ConnectionComponent.Builder get() {
                    return new b_2();
                }
            };
            d = com.polidea.rxandroidble.internal.connection.ConnectorImpl_Factory.create(b0_2.this.p, c, b0_2.this.M);
            Provider relayProvider = e = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.DeviceModule_ProvideConnectionStateRelayFactory.create());
            f = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.RxBleDeviceImpl_Factory.create(b, (Provider) d, relayProvider));
            a = builder.a;
            g = com.polidea.rxandroidble.internal.DeviceModule_ProvideMacAddressFactory.create(builder.a);
            h = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.DeviceModule_ProvideConnectionStateChangeListenerFactory.create(e));
            i = com.polidea.rxandroidble.internal.DeviceModule_ProvidesDisconnectTimeoutConfFactory.create(ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create());
        }

        @Override
        public RxBleDevice provideDevice() {
            // f is a raw Provider, so its value is cast to RxBleDevice here.
            return (RxBleDevice) f.get();
        }

        private d_2(b0_2.c_2 builder) {
            i(builder);
        }

        private final class c_2 implements com.polidea.rxandroidble.internal.connection.ConnectionComponent {
            private Provider<com.polidea.rxandroidble.internal.connection.BluetoothGattProvider> a;
            private Provider b;
            private Provider<RxBleGattCallback> c;
            private Provider<Boolean> d;
            private Provider<com.polidea.rxandroidble.internal.serialization.ConnectionOperationQueueImpl> e;
            private Provider<BluetoothGatt> f;
            private com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvideCharacteristicPropertiesParserFactory g;
            private com.polidea.rxandroidble.internal.util.RxBleServicesLogger_Factory h;
            private com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvidesOperationTimeoutConfFactory i;
            private com.polidea.rxandroidble.internal.operations.ReadRssiOperation_Factory j;
            private com.polidea.rxandroidble.internal.operations.OperationsProviderImpl_Factory k;
            private Provider l;
            private Provider m;
            private Provider n;
            private Provider o;
            private Provider<RxBleConnectionImpl> p;
            private Provider q;
            private com.polidea.rxandroidble.internal.connection.LongWriteOperationBuilderImpl_Factory r;
            private com.polidea.rxandroidble.internal.connection.IllegalOperationMessageCreator_Factory s;
            private com.polidea.rxandroidble.internal.connection.LoggingIllegalOperationHandler_Factory t;
            private ThrowingIllegalOperationHandler_Factory u;
            private com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvideIllegalOperationHandlerFactory v;
            private com.polidea.rxandroidble.internal.connection.IllegalOperationChecker_Factory w;
            private com.polidea.rxandroidble.internal.operations.DisconnectOperation_Factory x;
            private Provider y;

            private com.polidea.rxandroidble.internal.util.BleConnectionCompat e() {
                // Returns a new instance per call, built from the module held in b0_2.this.a.
                return new com.polidea.rxandroidble.internal.util.BleConnectionCompat(com.polidea.rxandroidble.ClientComponent_ClientModule_ProvideApplicationContextFactory.proxyProvideApplicationContext(b0_2.this.a));
            }

            /**
             * The same ordering rule applies here. This method also reads g, h and i of the
             * enclosing d_2 and N, n, I, q, M and p of b0_2, which must already be set when this
             * runs.
             */
            private void f(b0_2.d_2.b_2 builder) {
                a = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.BluetoothGattProvider_Factory.create());
                b = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.DisconnectionRouter_Factory.create(b0_2.d_2.this.g,
                        b0_2.this.l, (Provider) b0_2.this.q));
                c = bleshadow.dagger.internal.DoubleCheck.provider(RxBleGattCallback_Factory.create(b0_2.this.M, a, b, NativeCallbackDispatcher_Factory.create()));
                d = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvideAutoConnectFactory.create(builder.a));
                e = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.serialization.ConnectionOperationQueueImpl_Factory.create(b0_2.d_2.this.g,
                        b, b0_2.this.I, b0_2.this.n));
                f = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.ConnectionModuleBinder_ProvideBluetoothGattFactory.create(a));
                h = com.polidea.rxandroidble.internal.util.RxBleServicesLogger_Factory.create(g = com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvideCharacteristicPropertiesParserFactory.create(builder.a));
                i = com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvidesOperationTimeoutConfFactory.create(builder.a,
                        ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create());
                j = com.polidea.rxandroidble.internal.operations.ReadRssiOperation_Factory.create(c, f, i);
                k = com.polidea.rxandroidble.internal.operations.OperationsProviderImpl_Factory.create(c,
                        f, h, i, b0_2.this.n, ClientComponent_ClientModule_ProvideComputationSchedulerFactory.create(), j);
                l = bleshadow.dagger.internal.DoubleCheck.provider(ServiceDiscoveryManager_Factory.create((Provider) e, f, (Provider) k));
                m = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.DescriptorWriter_Factory.create((Provider) e,
                        (Provider) k));
                n = bleshadow.dagger.internal.DoubleCheck.provider(NotificationAndIndicationManager_Factory.create(ClientComponent_ClientModule_ProvideEnableNotificationValueFactory.create(), ClientComponent_ClientModule_ProvideEnableIndicationValueFactory.create(), ClientComponent_ClientModule_ProvideDisableNotificationValueFactory.create(), f, c, m));
                o = bleshadow.dagger.internal.DoubleCheck.provider(MtuWatcher_Factory.create(c, com.polidea.rxandroidble.internal.connection.ConnectionModuleBinder_MinimumMtuFactory.create()));
                // p is a delegate placeholder, resolved below once its dependency cycle is built
                Provider cachedProvider = q = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.MtuBasedPayloadSizeLimit_Factory.create((Provider) (p = new bleshadow.dagger.internal.DelegateFactory<>()),
                        com.polidea.rxandroidble.internal.connection.ConnectionModuleBinder_GattWriteMtuOverheadFactory.create()));
                // r takes the placeholder p and not a finished provider, because the provider
                // built later from RxBleConnectionImpl_Factory needs r as one of its own inputs.
                r = com.polidea.rxandroidble.internal.connection.LongWriteOperationBuilderImpl_Factory.create((Provider) e, cachedProvider, (Provider) p, (Provider) k);
                t = com.polidea.rxandroidble.internal.connection.LoggingIllegalOperationHandler_Factory.create(s = com.polidea.rxandroidble.internal.connection.IllegalOperationMessageCreator_Factory.create(g));
                u = ThrowingIllegalOperationHandler_Factory.create(s);
                // w is the last input the RxBleConnectionImpl_Factory in the next statement needs, so it is built
                // here. In that statement Java evaluates the cast receiver before the argument. So
                // setDelegatedProvider(...) is called on the placeholder first stored in p, while p itself is
                // reassigned to the new provider. q and r keep holding that placeholder, the
                // object handed the new provider.
                w = com.polidea.rxandroidble.internal.connection.IllegalOperationChecker_Factory.create(v = com.polidea.rxandroidble.internal.connection.ConnectionModule_ProvideIllegalOperationHandlerFactory.create(builder.a,
                        t, u));
                ((bleshadow.dagger.internal.DelegateFactory) p)
                        .setDelegatedProvider(p = bleshadow.dagger.internal.DoubleCheck.provider(RxBleConnectionImpl_Factory.create((Provider) e, c, f, l, n, o, m, (Provider) k,
                        (Provider) r, b0_2.this.n, w)));
                x = com.polidea.rxandroidble.internal.operations.DisconnectOperation_Factory.create(c, a, b0_2.d_2.this.g, b0_2.this.N, b0_2.this.n,
                        b0_2.d_2.this.i, b0_2.d_2.this.h);
                y = bleshadow.dagger.internal.DoubleCheck.provider(com.polidea.rxandroidble.internal.connection.DisconnectAction_Factory.create(b0_2.this.p, x));
            }

            @Override
            public Set<com.polidea.rxandroidble.internal.connection.ConnectionSubscriptionWatcher> connectionSubscriptionWatchers() {
                // The set builder is sized for three entries: o, y and e, added in that order.
                return bleshadow.dagger.internal.SetBuilder.<com.polidea.rxandroidble.internal.connection.ConnectionSubscriptionWatcher>newSetBuilder(3)
                        .add((com.polidea.rxandroidble.internal.connection.ConnectionSubscriptionWatcher) o.get())
                        .add((com.polidea.rxandroidble.internal.connection.ConnectionSubscriptionWatcher) y.get()).add(e.get()).build();
            }

            @Override
            public com.polidea.rxandroidble.internal.operations.ConnectOperation connectOperation() {
                // Each call builds a new object with a fresh device from g() and fresh values from
                // e() and h(). Only the arguments read through c, a, d and the outer h come from
                // providers.
                return com.polidea.rxandroidble.internal.operations.ConnectOperation_Factory.newConnectOperation(b0_2.d_2.this.g(), e(), c.get(), a.get(),
                        b0_2.d_2.this.h(), d.get(),
                        b0_2.d_2.this.h.get());
            }

            @Override
            public RxBleGattCallback gattCallback() {
                return c.get();
            }

            @Override
            public RxBleConnection rxBleConnection() {
                // Once f() has run, p holds the provider built from RxBleConnectionImpl_Factory, not the placeholder, so
                // this reads it directly.
                return p.get();
            }

            private c_2(b0_2.d_2.b_2 builder) {
                f(builder);
            }
        }

        private final class b_2 implements com.polidea.rxandroidble.internal.connection.ConnectionComponent.Builder {
            private com.polidea.rxandroidble.internal.connection.ConnectionModule a;

            @Override
            public com.polidea.rxandroidble.internal.connection.ConnectionComponent build() {
                // build() refuses to run until connectionModule(...) has stored a module, and every call returns
                // a new c_2 using the same module.
                if (a == null) {
                    throw new IllegalStateException(com.polidea.rxandroidble.internal.connection.ConnectionModule.class
                            .getCanonicalName() + " must be set");
                }
                return new c_2(this);
            }

            @Override
            public b_2 connectionModule(com.polidea.rxandroidble.internal.connection.ConnectionModule module) {
                a = bleshadow.dagger.internal.Preconditions.checkNotNull(module);
                return this;
            }
        }
    }

    private final class c_2 implements com.polidea.rxandroidble.internal.DeviceComponent.Builder {
        private com.polidea.rxandroidble.internal.DeviceModule a;

        @Override
        public com.polidea.rxandroidble.internal.DeviceComponent build() {
            // build() throws until deviceModule(...) has stored a module, and each call returns a new d_2
            // using that module.
            if (a == null) {
                throw new IllegalStateException(com.polidea.rxandroidble.internal.DeviceModule.class.getCanonicalName()
                        + " must be set");
            }
            return new b0_2.d_2(this);
        }

        @Override
        public b0_2.c_2 deviceModule(com.polidea.rxandroidble.internal.DeviceModule module) {
            a = bleshadow.dagger.internal.Preconditions.checkNotNull(module);
            return this;
        }
    }

    public static final class b_2 {
        private com.polidea.rxandroidble.ClientComponent.ClientModule a;

        public com.polidea.rxandroidble.ClientComponent b() {
            // b() throws until c(...) has stored a module, and each call creates a separate
            // component with its own fields.
            if (a == null) {
                throw new IllegalStateException(com.polidea.rxandroidble.ClientComponent.ClientModule.class.getCanonicalName()
                        + " must be set");
            }
            return new b0_2(this);
        }

        /**
         * Calling this again replaces the stored module, so only the last one reaches b().
         */
        public b_2 c(com.polidea.rxandroidble.ClientComponent.ClientModule module) {
            a = bleshadow.dagger.internal.Preconditions.checkNotNull(module);
            return this;
        }

        private b_2() {}
    }
}

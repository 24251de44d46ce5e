package com.polidea.rxandroidble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.polidea.rxandroidble.internal.connection.b1_2;
import com.polidea.rxandroidble.internal.connection.d1_2;
import com.polidea.rxandroidble.internal.connection.p0_2;
import com.polidea.rxandroidble.internal.connection.r0_2;
import com.polidea.rxandroidble.internal.connection.u0_2;
import com.polidea.rxandroidble.internal.connection.w0_2;
import com.polidea.rxandroidble.internal.connection.x0_2;
import com.polidea.rxandroidble.internal.connection.y0_2;
import com.polidea.rxandroidble.internal.connection.z0_2;
import com.polidea.rxandroidble.internal.scan.r_2;

import java.util.Set;
import java.util.concurrent.ExecutorService;

import inject.Provider;

/**
 * Dagger generated client component wiring the client, device and connection scopes.
 */
public final class b0_2 implements com.polidea.rxandroidble.b_2 {
    private com.polidea.rxandroidble.internal.scan.x_2 A;
    private com.polidea.rxandroidble.internal.scan.z_2 B;
    private Provider<com.polidea.rxandroidble.internal.scan.t_2> C;
    private com.polidea.rxandroidble.internal.scan.l_2 D;
    private com.polidea.rxandroidble.internal.scan.n_2 E;
    private w_2 F;
    private com.polidea.rxandroidble.internal.scan.g_2 G;
    private Provider<ExecutorService> H;
    private Provider<ExecutorService> I;
    private q_2 J;
    private h0_2 K;
    private Provider<f0_2> L;
    private Provider<rx.j_2> M;
    private i_2 N;
    private com.polidea.rxandroidble.b_2.c_2 a;
    private com.polidea.rxandroidble.c_2 b;
    private l_2 c;
    private t_2 d;
    private com.polidea.rxandroidble.internal.util.k_2 e;
    private com.polidea.rxandroidble.internal.util.i_2 f;
    private y_2 g;
    private s_2 h;
    private com.polidea.rxandroidble.internal.util.t_2 i;
    private v_2 j;
    private com.polidea.rxandroidble.internal.util.o_2 k;
    private com.polidea.rxandroidble.internal.util.y_2 l;
    private Provider<ExecutorService> m;
    private Provider<rx.j_2> n;
    private com.polidea.rxandroidble.internal.serialization.c_2 o;
    private Provider<com.polidea.rxandroidble.internal.serialization.a_2> p;
    private e0_2 q;
    private u_2 r;
    private com.polidea.rxandroidble.internal.util.m_2 s;
    private Provider<com.polidea.rxandroidble.internal.cache.b_2> t;
    private Provider<com.polidea.rxandroidble.internal.c_2.a_2> u;
    private Provider<com.polidea.rxandroidble.internal.q_2> v;
    private Provider<com.polidea.rxandroidble.internal.scan.d_2> w;
    private r_2 x;
    private com.polidea.rxandroidble.internal.scan.v_2 y;
    private com.polidea.rxandroidble.internal.scan.b_2 z;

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
    private rx.g_2<Boolean> m() {
        return u_2.c(a, com.polidea.rxandroidble.b_2.c_2.k(), k);
    }

    private com.polidea.rxandroidble.internal.util.x_2 n() {
        return new com.polidea.rxandroidble.internal.util.x_2(com.polidea.rxandroidble.b_2.c_2.b());
    }

    /**
     * Fields are assigned in dependency order, and each factory call receives fields set on
     * earlier lines. Moving a line above one of its inputs would pass null. For example, s needs
     * l, q, r and j, and L needs C, F, G, n and J.
     */
    private void o(b_2 builder) {
        a = builder.a;
        b = com.polidea.rxandroidble.c_2.a(builder.a);
        c = l_2.a(builder.a);
        d = t_2.a(builder.a);
        e = com.polidea.rxandroidble.internal.util.k_2.a(c, d);
        f = com.polidea.rxandroidble.internal.util.i_2.a(b);
        g = y_2.a(builder.a);
        h = s_2.a(builder.a, m_2.a());
        i = com.polidea.rxandroidble.internal.util.t_2.a(e, f, g, h);
        j = v_2.a(builder.a, m_2.a(), com.polidea.rxandroidble.internal.util.r_2.a(), i);
        k = com.polidea.rxandroidble.internal.util.o_2.a(b, j);
        l = com.polidea.rxandroidble.internal.util.y_2.a(com.polidea.rxandroidble.d_2.a());
        // Nested assignments run innermost first: m, then n, then o, then p. Each factory
        // therefore receives the provider assigned just before it.
        p = bleshadow.dagger.internal.d_2.b(o = com.polidea.rxandroidble.internal.serialization.c_2.a(n = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.h_2.a(m = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.g_2.a())))));
        q = e0_2.a(b);
        r = u_2.a(builder.a, m_2.a(), k);
        s = com.polidea.rxandroidble.internal.util.m_2.a(l, (Provider) q, r, j, j_2.a());
        t = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.cache.c_2.a());
        // Each request creates a fresh device subcomponent builder
        Provider componentBuilderProvider = u = new Provider<com.polidea.rxandroidble.internal.c_2.a_2>() {
            @Override
            public com.polidea.rxandroidble.internal.c_2.a_2 get() {
                return new b0_2.c_2();
            }
        };
        v = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.r_2.a(t, componentBuilderProvider));
        w = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.scan.e_2.a(com.polidea.rxandroidble.internal.util.c0_2.a()));
        x = r_2.a(j_2.a());
        y = com.polidea.rxandroidble.internal.scan.v_2.a(l, w, x);
        z = com.polidea.rxandroidble.internal.scan.b_2.a(m_2.a());
        A = com.polidea.rxandroidble.internal.scan.x_2.a(l, w, x, z);
        B = com.polidea.rxandroidble.internal.scan.z_2.a(l, w, z);
        C = bleshadow.dagger.internal.d_2.b(x_2.a(m_2.a(), y, A, B));
        E = com.polidea.rxandroidble.internal.scan.n_2.a(D = com.polidea.rxandroidble.internal.scan.l_2.a(l, j),
                j_2.a());
        F = w_2.a(m_2.a(), D, E);
        G = com.polidea.rxandroidble.internal.scan.g_2.a(v);
        H = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.e_2.a());
        Provider executorProvider = I = bleshadow.dagger.internal.d_2.b(k_2.a());
        J = q_2.a(m, H, executorProvider);
        L = bleshadow.dagger.internal.d_2.b(K = h0_2.a(l, p, (Provider) q,
                com.polidea.rxandroidble.internal.util.c0_2.a(), j, s, v, C, F, (Provider) G, n, J));
        M = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.f_2.a(H));
        N = i_2.a(builder.a);
    }

    @Override
    public com.polidea.rxandroidble.helpers.c_2 a() {
        // a() wraps a newly built value from m() on every call.
        return com.polidea.rxandroidble.helpers.d_2.c(m());
    }

    @Override
    public f0_2 b() {
        return L.get();
    }

    /**
     * Only b_2.b() calls this, after checking that the module is set.
     */
    private b0_2(b_2 builder) {
        o(builder);
    }

    private final class d_2 implements com.polidea.rxandroidble.internal.c_2 {
        private com.polidea.rxandroidble.internal.d_2 a;
        private com.polidea.rxandroidble.internal.f_2 b;
        private Provider<com.polidea.rxandroidble.internal.connection.c_2.a_2> c;
        private com.polidea.rxandroidble.internal.connection.r_2 d;
        private Provider<com.jakewharton.rxrelay.a_2<i0_2.d_2>> e;
        private Provider f;
        private com.polidea.rxandroidble.internal.i_2 g;
        private Provider<com.polidea.rxandroidble.internal.connection.n_2> h;
        private com.polidea.rxandroidble.internal.k_2 i;

        private BluetoothDevice g() {
            // The device is recomputed from a and a new n() result on every call.
            return com.polidea.rxandroidble.internal.f_2.c(a, b0_2.this.n());
        }

        private com.polidea.rxandroidble.internal.operations.z_2 h() {
            return com.polidea.rxandroidble.internal.j_2.c(j_2.c());
        }

        /**
         * b, d and e must exist before f is built from them. a is read only later by g(), so
         * assigning it after f does not affect f.
         */
        private void i(b0_2.c_2 builder) {
            b = com.polidea.rxandroidble.internal.f_2.a(builder.a, b0_2.this.l);
            // Like u in the outer component, each get() returns a new connection builder b_2, and
            // each build() on it creates a new c_2.
            c = new Provider<com.polidea.rxandroidble.internal.connection.c_2.a_2>() {
                @Override
                public com.polidea.rxandroidble.internal.connection.c_2.a_2 get() {
                    return new b_2();
                }
            };
            d = com.polidea.rxandroidble.internal.connection.r_2.a(b0_2.this.p, c, b0_2.this.M);
            Provider relayProvider = e = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.h_2.a());
            f = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.p_2.a(b, (Provider) d, relayProvider));
            a = builder.a;
            g = com.polidea.rxandroidble.internal.i_2.a(builder.a);
            h = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.g_2.a(e));
            i = com.polidea.rxandroidble.internal.k_2.a(j_2.a());
        }

        @Override
        public k0_2 a() {
            // f is a raw Provider, so its value is cast to k0_2 here.
            return (k0_2) f.get();
        }

        private d_2(b0_2.c_2 builder) {
            i(builder);
        }

        private final class c_2 implements com.polidea.rxandroidble.internal.connection.c_2 {
            private Provider<com.polidea.rxandroidble.internal.connection.a_2> a;
            private Provider b;
            private Provider<y0_2> c;
            private Provider<Boolean> d;
            private Provider<com.polidea.rxandroidble.internal.serialization.e_2> e;
            private Provider<BluetoothGatt> f;
            private com.polidea.rxandroidble.internal.connection.j_2 g;
            private com.polidea.rxandroidble.internal.util.a0_2 h;
            private com.polidea.rxandroidble.internal.connection.l_2 i;
            private com.polidea.rxandroidble.internal.operations.u_2 j;
            private com.polidea.rxandroidble.internal.operations.s_2 k;
            private Provider l;
            private Provider m;
            private Provider n;
            private Provider o;
            private Provider<w0_2> p;
            private Provider q;
            private com.polidea.rxandroidble.internal.connection.k0_2 r;
            private com.polidea.rxandroidble.internal.connection.f0_2 s;
            private com.polidea.rxandroidble.internal.connection.i0_2 t;
            private d1_2 u;
            private com.polidea.rxandroidble.internal.connection.k_2 v;
            private com.polidea.rxandroidble.internal.connection.c0_2 w;
            private com.polidea.rxandroidble.internal.operations.l_2 x;
            private Provider y;

            private com.polidea.rxandroidble.internal.util.b_2 e() {
                // Returns a new instance per call, built from the module held in b0_2.this.a.
                return new com.polidea.rxandroidble.internal.util.b_2(com.polidea.rxandroidble.c_2.c(b0_2.this.a));
            }

            /**
             * The same ordering rule applies here. This method also reads g, h and i of the
             * enclosing d_2 and N, n, I, q, M and p of b0_2, which must already be set when this
             * runs.
             */
            private void f(b0_2.d_2.b_2 builder) {
                a = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.connection.b_2.a());
                b = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.connection.a0_2.a(b0_2.d_2.this.g,
                        b0_2.this.l, (Provider) b0_2.this.q));
                c = bleshadow.dagger.internal.d_2.b(z0_2.a(b0_2.this.M, a, b, r0_2.a()));
                d = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.connection.i_2.a(builder.a));
                e = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.serialization.f_2.a(b0_2.d_2.this.g,
                        b, b0_2.this.I, b0_2.this.n));
                f = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.connection.h_2.a(a));
                h = com.polidea.rxandroidble.internal.util.a0_2.a(g = com.polidea.rxandroidble.internal.connection.j_2.a(builder.a));
                i = com.polidea.rxandroidble.internal.connection.l_2.a(builder.a,
                        j_2.a());
                j = com.polidea.rxandroidble.internal.operations.u_2.a(c, f, i);
                k = com.polidea.rxandroidble.internal.operations.s_2.a(c,
                        f, h, i, b0_2.this.n, j_2.a(), j);
                l = bleshadow.dagger.internal.d_2.b(b1_2.a((Provider) e, f, (Provider) k));
                m = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.connection.u_2.a((Provider) e,
                        (Provider) k));
                n = bleshadow.dagger.internal.d_2.b(u0_2.a(p_2.a(), o_2.a(), n_2.a(), f, c, m));
                o = bleshadow.dagger.internal.d_2.b(p0_2.a(c, com.polidea.rxandroidble.internal.connection.g_2.a()));
                // p is a delegate placeholder, resolved below once its dependency cycle is built
                Provider cachedProvider = q = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.connection.m0_2.a(p = new bleshadow.dagger.internal.c_2<>(),
                        com.polidea.rxandroidble.internal.connection.f_2.a()));
                // r takes the placeholder p and not a finished provider, because the provider
                // built later from x0_2 needs r as one of its own inputs.
                r = com.polidea.rxandroidble.internal.connection.k0_2.a((Provider) e, cachedProvider, (Provider) p, (Provider) k);
                t = com.polidea.rxandroidble.internal.connection.i0_2.a(s = com.polidea.rxandroidble.internal.connection.f0_2.a(g));
                u = d1_2.a(s);
                // w is the last input the x0_2 factory in the next statement needs, so it is built
                // here. In that statement Java evaluates the cast receiver before the argument. So
                // a(...) is called on the placeholder first stored in p, while p itself is
                // reassigned to the new provider. q and r keep holding that placeholder, the
                // object handed the new provider.
                w = com.polidea.rxandroidble.internal.connection.c0_2.a(v = com.polidea.rxandroidble.internal.connection.k_2.a(builder.a,
                        t, u));
                ((bleshadow.dagger.internal.c_2) p)
                        .a(p = bleshadow.dagger.internal.d_2.b(x0_2.a((Provider) e, c, f, l, n, o, m, (Provider) k,
                        (Provider) r, b0_2.this.n, w)));
                x = com.polidea.rxandroidble.internal.operations.l_2.a(c, a, b0_2.d_2.this.g, b0_2.this.N, b0_2.this.n,
                        b0_2.d_2.this.i, b0_2.d_2.this.h);
                y = bleshadow.dagger.internal.d_2.b(com.polidea.rxandroidble.internal.connection.w_2.a(b0_2.this.p, x));
            }

            @Override
            public Set<com.polidea.rxandroidble.internal.connection.o_2> a() {
                // The set builder is sized for three entries: o, y and e, added in that order.
                return bleshadow.dagger.internal.q_2.<com.polidea.rxandroidble.internal.connection.o_2>d(3)
                        .a((com.polidea.rxandroidble.internal.connection.o_2) o.get())
                        .a((com.polidea.rxandroidble.internal.connection.o_2) y.get()).a(e.get()).c();
            }

            @Override
            public com.polidea.rxandroidble.internal.operations.d_2 b() {
                // Each call builds a new object with a fresh device from g() and fresh values from
                // e() and h(). Only the arguments read through c, a, d and the outer h come from
                // providers.
                return com.polidea.rxandroidble.internal.operations.e_2.c(b0_2.d_2.this.g(), e(), c.get(), a.get(),
                        b0_2.d_2.this.h(), d.get(),
                        b0_2.d_2.this.h.get());
            }

            @Override
            public y0_2 c() {
                return c.get();
            }

            @Override
            public i0_2 d() {
                // Once f() has run, p holds the provider built from x0_2, not the placeholder, so
                // this reads it directly.
                return p.get();
            }

            private c_2(b0_2.d_2.b_2 builder) {
                f(builder);
            }
        }

        private final class b_2 implements com.polidea.rxandroidble.internal.connection.c_2.a_2 {
            private com.polidea.rxandroidble.internal.connection.d_2 a;

            @Override
            public com.polidea.rxandroidble.internal.connection.c_2 build() {
                // build() refuses to run until a(...) has stored a module, and every call returns
                // a new c_2 using the same module.
                if (a == null) {
                    throw new IllegalStateException(com.polidea.rxandroidble.internal.connection.d_2.class
                            .getCanonicalName() + " must be set");
                }
                return new c_2(this);
            }

            @Override
            public b_2 a(com.polidea.rxandroidble.internal.connection.d_2 module) {
                a = bleshadow.dagger.internal.m_2.a(module);
                return this;
            }
        }
    }

    private final class c_2 implements com.polidea.rxandroidble.internal.c_2.a_2 {
        private com.polidea.rxandroidble.internal.d_2 a;

        @Override
        public com.polidea.rxandroidble.internal.c_2 build() {
            // build() throws until a(...) has stored a module, and each call returns a new d_2
            // using that module.
            if (a == null) {
                throw new IllegalStateException(com.polidea.rxandroidble.internal.d_2.class.getCanonicalName()
                        + " must be set");
            }
            return new b0_2.d_2(this);
        }

        @Override
        public b0_2.c_2 a(com.polidea.rxandroidble.internal.d_2 module) {
            a = bleshadow.dagger.internal.m_2.a(module);
            return this;
        }
    }

    public static final class b_2 {
        private com.polidea.rxandroidble.b_2.c_2 a;

        public com.polidea.rxandroidble.b_2 b() {
            // b() throws until c(...) has stored a module, and each call creates a separate
            // component with its own fields.
            if (a == null) {
                throw new IllegalStateException(com.polidea.rxandroidble.b_2.c_2.class.getCanonicalName()
                        + " must be set");
            }
            return new b0_2(this);
        }

        /**
         * Calling this again replaces the stored module, so only the last one reaches b().
         */
        public b_2 c(com.polidea.rxandroidble.b_2.c_2 module) {
            a = bleshadow.dagger.internal.m_2.a(module);
            return this;
        }

        private b_2() {}
    }
}

/*
 * Patches global state so Robolectric tests can run the app's embedded activities and watch its
 * network use. prepare sets ActivityThread's system context and swaps the SDK sandbox feature
 * flags through reflection, and recordUrls replaces the JVM-wide ProxySelector. Both changes
 * outlive the call, so prepare must come before MainActivity is built, and the caller has to set
 * back the selector that recordUrls returns.
 */
package com.zaltetor;

import android.app.ActivityThread;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import backend.BackendServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the host (Robolectric) lacks for MainActivity's embedded tab activities:
 * LocalActivityManager launches through ActivityThread, which reads the system context and asks
 * about SDK-sandbox activities that Robolectric's package manager can't answer.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Starts the backend stand-in (stubs/backend) once, with its state cleared. */
    public static void startBackend() {
        BackendServer.start();
        BackendServer.reset();
    }

    public static void prepare() throws Exception {
        Object thread = ReflectionHelpers.callStaticMethod(ActivityThread.class, "currentActivityThread");
        ReflectionHelpers.setField(thread, "mSystemContext", RuntimeEnvironment.getApplication().getBaseContext());
        // Class.forName throws if the flags classes are not on the classpath, so prepare fails
        // instead of skipping the patch.
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
        Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Object real = ReflectionHelpers.getStaticField(flags, "FEATURE_FLAGS");
        // Answers false only for sandboxActivitySdkBasedContext; every other flag call goes to the
        // real object captured just before.
        Object noSandbox = Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] {featureFlags},
                (proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext")
                        ? Boolean.FALSE : method.invoke(real, args));
        ReflectionHelpers.setStaticField(flags, "FEATURE_FLAGS", noSandbox);
    }

    /**
     * Records the URL of each request the app opens (the JDK asks the proxy selector with it) in
     * urls, and returns the selector in use before, to be set back afterwards.
     */
    public static ProxySelector recordUrls(List<URI> urls) {
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<java.net.Proxy> select(URI uri) {
                // The list is filled from whichever thread opens the connection, so callers pass a
                // synchronized list.
                urls.add(uri);
                // Routing is unchanged, because the answer is the earlier selector's.
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                system.connectFailed(uri, address, e);
            }
        });
        return system;
    }
}

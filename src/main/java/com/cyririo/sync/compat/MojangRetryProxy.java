package com.cyririo.sync.compat;

import com.cyririo.sync.NovaSyncPlugin;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.lang.reflect.RecordComponent;

import org.bukkit.Bukkit;

/**
 * Wraps the server's Mojang (authlib) services — session service, profile repository and the
 * like, held in a record on the Minecraft server object — in proxies that retry a call up to
 * three times when it fails with a transient error (authentication service unavailable or I/O).
 * Everything is reached by reflection; when the server has no such record nothing happens.
 * Never throws, and a second install leaves already wrapped services alone.
 */
public final class MojangRetryProxy {

    private static final int ATTEMPTS = 3;

    private MojangRetryProxy() {}

    public static synchronized void install(NovaSyncPlugin plugin) {
        try {
            Object craftServer = Bukkit.getServer();
            if (craftServer == null) return;
            Method getServer;
            try { getServer = craftServer.getClass().getMethod("getServer"); }
            catch (NoSuchMethodException e) { return; }
            Object mc = getServer.invoke(craftServer);
            if (mc == null) return;
            int wrapped = 0;
            for (Class<?> c = mc.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || !f.getType().isRecord()) continue;
                    f.setAccessible(true);
                    Object rec = f.get(mc);
                    if (rec == null) continue;
                    Object re = rewrap(rec);
                    if (re != rec) { f.set(mc, re); wrapped++; }
                }
            }
            if (wrapped > 0) plugin.getLogger().info("[MojangRetryProxy] Installed — Mojang service calls retry up to " + ATTEMPTS + "x");
        } catch (Throwable t) {
            try { plugin.getLogger().fine("[MojangRetryProxy] not installed: " + t); } catch (Throwable ignored) {}
        }
    }

    /** Returns a copy of the record with its authlib interface components proxied, or the record itself. */
    private static Object rewrap(Object rec) throws ReflectiveOperationException {
        RecordComponent[] rc = rec.getClass().getRecordComponents();
        Object[] vals = new Object[rc.length];
        Class<?>[] types = new Class<?>[rc.length];
        boolean changed = false;
        for (int i = 0; i < rc.length; i++) {
            Method acc = rc[i].getAccessor();
            acc.setAccessible(true);
            Object v = acc.invoke(rec);
            Class<?> t = rc[i].getType();
            types[i] = t;
            if (v != null && t.isInterface() && t.getName().startsWith("com.mojang.authlib.")
                    && !(Proxy.isProxyClass(v.getClass()) && Proxy.getInvocationHandler(v) instanceof Retry)) {
                v = Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[] { t }, new Retry(v));
                changed = true;
            }
            vals[i] = v;
        }
        if (!changed) return rec;
        Constructor<?> k = rec.getClass().getDeclaredConstructor(types);
        k.setAccessible(true);
        return k.newInstance(vals);
    }

    private record Retry(Object target) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            for (int attempt = 1; ; attempt++) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable c = e.getCause();
                    if (attempt >= ATTEMPTS || m.getDeclaringClass() == Object.class || !isTransient(c)) throw c;
                    Thread.sleep(250L * attempt);
                }
            }
        }

        private static boolean isTransient(Throwable t) {
            for (Throwable c = t; c != null; c = c.getCause()) {
                if (c instanceof IOException || c.getClass().getSimpleName().equals("AuthenticationUnavailableException")) return true;
            }
            return false;
        }
    }
}

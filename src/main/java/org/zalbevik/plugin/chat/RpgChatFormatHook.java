/*
 * Makes sure chat lines reach players with rpgleveling tokens already replaced, whether the chat
 * event is sent on the synchronous or the asynchronous path. register adds two LAST-priority
 * listeners, once only. Each listener calls onWrap, which wraps the event's formatter at once and
 * then wraps it again at the REWRAP_MS delays on the plugin scheduler. installWrap saves the
 * current formatter as the inner one, so repeated wraps stack: each layer replaces tokens in the
 * output of the layer below it. The same pass also rewrites Message and String values kept in the
 * event's own fields and getter/setter pairs through reflection, using RpgChatPlaceholders and
 * RpgFormattedMessagePlaceholders for the actual replacement.
 */
package org.zalbevik.plugin.chat;

import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;

/**
 * Replaces chat tokens during {@link PlayerChatEvent} delivery by wrapping the event formatter
 * and rewriting message or string fields of the event via reflection.
 */
public final class RpgChatFormatHook {
    /**
     * Only the first register call that gets past the type check flips this flag. Because the flag
     * is static, later calls return early and the listeners are added only once per loaded class.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    /** Re-wrap after other listeners replace the formatter. */
    private static final long[] REWRAP_MS = {0L, 25L, 100L, 250L};

    private RpgChatFormatHook() {
    }

    /**
     * The instanceof check runs first, so a call with some other plugin type returns without using
     * up the one-time flag.
     */
    public static void register(@Nonnull JavaPlugin plugin) {
        if (!(plugin instanceof RPGLevelingPlugin) || !REGISTERED.compareAndSet(false, true)) {
            return;
        }
        EventRegistry reg = plugin.getEventRegistry();
        // The async listener adds onWrap as a stage on the event future and passes the same event
        // on. It therefore runs after earlier async stages have finished. LAST priority lets the
        // wrap see any formatter set by listeners of earlier priority.
        reg.registerAsyncGlobal(EventPriority.LAST, PlayerChatEvent.class,
                f -> f.thenApply(e -> {
                    onWrap(e);
                    return e;
                }));
        // The sync listener covers the direct dispatch path with the same onWrap.
        reg.registerGlobal(EventPriority.LAST, PlayerChatEvent.class, RpgChatFormatHook::onWrap);
    }

    /**
     * Wraps once now, then schedules four more wraps at 0, 25, 100 and 250 ms. Only the scheduled
     * runs swallow their exceptions. An exception from the immediate call reaches the event
     * listener.
     */
    private static void onWrap(@Nonnull PlayerChatEvent event) {
        installWrap(event);
        Runnable r = () -> {
            try {
                installWrap(event);
            } catch (Throwable ignored) {
            }
        };
        for (long ms : REWRAP_MS) {
            RPGLevelingPlugin.getInstance().getScheduler().schedule(r, ms, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns without changing anything when the plugin singleton or the sender is null. The new
     * formatter builds the base line from the previous formatter. If there is none, or it throws,
     * the base line is "username: content". Tokens are then replaced in that line, and if
     * replacement throws, the unreplaced line is returned.
     */
    private static void installWrap(@Nonnull PlayerChatEvent event) {
        // Read before setFormatter, so the lambda calls the formatter in place at wrap time rather
        // than itself.
        final PlayerChatEvent.Formatter prev = event.getFormatter();
        final PlayerRef sender = event.getSender();
        final RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        if (plugin == null || sender == null) {
            return;
        }
        event.setFormatter(
                (viewer, content) -> {
                    Message m;
                    try {
                        m = prev != null
                                ? prev.format(viewer, content)
                                : Message.raw(sender.getUsername() + ": " + content);
                    } catch (Throwable t) {
                        m = Message.raw(sender.getUsername() + ": " + content);
                    }
                    try {
                        return RpgFormattedMessagePlaceholders.replaceInMessage(plugin, sender, m);
                    } catch (Throwable t) {
                        return m;
                    }
                });
        // Also rewrites tokens kept in the event's own fields and properties. This does not depend
        // on the formatter being called.
        reflectMessages(event, plugin, sender);
    }

    /**
     * True for types that the field pass does not treat as message holders. String is in the list
     * so that callers can handle it separately. Collections, maps and arrays are never walked.
     */
    private static boolean skipType(@Nonnull Class<?> ft) {
        return ft.isPrimitive()
                || String.class.equals(ft)
                || Collection.class.isAssignableFrom(ft)
                || Map.class.isAssignableFrom(ft)
                || ft.isArray();
    }

    /**
     * Returns a Message held directly or inside a present Optional. Null, an empty Optional or any
     * other value gives null, and the caller then skips it.
     */
    @Nullable
    private static Message asMsg(@Nullable Object v) {
        if (v instanceof Message m) {
            return m;
        }
        if (v instanceof Optional<?> opt) {
            Object inner = opt.orElse(null);
            return inner instanceof Message innerMsg ? innerMsg : null;
        }
        return null;
    }

    /**
     * Walks the event class and each superclass below Object. For instance fields, token-bearing
     * Strings are replaced in place. Message or Optional<Message> values are replaced by a
     * rewritten copy, and the Optional wrapper is kept. Then no-argument get* methods are handled:
     * String results are written back through set*(String), and Message, Object or Optional
     * results through the setter that messageSetter finds. Any reflective failure stops the whole
     * pass silently, and changes already made stay in place.
     */
    private static void reflectMessages(@Nonnull PlayerChatEvent event, @Nonnull RPGLevelingPlugin plugin, @Nonnull PlayerRef sender) {
        try {
            for (Class<?> c = event.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Static fields belong to the class, not to this event.
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    Class<?> ft = f.getType();
                    if (skipType(ft)) {
                        // String is the only skipped type still handled here. Primitives,
                        // collections, maps and arrays fall through to continue.
                        if (String.class.equals(ft)) {
                            f.setAccessible(true);
                            Object sv = f.get(event);
                            if (sv instanceof String s && RpgChatPlaceholders.containsOurTokens(s)) {
                                f.set(event, RpgChatPlaceholders.apply(plugin, sender, s));
                            }
                        }
                        continue;
                    }
                    f.setAccessible(true);
                    Object raw = f.get(event);
                    Message m = asMsg(raw);
                    // Scans the whole tree, including params and children, before building a
                    // rewritten copy.
                    if (m == null || !RpgChatPlaceholders.containsOurTokens(RpgFormattedMessagePlaceholders.collectAllSearchText(m))) {
                        continue;
                    }
                    Message out = RpgFormattedMessagePlaceholders.replaceInMessage(plugin, sender, m);
                    // Keeps the field's shape: an Optional field gets Optional.of(out), and a
                    // plain field gets the Message.
                    f.set(event, raw instanceof Optional ? Optional.of(out) : out);
                }
                for (Method g : c.getDeclaredMethods()) {
                    // substring(3) below removes "get", so getMessage leads to a lookup of
                    // setMessage.
                    if (g.getParameterCount() != 0 || !g.getName().startsWith("get")) {
                        continue;
                    }
                    Class<?> rt = g.getReturnType();
                    if (String.class.equals(rt)) {
                        g.setAccessible(true);
                        Object sv = g.invoke(event);
                        if (sv instanceof String s && RpgChatPlaceholders.containsOurTokens(s)) {
                            Method st = setter(c, "set" + g.getName().substring(3), String.class);
                            if (st != null) {
                                st.setAccessible(true);
                                st.invoke(event, RpgChatPlaceholders.apply(plugin, sender, s));
                            }
                        }
                    } else if (!skipType(rt) && (Message.class.isAssignableFrom(rt) || Object.class.equals(rt) || Optional.class.equals(rt))) {
                        g.setAccessible(true);
                        Object raw = g.invoke(event);
                        Message m = asMsg(raw);
                        if (m == null || !RpgChatPlaceholders.containsOurTokens(RpgFormattedMessagePlaceholders.collectAllSearchText(m))) {
                            continue;
                        }
                        Message out = RpgFormattedMessagePlaceholders.replaceInMessage(plugin, sender, m);
                        Method st = messageSetter(c, "set" + g.getName().substring(3), raw);
                        if (st != null) {
                            st.setAccessible(true);
                            // The argument follows the chosen setter's parameter type: an Optional
                            // setter gets Optional.of(out), and a Message or Object setter gets
                            // the Message itself.
                            st.invoke(event, st.getParameterTypes()[0].equals(Optional.class) ? Optional.of(out) : out);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Orders the parameter types to suit the getter's runtime value. An Optional value tries
     * set(Optional) first; any other value tries set(Message) first; the remaining two types
     * follow. Returns null when no overload exists anywhere in the class chain.
     */
    @Nullable
    private static Method messageSetter(@Nonnull Class<?> start, @Nonnull String name, @Nonnull Object raw) {
        Class<?>[] order = raw instanceof Optional
                ? new Class<?>[]{Optional.class, Message.class, Object.class}
                : new Class<?>[]{Message.class, Object.class, Optional.class};
        for (Class<?> p : order) {
            Method m = setter(start, name, p);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    /**
     * Checks declared methods from start upward, stopping before Object, and returns the first
     * exact match on name and single parameter type. getDeclaredMethod needs the exact parameter
     * type, so an overload that takes a different supertype is not found.
     */
    @Nullable
    private static Method setter(@Nonnull Class<?> start, @Nonnull String name, @Nonnull Class<?> p) {
        for (Class<?> sc = start; sc != null && sc != Object.class; sc = sc.getSuperclass()) {
            try {
                return sc.getDeclaredMethod(name, p);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}

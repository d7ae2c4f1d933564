package com.cyririo.sync.boot;

import com.cyririo.sync.NovaSyncPlugin;

import java.lang.reflect.Method;

import org.bukkit.entity.Player;

/**
 * Chat and form helpers for {@code /voice} URL delivery: a clickable chat
 * line for Java players and a Cumulus form for Bedrock players.
 */
public final class VoiceUrlChatHelpers {

    private VoiceUrlChatHelpers() {}

    /**
     * Builds a chat line with the label, a clickable URL that opens in the
     * browser, and a "copy" button that copies the URL to the clipboard.
     */
    public static net.kyori.adventure.text.Component buildVoiceUrlLine(String label,
                                                                       String url,
                                                                       net.kyori.adventure.text.Component copyHint) {
        // Three parts: a dark-gray label, the URL that opens on click, and a copy tag that puts
        // the same URL on the clipboard.
        return net.kyori.adventure.text.Component.text()
            .append(net.kyori.adventure.text.Component.text(label,
                net.kyori.adventure.text.format.NamedTextColor.DARK_GRAY))
            .append(net.kyori.adventure.text.Component.text(url,
                    net.kyori.adventure.text.format.NamedTextColor.YELLOW)
                .clickEvent(net.kyori.adventure.text.event.ClickEvent.openUrl(url))
                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                    net.kyori.adventure.text.Component.text("Click to open in browser",
                        net.kyori.adventure.text.format.NamedTextColor.GRAY))))
            // "Copy to clipboard" button; only the [📋] tag is click-to-copy,
            // with copyHint as its hover text.
            .append(net.kyori.adventure.text.Component.text(" [\uD83D\uDCCB copy]",
                    net.kyori.adventure.text.format.NamedTextColor.AQUA)
                .clickEvent(net.kyori.adventure.text.event.ClickEvent.copyToClipboard(url))
                .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(copyHint)))
            .build();
    }

    /**
     * Sends a Bedrock form with the given URL embedded in its content. Uses
     * Cumulus SimpleForm with a single "Close" button.
     *
     * <p>Returns true if the form was dispatched successfully, false otherwise
     * (so caller can fall back to the URL chat line).
     */
    public static boolean sendBedrockVoiceForm(NovaSyncPlugin plugin,
                                               Player player,
                                               String voiceUrl) {
        // Every failure path returns false rather than throwing, so the caller can always fall
        // back to the chat line.
        try {
            // Cumulus SimpleForm API — loaded reflectively so NovaSync still
            // runs on servers without Floodgate.
            Class<?> formClass = Class.forName("org.geysermc.cumulus.form.SimpleForm");
            Method builderMethod = formClass.getMethod("builder");
            Object builder = builderMethod.invoke(null);

            // Each builder call reassigns builder from its return value, so the chain still works
            // if a method returns a new builder instead of this.
            builder = builder.getClass().getMethod("title", String.class)
                .invoke(builder, "\uD83C\uDFA4 Nova Voice");

            // Content: URL in yellow, with instructions to type it into a
            // phone browser.
            String content =
                "Type this URL on your phone browser:\n\n"
                + "\u00a7e" + voiceUrl + "\n\n"
                + "\u00a7rVoice activates when you join MC.\n"
                + "Token valid 30 days. No need to run /voice again.";
            builder = builder.getClass().getMethod("content", String.class)
                .invoke(builder, content);

            builder = builder.getClass().getMethod("button", String.class)
                .invoke(builder, "Close");

            Object form = builder.getClass().getMethod("build").invoke(builder);

            // Floodgate is looked up only after the form is built; a missing Floodgate still lands
            // in the ClassNotFoundException handler.
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            // Gather every 2-arg "sendForm" overload whose first arg is UUID;
            // the second arg may be the Form object or a FormBuilder. On
            // IllegalArgumentException mid-invoke, fall back to the next
            // overload instead of bailing out.
            java.util.List<java.lang.reflect.Method> candidates = new java.util.ArrayList<>();
            // getMethods lists public methods only, including inherited ones, so overloads
            // declared on a supertype are found too.
            for (java.lang.reflect.Method m : apiClass.getMethods()) {
                if (!"sendForm".equals(m.getName())) continue;
                if (m.getParameterCount() != 2) continue;
                Class<?>[] pt = m.getParameterTypes();
                if (pt[0] != java.util.UUID.class) continue;
                candidates.add(m);
            }
            if (candidates.isEmpty()) {
                plugin.getLogger().warning("[Voice] FloodgateApi.sendForm 2-arg overload not found");
                return false;
            }
            // Try the Form object overload first; builder overloads after.
            candidates.sort((a, b) -> {
                boolean aB = a.getParameterTypes()[1].getName().contains("Builder");
                boolean bB = b.getParameterTypes()[1].getName().contains("Builder");
                return Boolean.compare(aB, bB); // non-builder first
            });
            Throwable lastEx = null;
            for (java.lang.reflect.Method m : candidates) {
                Class<?> argType = m.getParameterTypes()[1];
                // Both the built form and the builder are offered to each overload; the
                // assignability check skips any pairing that cannot match.
                for (Object arg : new Object[]{ form, builder }) {
                    if (arg == null) continue;
                    if (!argType.isAssignableFrom(arg.getClass())) continue;
                    try {
                        m.invoke(api, player.getUniqueId(), arg);
                        plugin.getLogger().info("[Voice] Sent Bedrock voice form to " + player.getName()
                            + " (overload accepts " + argType.getSimpleName()
                            + ", passed " + arg.getClass().getSimpleName() + ")");
                        return true;
                    } catch (IllegalArgumentException iae) {
                        lastEx = iae;
                    }
                }
            }
            // Lists the second parameter type of every candidate so the log shows which signatures
            // were available.
            StringBuilder sigs = new StringBuilder();
            for (java.lang.reflect.Method m : candidates) {
                if (sigs.length() > 0) sigs.append(", ");
                sigs.append(m.getParameterTypes()[1].getName());
            }
            plugin.getLogger().warning("[Voice] No FloodgateApi.sendForm overload accepted our args. "
                + "Candidates seen: [" + sigs + "]. Last error: "
                + (lastEx != null ? lastEx.getMessage() : "none"));
            return false;
        } catch (ClassNotFoundException e) {
            plugin.getLogger().warning("[Voice] Cumulus/Floodgate form API not available: " + e.getMessage());
            return false;
        } catch (Throwable t) {
            plugin.getLogger().warning("[Voice] Bedrock voice form failed: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }
}

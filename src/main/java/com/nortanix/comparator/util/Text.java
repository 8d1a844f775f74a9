/*
 * Builds Adventure chat components in one colour scheme. message, success and error put a dark
 * aqua "[Comparator]" tag and a space before grey, green or red text. header, kv, badge and muted
 * build unprefixed lines and switch italic off on the root. send passes a finished component to a
 * command sender.
 */
package com.nortanix.comparator.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;

public final class Text {
    /**
     * ACCENT colours the prefix tag, and ACCENT_LITE colours header titles and kv values.
     */
    public static final TextColor ACCENT = NamedTextColor.DARK_AQUA;
    public static final TextColor ACCENT_LITE = NamedTextColor.AQUA;

    /**
     * The private constructor prevents instances, since every member is static.
     */
    private Text() {}

    public static Component prefix() {
        return Component.text("[Comparator]", ACCENT);
    }

    public static Component message(String message) {
        return prefix().append(Component.space()).append(Component.text(message, NamedTextColor.GRAY));
    }

    public static Component success(String message) {
        return prefix().append(Component.space()).append(Component.text(message, NamedTextColor.GREEN));
    }

    public static Component error(String message) {
        return prefix().append(Component.space()).append(Component.text(message, NamedTextColor.RED));
    }

    /**
     * Unlike kv, the value is white and italic is left unset, so the receiver's styling decides
     * it.
     */
    public static Component value(String label, String value) {
        return Component.text(label + ": ", NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }

    public static void send(CommandSender sender, Component component) {
        sender.sendMessage(component);
    }

    /** Section header: "── Label ──────". */
    public static Component header(String title) {
        // Italic is set false on the root so appended children inherit upright text. Only the
        // title is bold, between dark grey rules.
        return Component.text("\u2500\u2500 ", NamedTextColor.DARK_GRAY)
                .append(Component.text(title, ACCENT_LITE).decoration(TextDecoration.BOLD, true))
                .append(Component.text(" \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500", NamedTextColor.DARK_GRAY))
                .decoration(TextDecoration.ITALIC, false);
    }

    /** Muted hint text. */
    public static Component muted(String text) {
        return Component.text(text, NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, false);
    }

    /** Key/value info line with an accent-coloured value. */
    public static Component kv(String key, String val) {
        // For kv("Zone", "north") this gives grey "Zone", a dark grey ": " and aqua "north".
        return Component.text(key, NamedTextColor.GRAY)
                .append(Component.text(": ", NamedTextColor.DARK_GRAY))
                .append(Component.text(val, ACCENT_LITE))
                .decoration(TextDecoration.ITALIC, false);
    }

    /** Status badge like [ACTIVE]. */
    public static Component badge(String label, TextColor color) {
        // Only the label is bold. For badge("ACTIVE", GREEN) the brackets stay dark grey around
        // bold green text.
        return Component.text("[", NamedTextColor.DARK_GRAY)
                .append(Component.text(label, color).decoration(TextDecoration.BOLD, true))
                .append(Component.text("]", NamedTextColor.DARK_GRAY))
                .decoration(TextDecoration.ITALIC, false);
    }
}

// Stand-in for the Bukkit API: only the members WalletLite calls.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private static final Pattern CODE = Pattern.compile("(?i)§[0-9A-FK-ORX]");

    private ChatColor() {
    }

    public static String stripColor(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }
}

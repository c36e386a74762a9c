package net.beltaza.combat.lib.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Message text: placeholders, colour codes and the action bar.
 */
public final class Text {

    /** {@code &#RRGGBB}, a hex colour in the config. */
    private static final Pattern HEX = Pattern.compile("&#([0-9A-Fa-f]{6})");

    /** Only static helpers. */
    private Text() {
    }

    /**
     * Replaces every {@code %key%} whose key is in {@code values}; other percent signs stay as
     * they are. Inserted values are not searched again. A null template gives "".
     */
    public static String apply(String template, Map<String, String> values) {
        if (template == null) {
            return "";
        }
        if (values == null || values.isEmpty()) {
            return template;
        }
        StringBuilder out = new StringBuilder(template.length() + 16);
        int i = 0;
        while (i < template.length()) {
            int start = template.indexOf('%', i);
            int end = start < 0 ? -1 : template.indexOf('%', start + 1);
            if (end < 0) {
                out.append(template, i, template.length());
                break;
            }
            String value = values.get(template.substring(start + 1, end));
            if (value == null) {
                // Not a known key: keep the first percent sign, the second may open the next key.
                out.append(template, i, end);
                i = end;
            } else {
                out.append(template, i, start).append(value);
                i = end + 1;
            }
        }
        return out.toString();
    }

    /** Turns {@code &#RRGGBB} and {@code &} colour codes into section-sign codes; null gives "". */
    public static String chat(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = HEX.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(ChatColor.of("#" + matcher.group(1)).toString()));
        }
        matcher.appendTail(out);
        return ChatColor.translateAlternateColorCodes('&', out.toString());
    }

    /**
     * Shows the text, colours turned, in the player's action bar. {@code fromLegacyText} is
     * deprecated in newer chat libraries, but servers of the 1.20 line only have this one.
     */
    @SuppressWarnings("deprecation")
    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }
}

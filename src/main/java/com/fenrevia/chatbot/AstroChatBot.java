/*
 * Answers questions in player chat with canned replies read from config.yml. onChat takes each
 * non-operator message and turns it into lowercase tokens with accents removed. It then checks
 * whether the message reads as a question, picks the first configured category whose keyword
 * phrase appears, and guesses a language by counting marker phrases. A per-category cooldown is
 * applied before the reply is broadcast on the main thread. loadRuntimeConfig compiles the config
 * into immutable lists held in volatile fields, so /chatbot reload swaps whole snapshots while
 * async chat threads keep reading them.
 */
package com.fenrevia.chatbot;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as the plugin, the chat listener and the /chatbot executor; onEnable
 * registers this same object for both the listener and the command roles.
 */
public final class AstroChatBot extends JavaPlugin implements Listener, CommandExecutor {
    private static final String ADMIN_PERMISSION = "astrochatbot.admin";
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();

    /**
     * Guards the read-then-write in tryConsumeCooldown so two async chat threads cannot both see
     * an expired cooldown and both broadcast for the same category.
     */
    private final Object cooldownLock = new Object();
    /**
     * Keyed by category id; entries are never removed and survive a reload, so a category keeps
     * its timer as long as its id is unchanged.
     */
    private final Map<String, Long> categoryCooldowns = new ConcurrentHashMap<>();

    /**
     * These fields are volatile because onChat reads them on async chat threads while a reload
     * reassigns them; each is replaced whole and never mutated in place.
     */
    private volatile String botPrefix = "&8[&b&lChat&f&lBot&8] &7";
    /**
     * Held in milliseconds, derived from cooldown-seconds in loadRuntimeConfig.
     */
    private volatile long cooldownMillis = 8_000L;
    private volatile List<Phrase> questionStarters = List.of();
    private volatile List<Phrase> helperPatterns = List.of();
    private volatile Map<String, List<Phrase>> languageMarkers = Map.of();
    private volatile List<Category> categories = List.of();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no file exists yet, so loadRuntimeConfig has a
        // file to read.
        saveDefaultConfig();
        loadRuntimeConfig();

        getLogger().info("Loaded " + categories.size() + " chatbot categories.");
        getServer().getPluginManager().registerEvents(this, this);

        if (getCommand("chatbot") != null) {
            getCommand("chatbot").setExecutor(this);
        } else {
            getLogger().warning("Command /chatbot is missing from plugin.yml");
        }
    }

    /**
     * MONITOR with ignoreCancelled means the bot replies only to messages no other listener
     * cancelled, and it never changes the event itself.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (player.isOp()) {
            return;
        }

        // Plain serialization drops formatting, so keywords are matched against the visible text.
        String rawMessage = PLAIN_TEXT.serialize(event.message());
        if (rawMessage == null || rawMessage.isBlank() || rawMessage.startsWith("/")) {
            return;
        }

        NormalizedMessage normalized = normalizeMessage(rawMessage);
        // Short messages are ignored: "how do i vote" has four tokens and passes, while "vote
        // now?" has two and does not.
        if (normalized.tokens().size() < 4) {
            return;
        }

        // Intent uses the raw message because normalization removes the question mark.
        boolean hasIntent = hasIntent(rawMessage, normalized);
        Category category = findMatchingCategory(normalized, hasIntent);
        if (category == null) {
            return;
        }

        String language = detectLanguage(normalized);
        // Falls back to the "en" answer when the detected language has none; the result is null
        // when neither exists, which the next check handles.
        String response = category.responseFor(language);
        if (response == null || response.isBlank()) {
            return;
        }

        // The cooldown is consumed only after a usable response exists, so a match with no answer
        // does not start the category's timer.
        if (!tryConsumeCooldown(category.id())) {
            return;
        }

        // Built before scheduling so the task captures finished strings rather than the player
        // object.
        String consoleLine = "[ChatBot] Matched " + category.id() + " for " + player.getName() + " (lang: " + language
                + ")";
        // Chat events are async; broadcast back on the main thread.
        Bukkit.getScheduler().runTask(this, () -> {
            // botPrefix is read when the task runs, so a reload between scheduling and running
            // uses the new prefix.
            Bukkit.broadcastMessage(color(botPrefix + response));
            getServer().getLogger().info(consoleLine);
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any other argument count or word falls through to the usage line; returning true in
        // every case keeps Bukkit from printing the plugin.yml usage.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                sender.sendMessage(color("&cYou do not have permission to reload AstroChatBot."));
                return true;
            }

            // reloadConfig must reread the file first, otherwise loadRuntimeConfig would recompile
            // the old values.
            reloadConfig();
            loadRuntimeConfig();
            sender.sendMessage(color(botPrefix + "Reloaded config.yml."));
            return true;
        }

        sender.sendMessage(color("&cUsage: /chatbot reload"));
        return true;
    }

    private void loadRuntimeConfig() {
        botPrefix = getConfig().getString("prefix", "&8[&b&lChat&f&lBot&8] &7");
        // Negative seconds clamp to zero, which lets every match through; 8 seconds becomes 8000
        // ms.
        cooldownMillis = Math.max(0L, getConfig().getLong("cooldown-seconds", 8L)) * 1000L;

        // Each field is assigned separately, so a chat handled mid-reload can see new intent
        // phrases alongside old categories.
        questionStarters = compilePhraseList(getConfig().getStringList("intent.question-starters"));
        helperPatterns = compilePhraseList(getConfig().getStringList("intent.helper-patterns"));
        languageMarkers = loadLanguageMarkers();
        categories = loadCategories();

        if (categories.isEmpty()) {
            getLogger().warning("No chatbot categories were loaded from config.yml");
        }
    }

    private Map<String, List<Phrase>> loadLanguageMarkers() {
        ConfigurationSection section = getConfig().getConfigurationSection("languages");
        if (section == null) {
            return Map.of();
        }

        Map<String, List<Phrase>> loaded = new LinkedHashMap<>();
        for (String languageCode : section.getKeys(false)) {
            List<Phrase> markers = compilePhraseList(section.getStringList(languageCode + ".markers"));
            // Codes are lowercased to line up with answer keys, which loadCategories lowercases
            // the same way.
            loaded.put(languageCode.toLowerCase(Locale.ROOT), markers);
        }

        return Map.copyOf(loaded);
    }

    private List<Category> loadCategories() {
        ConfigurationSection section = getConfig().getConfigurationSection("categories");
        if (section == null) {
            return List.of();
        }

        List<Category> loaded = new ArrayList<>();
        for (String categoryId : section.getKeys(false)) {
            ConfigurationSection categorySection = section.getConfigurationSection(categoryId);
            if (categorySection == null) {
                continue;
            }

            // Categories require question intent unless intent-required is set to false.
            boolean intentRequired = categorySection.getBoolean("intent-required", true);
            List<Phrase> keywords = compilePhraseList(categorySection.getStringList("keywords"));
            Map<String, String> answers = new LinkedHashMap<>();
            ConfigurationSection answersSection = categorySection.getConfigurationSection("answers");

            if (answersSection != null) {
                for (String language : answersSection.getKeys(false)) {
                    String answer = answersSection.getString(language);
                    if (answer != null && !answer.isBlank()) {
                        answers.put(language.toLowerCase(Locale.ROOT), answer);
                    }
                }
            }

            // A category with no usable keyword phrase could never match, and one with no
            // non-blank answer could never reply, so both are dropped.
            if (keywords.isEmpty() || answers.isEmpty()) {
                getLogger().warning("Skipping category " + categoryId + " because it has no keywords or answers");
                continue;
            }

            // Config key order is kept, which sets the priority used by findMatchingCategory.
            loaded.add(new Category(categoryId, intentRequired, List.copyOf(keywords), Map.copyOf(answers)));
        }

        return List.copyOf(loaded);
    }

    private boolean hasIntent(String rawMessage, NormalizedMessage normalized) {
        // A question mark anywhere counts, for example "where is spawn?".
        if (rawMessage.indexOf('?') >= 0) {
            return true;
        }

        for (Phrase starter : questionStarters) {
            // Question starters must match the first tokens, while helper patterns may match at
            // any position.
            if (startsWithPhrase(normalized.tokens(), starter.tokens())) {
                return true;
            }
        }

        for (Phrase helper : helperPatterns) {
            if (containsPhrase(normalized.tokens(), helper.tokens())) {
                return true;
            }
        }

        return false;
    }

    private Category findMatchingCategory(NormalizedMessage normalized, boolean hasIntent) {
        // The first category in config order with any matching keyword wins, and later categories
        // are not tried.
        for (Category category : categories) {
            if (category.intentRequired() && !hasIntent) {
                continue;
            }

            for (Phrase keyword : category.keywords()) {
                if (containsPhrase(normalized.tokens(), keyword.tokens())) {
                    return category;
                }
            }
        }

        return null;
    }

    private String detectLanguage(NormalizedMessage normalized) {
        // A language needs at least one marker hit to replace "en"; with a strict greater-than,
        // ties keep the language seen first in config order.
        int bestScore = 0;
        String bestLanguage = "en";

        for (Map.Entry<String, List<Phrase>> entry : languageMarkers.entrySet()) {
            String language = entry.getKey();
            // English is the default result, so its markers are never scored.
            if ("en".equals(language)) {
                continue;
            }

            int score = 0;
            for (Phrase marker : entry.getValue()) {
                if (containsPhrase(normalized.tokens(), marker.tokens())) {
                    score++;
                }
            }

            if (score > bestScore) {
                bestScore = score;
                bestLanguage = language;
            }
        }

        return bestLanguage;
    }

    private boolean tryConsumeCooldown(String categoryId) {
        long now = System.currentTimeMillis();
        synchronized (cooldownLock) {
            Long lastTriggered = categoryCooldowns.get(categoryId);
            // With an 8000 ms cooldown, a last trigger at 1000 and now at 8500 gives 7500 < 8000,
            // so the reply is refused; at 9000 it passes and 9000 is recorded.
            if (lastTriggered != null && now - lastTriggered < cooldownMillis) {
                return false;
            }

            categoryCooldowns.put(categoryId, now);
            return true;
        }
    }

    private List<Phrase> compilePhraseList(List<String> inputs) {
        List<Phrase> phrases = new ArrayList<>();
        for (String input : inputs) {
            Phrase phrase = compilePhrase(input);
            // Entries that normalize to nothing, such as pure punctuation, are dropped; the
            // matchers would reject an empty phrase anyway.
            if (!phrase.tokens().isEmpty()) {
                phrases.add(phrase);
            }
        }
        return List.copyOf(phrases);
    }

    /**
     * Config phrases pass through the same normalization as chat, so "Where's" becomes the tokens
     * "where" and "s" on both sides and still matches.
     */
    private Phrase compilePhrase(String input) {
        return new Phrase(splitTokens(normalizeText(input)));
    }

    private NormalizedMessage normalizeMessage(String input) {
        String normalized = normalizeText(input);
        return new NormalizedMessage(normalized, splitTokens(normalized));
    }

    // Lowercases, strips diacritics and collapses non-alphanumeric runs into single spaces.
    private String normalizeText(String input) {
        // NFKD splits accented letters into a base letter plus combining marks, which the regex
        // removes; "Café" becomes "cafe".
        String lowered = Normalizer.normalize(input.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD)
                .replaceAll("\\p{M}+", "");

        StringBuilder builder = new StringBuilder(lowered.length());
        // Starting as true suppresses a leading space when the text opens with punctuation.
        boolean previousWasSpace = true;
        for (int i = 0; i < lowered.length();) {
            int codePoint = lowered.codePointAt(i);
            i += Character.charCount(codePoint);

            if (Character.isLetterOrDigit(codePoint)) {
                builder.appendCodePoint(codePoint);
                previousWasSpace = false;
            } else if (!previousWasSpace) {
                builder.append(' ');
                previousWasSpace = true;
            }
        }

        int length = builder.length();
        // At most one trailing space can remain because runs are already collapsed.
        if (length > 0 && builder.charAt(length - 1) == ' ') {
            builder.setLength(length - 1);
        }
        return builder.toString();
    }

    private List<String> splitTokens(String normalized) {
        // Blank input yields no tokens, rather than the single empty string that split would
        // return.
        if (normalized == null || normalized.isBlank()) {
            return List.of();
        }
        return List.of(normalized.split(" +"));
    }

    private boolean startsWithPhrase(List<String> source, List<String> phrase) {
        if (phrase.isEmpty() || source.size() < phrase.size()) {
            return false;
        }

        for (int i = 0; i < phrase.size(); i++) {
            if (!source.get(i).equals(phrase.get(i))) {
                return false;
            }
        }

        return true;
    }

    private boolean containsPhrase(List<String> source, List<String> phrase) {
        if (phrase.isEmpty() || source.size() < phrase.size()) {
            return false;
        }

        // This is the last valid start index: five tokens and a two-token phrase give starts 0
        // through 3.
        int limit = source.size() - phrase.size();
        for (int i = 0; i <= limit; i++) {
            boolean matches = true;
            for (int j = 0; j < phrase.size(); j++) {
                if (!source.get(i + j).equals(phrase.get(j))) {
                    matches = false;
                    break;
                }
            }

            if (matches) {
                return true;
            }
        }

        return false;
    }

    private String color(String input) {
        // Turns & colour codes from config into the section-sign codes that Bukkit chat expects.
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    private record Phrase(List<String> tokens) {
    }

    private record Category(String id, boolean intentRequired, List<Phrase> keywords, Map<String, String> answers) {
        private String responseFor(String language) {
            // answers.get("en") is evaluated on every call; the result is null when the language
            // is missing and no "en" answer exists.
            return answers.getOrDefault(language, answers.get("en"));
        }
    }

    private record NormalizedMessage(String normalized, List<String> tokens) {
    }
}

package com.fenrevia.chatbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AstroChatBotTest {
    private static final String IP_EN = "\u00a78[\u00a7b\u00a7lChat\u00a7f\u00a7lBot\u00a78] \u00a77Join us at \u00a7bplay.example.net";
    private static final String IP_ES = "Entra en";
    private static final String DISCORD = "Our Discord";
    private static final StringBuilder log = new StringBuilder();

    static {
        // Collects messages from every logger, the plug-in's included, since their records reach
        // the root logger. The handler is added once per class, and the buffer is cleared in
        // start().
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord record) {
                log.append(record.getMessage()).append('\n');
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @TempDir
    Path plugins;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    private Path config() {
        return plugins.resolve("AstroChatBot/config.yml");
    }

    /**
     * Arguments come in pairs: text to find in the bundled config.yml, then its replacement. When
     * any are given, the edited copy is written first, so the plug-in finds a config already in
     * place.
     */
    private void start(String... replacements) throws Exception {
        if (replacements.length > 0) {
            String yaml = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), "UTF-8");
            for (int i = 0; i < replacements.length; i += 2) {
                yaml = yaml.replace(replacements[i], replacements[i + 1]);
            }
            Files.createDirectories(config().getParent());
            Files.writeString(config(), yaml);
        }
        log.setLength(0);
        // Only Steve is an op; lines without a name prefix come from the console, which is an op
        // too.
        server = new Server(Set.of("Steve"), new PrintStream(out, true, "UTF-8"));
        // Loads the compiled plug-in from target/classes, so it must be built first.
        server.load(new File("target/classes"), plugins.toFile());
    }

    private String say(String line) throws Exception {
        // Each call returns only what this one line printed.
        out.reset();
        server.dispatch(line);
        return out.toString("UTF-8");
    }

    private void assertAnswers(String answer, String... lines) throws Exception {
        for (String line : lines) {
            assertTrue(say(line).contains(answer), line);
        }
    }

    private void assertSilent(String... lines) throws Exception {
        for (String line : lines) {
            assertEquals("", say(line), line);
        }
    }

    @Test
    void enableWritesConfigAndLoadsCategories() throws Exception {
        start();
        assertTrue(Files.exists(config()));
        assertTrue(log.toString().contains("Loaded 2 chatbot categories."));
    }

    @Test
    void questionGetsPrefixedAnswerOncePerCooldown() throws Exception {
        start();
        // Exact match: the answer is printed once, without the "[to NAME]" prefix that sendMessage
        // adds.
        assertEquals(IP_EN + "\n", say("Alex: what is the server ip?"));
        assertTrue(log.toString().contains("[ChatBot] Matched ip for Alex (lang: en)"));
        assertSilent("Alex: what is the server ip?");
        assertAnswers(DISCORD, "Alex: see you on discord tonight");
    }

    @Test
    void reloadTakesEditedConfigOnlyWithPermission() throws Exception {
        start();
        // Edits the answer on disk; the permitted reload below picks it up.
        Files.writeString(config(), Files.readString(config()).replace("Join us at", "Come to"));
        // Alex is not an op, so this is refused.
        assertTrue(say("Alex: /chatbot reload").contains("You do not have permission to reload AstroChatBot."));
        // A console line; the subcommand is matched whatever its case.
        assertTrue(say("/chatbot RELOAD").contains("Reloaded config.yml."));
        assertAnswers("Come to", "Alex: what is the server ip?");
        assertAnswers("Usage: /chatbot reload", "/chatbot", "/chatbot reload now");
    }

    @Test
    void opsShortLinesAndCommandsGetNoAnswer() throws Exception {
        // A zero cooldown makes sure the silence checked here never comes from the cooldown.
        start("cooldown-seconds: 8", "cooldown-seconds: 0");
        assertSilent("Steve: what is the server ip?", "Alex: server ip?");
        // Sent as an event, because dispatch would run text starting with "/" as a command.
        server.callEvent(new AsyncChatEvent(new Player("Alex", false), Component.text("/what is the server ip?")));
        assertEquals("", out.toString("UTF-8"));
    }

    @Test
    void intentIsNeededUnlessTheCategorySaysNot() throws Exception {
        start("cooldown-seconds: 8", "cooldown-seconds: 0");
        assertSilent("Alex: tell me the server ip", "Alex: so what server ip now");
        assertAnswers(IP_EN, "Alex: tell me the server ip?", "Alex: what server ip do you use",
                "Alex: i need the server ip");
        assertAnswers(DISCORD, "Alex: we hang out on discord");
    }

    @Test
    void wordsAreFoldedAndMatchedWholeInOrder() throws Exception {
        start("cooldown-seconds: 8", "cooldown-seconds: 0");
        assertAnswers(IP_ES, "Alex: \u00bfC\u00f3mo veo la IP del servidor");
        assertSilent("Alex: what is the ip server?", "Alex: what is the serverip?");
    }

    @Test
    void missingAnswerFallsBackToEnglish() throws Exception {
        // Deletes the Spanish answer line, so a Spanish question gets the English answer.
        start("      es: \"Entra en &bplay.example.net\"\n", "");
        assertAnswers(IP_EN, "Alex: cual es la ip del servidor?");
    }

    @Test
    void categoriesWithoutKeywordsOrAnswersAreSkipped() throws Exception {
        // Inserts two broken categories ahead of the shipped ones. Both are skipped, so the count
        // stays at the shipped two.
        start("categories:", "categories:\n  empty:\n    keywords: []\n    answers: {en: x}\n  mute:\n    keywords: [x]");
        assertTrue(log.toString().contains("Skipping category empty"));
        assertTrue(log.toString().contains("Skipping category mute"));
        assertTrue(log.toString().contains("Loaded 2 chatbot categories."));
    }
}

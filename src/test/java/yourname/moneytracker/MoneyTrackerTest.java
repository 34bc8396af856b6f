package yourname.moneytracker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the client as the README does, in a child JVM with a fresh game directory. */
class MoneyTrackerTest {
    private static final String SERVER = "play.example.net";
    private static final String TRACKED = "{\"trackedServers\": [\"" + SERVER + "\"]";

    @TempDir Path game;

    /** Plays the lines on the stand-in client, joined to server (null: singleplayer); returns what it printed. */
    private String play(String server, String... lines) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.launch.ClientLauncher"));
        if (server != null) { command.add(server); }
        Process process = new ProcessBuilder(command).directory(game.toFile()).redirectErrorStream(true).start();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), UTF_8)) { in.write(String.join("\n", lines) + "\n"); }
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    private void configure(String json) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/moneytracker.json"), json);
    }

    private JsonObject config() throws IOException {
        return JsonParser.parseString(Files.readString(game.resolve("config/moneytracker.json"))).getAsJsonObject();
    }

    /** The tracked server's log, one "type amount sourceDest" a line. */
    private List<String> entries() throws IOException {
        List<String> entries = new ArrayList<>();
        for (JsonElement tx : config().getAsJsonObject("serverData").getAsJsonObject(SERVER).getAsJsonArray("allTransactions")) {
            JsonObject t = tx.getAsJsonObject();
            entries.add(t.get("type").getAsString() + " " + t.get("amount").getAsDouble() + " " + t.get("sourceDest").getAsString());
        }
        return entries;
    }

    private static long count(String out, String line) {
        return out.lines().filter(line::equals).count();
    }

    @Test
    void startWritesConfigAndRunsBothInjectorsLeavingUnclaimedBalanceVisible() throws Exception {
        String out = play(null, "Balance: $5.00", "#chat Balance: $6.00");

        assertTrue(config().getAsJsonArray("trackedServers").isEmpty());
        assertEquals(2, out.lines().filter(l -> l.contains("Balance message received, but currentServerId is null")).count(), out);
        assertTrue(out.contains("[CHAT] Balance: $5.00\n") && out.contains("[CHAT] Balance: $6.00\n"), out);
    }

    @Test
    void logsEachKindOfMoneyLine() throws Exception {
        configure(TRACKED + "}");
        play(SERVER,
                "#chat You got $5.00 from Alex. Balance: $1,005.00",
                "You have sent $20.00 to Bob.",
                "[Shop] You sold 64x Diamond to Steve for $1,500.00.",
                "[Shop] You bought 16 Bread from Carl for $32.00.",
                "Shop > You bought 8 Apple for $12.50.",
                "[ARM] Region extended for 7 days (For 1,500$.)",
                "You received $250.00. Balance: $3,000.00",
                "[Auctionhouse] You just put x2 Diamond Sword on sale for $1,000.00.",
                "[Auctionhouse] You just removed Diamond Sword from the sales.",
                "Shop > You bought Crate Key for 5 points.",
                "Shop > You bought Name Tag for 1 point.",
                "Vote >> Thank you for voting! You gained 2 vote points, $100, and a key.",
                "Vote >> You gained an additional $50 as a part of your Supporter rank!",
                "Vote >> You gained an additional $75 as a part of your MVP rank!",
                "Welcome to the server!");

        assertEquals(List.of(
                "Earned 5.0 Player: Alex",
                "Spent 20.0 Player: Bob",
                "Earned 1500.0 PShop Sale: Qty: 64 Diamond to Steve",
                "Spent 32.0 PShop Buy: Qty: 16 Bread from Carl",
                "Spent 12.5 Server Shop: 8 Apple",
                "Spent 1500.0 Shop Plot Rent/Extend",
                "Earned 250.0 Unknown/System",
                "Listed 1000.0 AH List: Qty: 2 Diamond Sword",
                "Delisted 0.0 AH Delist: Diamond Sword",
                "VoteShopBuy 5.0 Vote Shop: Crate Key",
                "VoteShopBuy 1.0 Vote Shop: Name Tag",
                "VotePointEarn 2.0 Vote Reward",
                "Earned 100.0 Vote Reward (Standard)",
                "Earned 50.0 Vote Reward (Supporter)",
                "Earned 75.0 Vote Reward (MVP)"), entries());
    }

    @Test
    void repeatWindowAndLogCap() throws Exception {
        configure(TRACKED + ", \"maxLogSize\": 3}");
        play(SERVER,
                "You got $1.00 from Xavier. Balance: $1.00",
                "You got $2.00 from Yara. Balance: $3.00",
                "You got $3.00 from Alex. Balance: $6.00",
                "You got $3.00 from Alex. Balance: $6.00",
                "#wait 700",
                "You got $3.00 from Alex. Balance: $6.00");

        // Xavier dropped by the cap; the immediate repeat skipped; the late repeat logged again.
        assertEquals(List.of("Earned 2.0 Player: Yara", "Earned 3.0 Player: Alex", "Earned 3.0 Player: Alex"), entries());
    }

    @Test
    void nothingLoggedOnUntrackedServerOrInSingleplayer() throws Exception {
        configure("{\"trackedServers\": [\"other.example.net\"], \"serverData\": {}}");
        String untracked = play(SERVER, "You got $5.00 from Alex. Balance: $1,005.00");
        String singleplayer = play(null, "You got $5.00 from Alex. Balance: $1,005.00");

        assertTrue(config().getAsJsonObject("serverData").isEmpty());
        assertFalse(untracked.contains("[COMMAND]") || singleplayer.contains("[COMMAND]"), untracked + singleplayer);
    }

    @Test
    void sellLinesBatchUntilAnotherKindTimeoutOrDisconnect() throws Exception {
        configure(TRACKED + ", \"sellAllBatchTimeMs\": 500}");
        play(SERVER,
                "Shop > You sold 128 items for a total of $256.00.",
                "Shop > You sold 64 x Wheat for $32.00.",
                "SellChests » Your chest sold 100 items and made $50.00.",
                "You have sent $20.00 to Bob.",
                "Shop > You sold 10 items for a total of $10.00.",
                "#wait 700",
                "SellChests » Your chest sold 5 items and made $5.00.");

        assertEquals(List.of(
                "SellAll 338.0 Sell Batch (incl. Sell Hand)",
                "Spent 20.0 Player: Bob",
                "SellAll 10.0 Sell All Batch",
                "SellAll 5.0 Sell All Batch"), entries());
    }

    @Test
    void auctionPurchasePricedFromBalanceDrop() throws Exception {
        configure(TRACKED + "}");
        String out = play(SERVER,
                "[Auctionhouse] You just purchased Apple.",
                "Balance: $1,000.00",
                "[Auctionhouse] You just purchased Diamond Sword.",
                "Balance: $750.00",
                "[Auctionhouse] You just purchased Stick.",
                "Balance: $800.00");

        assertEquals(List.of(
                "Spent 0.0 AH Item: Apple (Price Unknown)",
                "Spent 250.0 AH Item: Diamond Sword",
                "Spent 0.0 AH Item: Stick (Price Calc Failed)"), entries());
        assertEquals(3, count(out, "[COMMAND] /bal"), out);
        assertFalse(out.contains("[CHAT] Balance:"), out);
    }

    @Test
    void rejoinShowsBalanceChange() throws Exception {
        configure(TRACKED + "}");
        String first = play(SERVER, "Balance: $1,000.00");
        String gain = play(SERVER, "Balance: $1,234.50");
        String loss = play(SERVER, "Balance: $1,000.00");

        assertEquals(1, count(first, "[CHAT] §e[MoneyTracker] Stored initial balance for §bplay.example.net§e."), first);
        assertEquals(1, count(gain, "[CHAT] §e[MoneyTracker] Rejoin balance change on §bplay.example.net§e: §a+234.50"), gain);
        assertEquals(1, count(loss, "[CHAT] §e[MoneyTracker] Rejoin balance change on §bplay.example.net§e: §c-234.50"), loss);
        assertFalse((first + gain + loss).contains("[CHAT] Balance:"));
        assertEquals(1000.0, config().getAsJsonObject("serverData").getAsJsonObject(SERVER).get("lastKnownBalance").getAsDouble());
    }

    @Test
    void focusLossCheckIsHiddenAndTypedBalVisible() throws Exception {
        configure(TRACKED + "}");
        String out = play(SERVER,
                "Balance: $1,000.00",
                "#unfocus",
                "#wait 1",
                "Balance: $900.00",
                "#focus",
                "Balance: $800.00");

        assertEquals(2, count(out, "[COMMAND] /bal"), out);
        assertEquals(List.of("[CHAT] Balance: $800.00"), out.lines().filter(l -> l.startsWith("[CHAT]") && !l.contains("Stored initial")).toList());
        assertEquals(800.0, config().getAsJsonObject("serverData").getAsJsonObject(SERVER).get("lastKnownBalance").getAsDouble());
    }
}

package yourname.moneytracker;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import net.minecraft.class_310;
import net.minecraft.class_642;

import yourname.moneytracker.config.MoneyTrackerConfig;

public class MoneyTrackerClient implements ClientModInitializer {

    // Pending balance checks, read and cleared by ChatMixin when the "Balance: $..." reply arrives
    public static boolean awaitingBalResponse = false;
    public static String balanceCheckType = "NONE";
    public static boolean awaitingUnfocusedBalResponse = false;
    public static boolean awaitingSilentBalResponseForAH = false;
    public static boolean awaitingAHBuyPriceCalculation = false;
    public static String itemNameAwaitingPrice = null;

    // Open sell batch
    public static double currentSellAllBatchAmount = 0;
    public static final List<String> currentSellAllBatchDescriptions = new ArrayList<>();
    public static boolean isCurrentBatchMixedOrSellHand = false;
    public static long lastSellAllTime = 0;

    private static String currentServerId = null;
    private static boolean wasFocused = true;

    @Override
    public void onInitializeClient() {
        AutoConfig.register(MoneyTrackerConfig.class, GsonConfigSerializer::new);

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            MoneyTrackerConfig config = MoneyTrackerConfig.get();
            class_642 entry = client.method_1558();
            currentServerId = null;
            if (entry == null) { return; } // Singleplayer
            for (String tracked : config.trackedServers) {
                if (tracked.equalsIgnoreCase(entry.field_3761)) { currentServerId = tracked; }
            }
            if (currentServerId == null) { return; }
            System.out.println("[MoneyTracker] Joined tracked server " + currentServerId + ".");
            config.serverData.computeIfAbsent(currentServerId, id -> new MoneyTrackerConfig.ServerData());
            AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
            awaitingBalResponse = true;
            balanceCheckType = "LOGIN";
            sendBalCommand(client, "LOGIN");
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            MoneyTrackerConfig.ServerData serverData = getCurrentDetectedServerData();
            if (currentSellAllBatchAmount > 0 && serverData != null) { finalizeSellAllBatch(serverData, MoneyTrackerConfig.get().maxLogSize); }
            resetBalanceCheckState();
            currentServerId = null;
        });

        // One unfocused check for each loss of focus
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            boolean focused = client.method_1569();
            if (wasFocused && !focused && isConnectedToTrackedServer()) {
                awaitingUnfocusedBalResponse = true;
                sendBalCommand(client, "UNFOCUSED");
            }
            wasFocused = focused;
        });
    }

    public static String getCurrentServerId() { return currentServerId; }

    public static boolean isConnectedToTrackedServer() { return currentServerId != null; }

    public static MoneyTrackerConfig.ServerData getCurrentDetectedServerData() {
        return currentServerId == null ? null : MoneyTrackerConfig.get().serverData.get(currentServerId);
    }

    public static void sendBalCommand(class_310 client, String reason) {
        if (client == null || client.method_1562() == null) { return; }
        System.out.println("[MoneyTracker] Sending /bal (" + reason + ").");
        client.method_1562().method_45730("bal");
    }

    public static void addTransactionToList(List<MoneyTrackerConfig.Transaction> list, MoneyTrackerConfig.Transaction transaction, int maxLogSize) {
        list.add(transaction);
        while (list.size() > maxLogSize) { list.remove(0); }
    }

    /** Logs the open sell batch as one entry with its total and clears it. */
    public static void finalizeSellAllBatch(MoneyTrackerConfig.ServerData serverData, int maxLogSize) {
        String sourceDest = isCurrentBatchMixedOrSellHand ? "Sell Batch (incl. Sell Hand)" : "Sell All Batch";
        MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(lastSellAllTime, "SellAll", currentSellAllBatchAmount, sourceDest, String.join(", ", currentSellAllBatchDescriptions));
        addTransactionToList(serverData.allTransactions, tx, maxLogSize);
        System.out.println("[MoneyTracker] Logged " + tx.type + ": " + String.format("%.2f", tx.amount) + " | Src/Dest: " + sourceDest);
        currentSellAllBatchAmount = 0;
        currentSellAllBatchDescriptions.clear();
        isCurrentBatchMixedOrSellHand = false;
        AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
    }

    public static void resetAHState() {
        itemNameAwaitingPrice = null;
        awaitingAHBuyPriceCalculation = false;
        awaitingSilentBalResponseForAH = false;
    }

    public static void resetBalanceCheckState() {
        awaitingBalResponse = false;
        balanceCheckType = "NONE";
        awaitingUnfocusedBalResponse = false;
        resetAHState();
    }
}

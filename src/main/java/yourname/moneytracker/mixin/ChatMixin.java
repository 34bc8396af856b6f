/*
 * Intercepts incoming game and chat messages on the client, matches their plain text against fixed
 * message formats, and records money, vote-point and auction-house activity in the per-server
 * transaction log held by MoneyTrackerConfig. Both injectors turn a packet into a string and pass
 * it to processChatMessage. That method first drops a repeat of the same text seen within 600 ms,
 * then handles "Balance: $..." replies to /bal checks that are driven by flags on
 * MoneyTrackerClient, and otherwise classifies the message and logs or batches a transaction. An
 * auction-house purchase takes two steps: the purchase message stores the item name, sets the AH
 * flags and sends /bal, and the later balance reply prices the item as the drop from the last
 * known balance. State is shared through static fields on MoneyTrackerClient and persisted with
 * AutoConfig saves.
 */
package yourname.moneytracker.mixin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7438;
import net.minecraft.class_7439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yourname.moneytracker.MoneyTrackerClient;
import yourname.moneytracker.config.MoneyTrackerConfig;

/**
 * Both injectors run at the HEAD of the target's message handlers with cancellable set, so a
 * ci.cancel() in processChatMessage stops the original handler from running for that message.
 */
@Mixin(class_634.class)
public abstract class ChatMixin {

    // Regex Patterns
    @Unique private static final Pattern MONEY_AMOUNT_PATTERN = Pattern.compile("\\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)");
    /**
     * Captures the price in plot messages, where the dollar sign follows the number, e.g. "(For
     * 1,500$." gives group "1,500", parsed as 1500.0 after the commas are removed.
     */
    @Unique private static final Pattern PLOT_PRICE_PATTERN = Pattern.compile("\\(For (\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)\\$\\.");
    /**
     * Splits a leading count off an item text: "16x Iron" matches "16x " with group "16", leaving
     * "Iron" once the match end is cut away. The x is optional, so "16 Iron" works too.
     */
    @Unique private static final Pattern QUANTITY_PATTERN = Pattern.compile("^(\\d+)(?:x|X)?\\s");
    /**
     * Group 1 is an optional "xN " quantity, group 2 the item and group 3 the price.
     * "[Auctionhouse] You just put x5 Diamond on sale for $1,000." yields 5, "Diamond" and
     * "1,000".
     */
    @Unique private static final Pattern AH_LIST_PATTERN = Pattern.compile("^\\[Auctionhouse\\] You just put (?:x(\\d+)\\s)?(.*?)\\s+on sale for \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)\\.");
    /**
     * Anchored at both ends, so the text must end exactly with "from the sales."; group 1 is the
     * item description.
     */
    @Unique private static final Pattern AH_DELIST_PATTERN = Pattern.compile("^\\[Auctionhouse\\] You just removed (.*?)\\s+from the sales\\.$");
    /**
     * Group 2 is a plain integer point cost with no comma grouping. "Shop > You bought Key for 5
     * points." gives item "Key" and 5. "point" or "points" are both accepted.
     */
    @Unique private static final Pattern VOTE_SHOP_BUY_PATTERN = Pattern.compile("^Shop > You bought (.*?)\\s+for (\\d+)\\s+points?\\.$");
    /**
     * Group 1 is the vote-point count and group 2 the first dollar amount after the comma that
     * follows the points. The processing code turns both into separate transactions.
     */
    @Unique private static final Pattern VOTE_BASE_REWARD_PATTERN = Pattern.compile("^Vote >> Thank you for voting! You gained (\\d+) vote point(?:s?),.*?\\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?),.*$");
    /**
     * Supporter and MVP bonuses share one shape and differ only in the rank word at the end, so
     * each pattern matches only its own rank's message.
     */
    @Unique private static final Pattern VOTE_SUPPORTER_BONUS_PATTERN = Pattern.compile("^Vote >> You gained an additional.*?\\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)\\s+as a part of your Supporter rank!$");
    @Unique private static final Pattern VOTE_MVP_BONUS_PATTERN = Pattern.compile("^Vote >> You gained an additional.*?\\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)\\s+as a part of your MVP rank!$");
    /**
     * Only matches when a ". Balance:" suffix follows the received amount; group 1 is the amount
     * received, not the balance.
     */
    @Unique private static final Pattern GENERIC_RECEIVE_BALANCE_PATTERN = Pattern.compile("^You received \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)\\.\\s+Balance:.*$");
    /**
     * Carries no price, which is why a match triggers a silent /bal so the price can be derived
     * from the balance change.
     */
    @Unique private static final Pattern AH_PURCHASE_NO_PRICE_PATTERN = Pattern.compile("^\\[Auctionhouse\\] You just purchased (.*?)\\.$");
    /**
     * Applied with matches() on the trimmed text, so only a message that is exactly "Balance:
     * $..." counts. "Balance: $1,234.56" gives 1234.56.
     */
    @Unique private static final Pattern BALANCE_PATTERN = Pattern.compile("^Balance: \\$(\\d{1,3}(?:,\\d{3})*(?:\\.\\d+)?)$");

    // Recent Message Cache (skips identical messages arriving again within the expiry window)
    @Unique private static final int MESSAGE_CACHE_SIZE = 15;
    /**
     * Window for duplicate suppression. A text first handled at t=0 is skipped at t=400 but
     * handled again at t=700, because a skipped repeat does not refresh the stored time.
     */
    @Unique private static final long MESSAGE_CACHE_EXPIRY_MS = 600;
    /**
     * The LinkedHashMap is built in access order, so get() moves an entry to the tail and eviction
     * removes the least recently looked-up text. The synchronized wrapper guards single calls, and
     * the compound check-then-put below locks the map explicitly.
     */
    @Unique private static final Map<String, Long> recentMessageCache = Collections.synchronizedMap(new LinkedHashMap<String, Long>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            // Keeps at most 15 texts. Adding a 16th evicts the eldest, so a burst of many distinct
            // messages can push out an entry before its 600 ms expire.
            return size() > MESSAGE_CACHE_SIZE;
        }
    });

    /**
     * Central handler for both packet kinds. It returns early at every branch that fully handles a
     * message, and it cancels the original handling only for internal balance replies that are
     * meant to be hidden.
     */
    @Unique
    private void processChatMessage(String rawMessageString, String debugPacketType, CallbackInfo ci) {
        // Null or blank text is rejected before the cache, so such values are never stored in it.
        if (rawMessageString == null || rawMessageString.isBlank()) { return; }

        // One timestamp is taken per message and reused for the cache, every transaction created
        // below and the sell-batch timing, so all of them agree.
        final long now = System.currentTimeMillis();
        // get and put must run under the map's own lock as one unit; otherwise two threads could
        // both miss and both process the same text.
        synchronized (recentMessageCache) { /* Cache Check */
            Long lastProcessedTime = recentMessageCache.get(rawMessageString);
            if (lastProcessedTime != null && (now - lastProcessedTime < MESSAGE_CACHE_EXPIRY_MS)) { return; }
            recentMessageCache.put(rawMessageString, now);
        }

        // The anchored patterns and the startsWith checks use the trimmed text, while contains
        // checks and the stored transaction text use the raw string.
        String trimmedRaw = rawMessageString.trim();

        // --- Check for Balance Response ---
        Matcher balanceMatcher = BALANCE_PATTERN.matcher(trimmedRaw);
        // Balance replies are handled before the tracked-server filter and need only a server ID,
        // so /bal checks work even when the later activity filter would reject the message.
        if (balanceMatcher.matches()) {
            String currentServerId = MoneyTrackerClient.getCurrentServerId();

            // A balance can't be attributed without a server, so the reply is left visible and
            // unprocessed.
            if (currentServerId == null || currentServerId.isBlank()) {
                System.err.println("[MoneyTracker] Balance message received, but currentServerId is null. Ignoring.");
                return; // Cannot process without server ID
            }

            try {
                // Commas are thousands separators in the captured group and must be removed, since
                // Double.parseDouble rejects them.
                String balanceStr = balanceMatcher.group(1).replace(",", "");
                double currentBalance = Double.parseDouble(balanceStr);
                // The ServerData returned here is modified in place; lastKnownBalance and
                // allTransactions on it are what later saves persist.
                MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();

                if (serverData == null) {
                    System.err.println("[MoneyTracker] CRITICAL Error: ServerData is null for detected server ID: " + currentServerId + ". Cannot process balance.");
                    // Clears the pending check state so a missing server record does not leave
                    // MoneyTracker waiting for this reply forever.
                    MoneyTrackerClient.resetBalanceCheckState(); // Reset checker state
                    return; // Stop processing
                }

                // Set to true only by the internal-check branches below. A /bal the player typed
                // with no flag pending stays visible.
                boolean hideMessage = false; // Default to showing message

                // --- COMBINED Logic for AH and LOGIN ---

                // AH Case
                if (MoneyTrackerClient.awaitingSilentBalResponseForAH) {
                    // Every reply that arrives while the AH silent flag is set is hidden, whether
                    // it prices a purchase or only follows an /ah command.
                    hideMessage = true; // Hide message for AH checks

                    // The purchase branch further down sets this flag together with
                    // itemNameAwaitingPrice just before sending /bal.
                    if (MoneyTrackerClient.awaitingAHBuyPriceCalculation) {
                         System.out.println("[MoneyTracker] Received balance response for AH price calculation.");
                         // lastKnownBalance must still hold the pre-purchase value here; the
                         // update at the end of this block runs only after the price has been
                         // computed.
                         double balanceBefore = serverData.lastKnownBalance;
                         // -1.0 is the marker for a server whose balance has never been recorded,
                         // so no difference can be taken from it.
                         if (balanceBefore != -1.0 && MoneyTrackerClient.itemNameAwaitingPrice != null) {
                              // Price is the drop in balance. With a stored 1,500.00 and a reply
                              // of "Balance: $1,250.50" the price is 249.50, logged as a Spent
                              // transaction.
                              double price = balanceBefore - currentBalance;
                              // Zero or a rise in balance, for example from income arriving
                              // between the purchase and the reply, gives no usable price, so the
                              // purchase is logged at 0 with a "(Price Calc Failed)" note instead.
                              if (price > 0) {
                                   String sourceDest = "AH Item: " + MoneyTrackerClient.itemNameAwaitingPrice;
                                   // Unlike other entries, the stored text here is a built summary
                                   // with the computed price, not the raw chat line.
                                   MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(now, "Spent", price, sourceDest, "Purchased: " + MoneyTrackerClient.itemNameAwaitingPrice + " (Price calculated: " + String.format("%.2f)", price));
                                   // An open sell batch is finalized first so that its entry lands
                                   // in the log before this purchase.
                                   if (MoneyTrackerClient.currentSellAllBatchAmount > 0) { MoneyTrackerClient.finalizeSellAllBatch(serverData, MoneyTrackerConfig.get().maxLogSize); }
                                   MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, MoneyTrackerConfig.get().maxLogSize);
                                   System.out.println("[MoneyTracker] Logged AH Purchase " + tx.type + ": " + String.format("%.2f", tx.amount) + " | Src/Dest: " + tx.sourceDest);
                                   // Saved right away because this entry is created outside the
                                   // final save check at the end of processChatMessage.
                                   AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
                              } else { System.err.println("[MoneyTracker] Calculated AH price was not positive (" + price + "). Logging purchase with unknown price."); MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(now, "Spent", 0, "AH Item: " + MoneyTrackerClient.itemNameAwaitingPrice + " (Price Calc Failed)", rawMessageString); MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, MoneyTrackerConfig.get().maxLogSize); AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save(); }
                         } else { System.err.println("[MoneyTracker] Error: Missing last known balance (" + balanceBefore + ") or item name (" + MoneyTrackerClient.itemNameAwaitingPrice + ") during price calculation."); if (MoneyTrackerClient.itemNameAwaitingPrice != null) { MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(now, "Spent", 0, "AH Item: " + MoneyTrackerClient.itemNameAwaitingPrice + " (Price Calc Failed - No Bal)", rawMessageString); MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, MoneyTrackerConfig.get().maxLogSize); AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save(); } }
                         // Runs on every path of the pricing branch, success or failure, so the
                         // next purchase starts fresh. It must come after logging because the
                         // logging reads itemNameAwaitingPrice.
                         MoneyTrackerClient.resetAHState(); // Reset *after* potential logging
                    } else {
                        // A reply with the silent flag set but no price pending is only swallowed;
                        // here the flag is cleared directly rather than through resetAHState.
                        System.out.println("[MoneyTracker] Received balance response after /ah command.");
                        MoneyTrackerClient.awaitingSilentBalResponseForAH = false; // Just reset the silent flag
                    }

                     // Update the stored balance; save only once no AH flags remain set
                     if (serverData.lastKnownBalance != currentBalance) {
                          // Updated after the price calculation, so the new value becomes the
                          // baseline for the next purchase.
                          serverData.lastKnownBalance = currentBalance;
                          System.out.println("[MoneyTracker] Updated last known balance for " + currentServerId + " to: " + String.format("%.2f", currentBalance) + " (during AH check)");
                          // The save is skipped while either AH flag is still set, leaving it to a
                          // later save.
                          if (!MoneyTrackerClient.awaitingAHBuyPriceCalculation && !MoneyTrackerClient.awaitingSilentBalResponseForAH /* Check flag again */) {
                               AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
                          }
                     }
                     // The AH path always cancels and returns here, so the LOGIN logic and the
                     // standard update below never see an AH reply.
                     ci.cancel(); // Cancel processing for AH response
                     return; // Stop processing AH response
                }

                // LOGIN Case (only if not AH)
                if (MoneyTrackerClient.awaitingUnfocusedBalResponse) {
                    // Checked before the LOGIN case; a check of this kind only hides its reply and
                    // refreshes the stored balance without posting any rejoin message.
                    hideMessage = true; // Hide only this internal check
                    MoneyTrackerClient.awaitingUnfocusedBalResponse = false; // Reset flag
                    // Do NOT send calculation message
                } else if (MoneyTrackerClient.awaitingBalResponse && "LOGIN".equals(MoneyTrackerClient.balanceCheckType)) {
                    // Only a LOGIN-type check reaches here. Other values of balanceCheckType leave
                    // hideMessage false and the reply visible.
                    hideMessage = true; // *** HIDE internal login response ***

                    // Read before the standard update further down overwrites lastKnownBalance, so
                    // the difference is measured against the balance stored before the rejoin.
                    double previousBalance = serverData.lastKnownBalance; // Get balance *before* this check

                    // With -1.0 there is nothing to compare, so the else branch only reports that
                    // an initial balance was stored.
                    if (previousBalance != -1.0) {
                        // Rejoin delta: a stored 1,000.00 and a reply of 1,250.00 give +250.00,
                        // and a reply of 900.00 gives -100.00.
                        double difference = currentBalance - previousBalance;
                        // One of three formatting values is chosen by sign: one for gains, one for
                        // losses and one for no change. Its character code is inserted after the §
                        // in the message.
                        class_124 color = (difference > 0) ? class_124.field_1060 : (difference < 0) ? class_124.field_1061 : class_124.field_1080;
                        // Only non-negative values get an explicit "+", because String.format
                        // already puts a minus sign on negative numbers.
                        String sign = (difference >= 0) ? "+" : "";
                        // The "," flag adds grouping and .2f fixes two decimals, so -1234.5
                        // becomes "-1,234.50".
                        String diffString = String.format("%,.2f", difference);
                        String message = String.format("§e[MoneyTracker] Rejoin balance change on §b%s§e: §%c%s%s", currentServerId, color.method_36145(), sign, diffString);
                        class_310 mc = class_310.method_1551();
                        // The player may be absent, for example during a world change, so the chat
                        // line is skipped then, while the console log below still runs.
                        if (mc != null && mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(message), false);
                        }
                        System.out.println("[MoneyTracker] Calculated rejoin change for " + currentServerId + ": " + sign + diffString);
                    } else {
                        // First time seeing balance on this server
                        System.out.println("[MoneyTracker] First LOGIN balance received for " + currentServerId + ".");
                        class_310 mc = class_310.method_1551();
                        if (mc != null && mc.field_1724 != null) {
                             mc.field_1724.method_7353(class_2561.method_43470("§e[MoneyTracker] Stored initial balance for §b" + currentServerId + "§e."), false);
                        }
                    }

                    // Both fields are reset so that a later /bal the player types is treated as a
                    // normal, visible reply.
                    MoneyTrackerClient.awaitingBalResponse = false; // Reset flag
                    MoneyTrackerClient.balanceCheckType = "NONE"; // Reset type

                } // --- End LOGIN Case ---

                // Update config if standard check found a new balance
                 if (serverData.lastKnownBalance != currentBalance && !MoneyTrackerClient.awaitingAHBuyPriceCalculation && !MoneyTrackerClient.awaitingSilentBalResponseForAH) {
                     // Reached for every non-AH balance reply, including the LOGIN and unfocused
                     // checks, so the stored balance follows whatever /bal last reported.
                     serverData.lastKnownBalance = currentBalance;
                     System.out.println("[MoneyTracker] Updated last known balance for " + currentServerId + " to: " + String.format("%.2f", currentBalance) + " (standard check)");
                     AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save();
                 }

                // Only internal checks are hidden; even when it is visible, a balance reply ends
                // processing here and is never parsed as a transaction.
                if (hideMessage) { ci.cancel(); }
                return; // Handled this specific message

            } catch (NumberFormatException e) {
                // Unlikely given the pattern's digit-only groups, but a failed parse resets the
                // check state so no flag is left pending.
                System.err.println("[MoneyTracker] Error parsing balance number from message: " + rawMessageString + " | Exception: " + e.getMessage());
                MoneyTrackerClient.resetBalanceCheckState();
                return; // Stop processing on error
            }
        }
        // --- End Balance Response Check ---

        // Activity Filter & Setup
        if (!MoneyTrackerClient.isConnectedToTrackedServer()) {
            // Everything below applies only on a tracked server; other servers' chat adds nothing
            // to the log.
            return;
        }
        MoneyTrackerConfig config = MoneyTrackerConfig.get();
        MoneyTrackerConfig.ServerData serverData = MoneyTrackerClient.getCurrentDetectedServerData();
        if(serverData == null)
        {
            return;
        }
        // Collects whether any entry was added without its own save, so the config is written at
        // most once at the end.
        boolean saveNeeded = false;
        // Raw-text test for sell messages, used only to decide whether an open sell batch may stay
        // open.
        boolean isCurrentMsgSellType = rawMessageString.contains("Shop > You sold") || rawMessageString.contains("SellChests »");

        // SellAll Finalize Logic WITH TIMEOUT
        if (MoneyTrackerClient.currentSellAllBatchAmount > 0) {
            // A batch stays open only while sell messages keep arriving within sellAllBatchTimeMs
            // of the last one. Any other message, or a late sell, closes it before this message is
            // parsed.
            long timeSinceLastSell = now - MoneyTrackerClient.lastSellAllTime;
            if (timeSinceLastSell >= config.sellAllBatchTimeMs || !isCurrentMsgSellType) {
                 MoneyTrackerClient.finalizeSellAllBatch(serverData, config.maxLogSize);
            }
        }

        // Pre-filter
        if (!(trimmedRaw.startsWith("[System]") || trimmedRaw.startsWith("Shop >") || trimmedRaw.startsWith("[Shop]") || trimmedRaw.startsWith("[Auctionhouse]") || trimmedRaw.startsWith("SellChests »") || trimmedRaw.contains("You got $") || trimmedRaw.contains("You have sent $") || trimmedRaw.contains("[ARM] Region extended") || trimmedRaw.startsWith("Vote >>") || trimmedRaw.startsWith("You received $") || trimmedRaw.startsWith("You received $"))) {
            // Cheap prefix and substring test that discards ordinary chat before the regex chain.
            // Each branch below needs text that passes one of these checks.
            return;
        }

        // Transaction Parsing Logic
        boolean transactionFound = false;
        // Tracks whether this message joins the sell batch instead of being logged on its own.
        boolean sellAllFoundThisMessage = false;
        // Defaults matter: sourceDest "Unknown" is the sign for the extraction step below to fill
        // it, and amountFound false makes the generic amount search run.
        String transactionType = null; String sourceDest = "Unknown"; double amount = 0.0; boolean amountFound = false; String typeIndicatorForExtract = null;

        // The AH purchase format is checked first because its price comes from the balance round
        // trip rather than from the text.
        Matcher ahPurchaseMatcher = AH_PURCHASE_NO_PRICE_PATTERN.matcher(trimmedRaw);

        if (ahPurchaseMatcher.matches()) {
            System.out.println("[MoneyTracker] Detected AH purchase message.");
            // The balance before the purchase is required; with -1.0 no difference can be taken,
            // so the else branch logs the purchase at 0.
            double lastBal = serverData.lastKnownBalance;

            if (lastBal != -1.0) {
                String item = ahPurchaseMatcher.group(1) != null ? ahPurchaseMatcher.group(1).trim() : "Unknown Item";
                // These two flags and the item name are read by the balance-reply branch above
                // when the /bal answer arrives.
                MoneyTrackerClient.itemNameAwaitingPrice = item;
                MoneyTrackerClient.awaitingAHBuyPriceCalculation = true; // Flag for pending *calculation*
                MoneyTrackerClient.awaitingSilentBalResponseForAH = true; // Flag to await *any* response
                System.out.println("[MoneyTracker] Stored item '" + item + "', triggering /bal for price calculation.");
                class_310 client = class_310.method_1551();
                // The balance reply, not this message, creates the purchase entry; this branch
                // only starts the round trip.
                MoneyTrackerClient.sendBalCommand(client, "AH_PURCHASE_TRIGGER");
                transactionFound = true; // Mark as processed
                // This marker is excluded from amount extraction, source extraction and logging,
                // so nothing is recorded from this message.
                typeIndicatorForExtract = "AHBuyPriceCalcPending";
            } else {
                System.err.println("[MoneyTracker] Last known balance unavailable. Logging AH purchase with unknown price.");
                transactionType = "Spent";
                String item = ahPurchaseMatcher.group(1) != null ? ahPurchaseMatcher.group(1).trim() : "?";
                sourceDest = "AH Item: " + item + " (Price Unknown)";
                // amountFound is set with a 0 amount so the logging step records the purchase
                // instead of reporting a failed parse.
                amount = 0; amountFound = true; // Log with 0 price
                typeIndicatorForExtract = "AHBuyFail";
                transactionFound = true; // Mark as processed
            }

        } else { // Combined check for Vote Rewards and Points
            // The else-if chain below is ordered and the first match wins. Vote formats come
            // first, then sell, auction-house, vote-shop, player-shop, pay, server-shop, plot and
            // generic-receive checks. The server-shop buy check runs after the vote-shop one
            // because both texts start with "Shop > You bought".
            Matcher baseVoteMatcher = VOTE_BASE_REWARD_PATTERN.matcher(trimmedRaw);
            Matcher supporterBonusMatcher = VOTE_SUPPORTER_BONUS_PATTERN.matcher(trimmedRaw);
            Matcher mvpBonusMatcher = VOTE_MVP_BONUS_PATTERN.matcher(trimmedRaw);

            // A base vote creates two entries on its own: vote points as VotePointEarn and the
            // money as Earned. It is marked VoteBase so the common logging step skips it. The
            // Supporter and MVP bonuses set transactionFound only when their amount parses.
            if (baseVoteMatcher.matches()) {
                 try { double vp = Double.parseDouble(baseVoteMatcher.group(1)); MoneyTrackerConfig.Transaction vTx = new MoneyTrackerConfig.Transaction(now, "VotePointEarn", vp, "Vote Reward", rawMessageString); MoneyTrackerClient.addTransactionToList(serverData.allTransactions, vTx, config.maxLogSize); System.out.println("[MoneyTracker] Logged " + vTx.type + ": " + String.format("%.0f VP", vTx.amount) + " | Src/Dest: " + vTx.sourceDest); saveNeeded = true; double mo = Double.parseDouble(baseVoteMatcher.group(2).replace(",", "")); MoneyTrackerConfig.Transaction mTx = new MoneyTrackerConfig.Transaction(now, "Earned", mo, "Vote Reward (Standard)", rawMessageString); MoneyTrackerClient.addTransactionToList(serverData.allTransactions, mTx, config.maxLogSize); System.out.println("[MoneyTracker] Logged " + mTx.type + ": " + String.format("%.2f", mTx.amount) + " | Src/Dest: " + mTx.sourceDest); transactionFound = true; typeIndicatorForExtract = "VoteBase"; } catch (NumberFormatException e) {}
            }
            else if (supporterBonusMatcher.matches()) { transactionType = "Earned"; sourceDest = "Vote Reward (Supporter)"; try { amount = Double.parseDouble(supporterBonusMatcher.group(1).replace(",", "")); amountFound = true; transactionFound = true; } catch (NumberFormatException e) {} typeIndicatorForExtract = "VoteSupporter"; }
            else if (mvpBonusMatcher.matches()) { transactionType = "Earned"; sourceDest = "Vote Reward (MVP)"; try { amount = Double.parseDouble(mvpBonusMatcher.group(1).replace(",", "")); amountFound = true; transactionFound = true; } catch (NumberFormatException e) {} typeIndicatorForExtract = "VoteMVP"; }
            // SellAll check
            else if (rawMessageString.contains("Shop > You sold") && rawMessageString.contains(" for a total of $")) { transactionType = "SellAll"; typeIndicatorForExtract = "SellAll"; sellAllFoundThisMessage = true; sourceDest = "Sell All"; transactionFound = true; }
            else if (rawMessageString.contains("Shop > You sold") && rawMessageString.contains(" x ") && rawMessageString.contains(" for $")) { transactionType = "SellAll"; typeIndicatorForExtract = "SellHand"; sellAllFoundThisMessage = true; transactionFound = true; }
            // SellChest check
            else if (rawMessageString.contains("SellChests »") && rawMessageString.contains(" made $")) { transactionType = "SellAll"; typeIndicatorForExtract = "SellChest"; sellAllFoundThisMessage = true; sourceDest = "Sell Chest Plugin"; transactionFound = true; }
            // AH Actions (List, Delist)
            else if (rawMessageString.startsWith("[Auctionhouse] You just put ")) { Matcher lm = AH_LIST_PATTERN.matcher(trimmedRaw); if (lm.matches()) { transactionType = "Listed"; try { amount = Double.parseDouble(lm.group(3).replace(",", "")); amountFound = true; } catch (Exception e) {} String q = lm.group(1) != null ? "Qty: " + lm.group(1) + " " : ""; String i = lm.group(2) != null ? lm.group(2).trim() : "?"; sourceDest = "AH List: " + q + i; typeIndicatorForExtract = "AHList"; transactionFound = true; } }
            else if (trimmedRaw.startsWith("[Auctionhouse] You just removed ")) { Matcher dm = AH_DELIST_PATTERN.matcher(trimmedRaw); if (dm.matches()) { transactionType = "Delisted"; amount = 0; amountFound = true; String itemDesc = dm.group(1) != null ? dm.group(1).trim() : "?"; sourceDest = "AH Delist: " + itemDesc; typeIndicatorForExtract = "AHDelist"; transactionFound = true; } }
            // Vote Shop Buy Action (points)
            else if (trimmedRaw.startsWith("Shop > You bought ") && (trimmedRaw.contains(" points") || trimmedRaw.endsWith(" point."))) { Matcher vsb = VOTE_SHOP_BUY_PATTERN.matcher(trimmedRaw); if (vsb.matches()) { transactionType = "VoteShopBuy"; try { amount = Double.parseDouble(vsb.group(2)); amountFound = true; } catch (NumberFormatException e) { amountFound = false; } String item = vsb.group(1) != null ? vsb.group(1).trim() : "?"; sourceDest = "Vote Shop: " + item; typeIndicatorForExtract = "VoteShopBuy"; transactionFound = true; } }
            // Player Shop Transactions
            else if (rawMessageString.contains("[Shop] You sold ") && rawMessageString.contains(" to ") && rawMessageString.contains(" for $")) { transactionType = "Earned"; typeIndicatorForExtract = "PShopSale"; transactionFound = true; }
            else if (rawMessageString.contains("[Shop] You bought ") && rawMessageString.contains(" from ") && rawMessageString.contains(" for $")) { transactionType = "Spent"; typeIndicatorForExtract = "PShopBuy"; transactionFound = true; }
            // Pay Command Transactions
            else if (rawMessageString.contains("You got $") && rawMessageString.contains(" from ")) { transactionType = "Earned"; typeIndicatorForExtract = "PayReceive"; transactionFound = true; }
            else if (rawMessageString.contains("You have sent $") && rawMessageString.contains(" to ")) { transactionType = "Spent"; typeIndicatorForExtract = "PaySend"; transactionFound = true; }
            // Server Shop Buy Transactions
            else if (rawMessageString.contains("Shop > You bought ") && rawMessageString.contains(" for $")) { transactionType = "Spent"; typeIndicatorForExtract = "ServerShopBuy"; transactionFound = true; }
            // Plot Transactions
            else if (rawMessageString.contains("[ARM] Region extended")) { transactionType = "Spent"; typeIndicatorForExtract = "PlotRent"; sourceDest = "Shop Plot Rent/Extend"; transactionFound = true; }
            // --- *** Generic Receive ($) Check *** ---
            else if (trimmedRaw.startsWith("You received $") && trimmedRaw.contains(". Balance: $")) {
                 // The startsWith and contains checks are a cheap gate; the anchored pattern then
                 // confirms the full shape before the amount is taken from group 1.
                 Matcher grb = GENERIC_RECEIVE_BALANCE_PATTERN.matcher(trimmedRaw);
                 if (grb.matches()) {
                     transactionType = "Earned";
                     // On a failed parse transactionFound is still set, so the logging step
                     // reports the skipped transaction rather than ignoring it silently.
                     try { amount = Double.parseDouble(grb.group(1).replace(",", "")); amountFound = true; } catch (NumberFormatException e) { amountFound = false; }
                     sourceDest = "Unknown/System";
                     // This marker is excluded from the generic amount and source extraction,
                     // because both were set here from the pattern.
                     typeIndicatorForExtract = "GenericReceiveBalance";
                     transactionFound = true;
                 }
            }
        }

        // --- Amount Extraction Block (Handles non-calculated prices) ---
        if (transactionFound && !amountFound && typeIndicatorForExtract != null && !typeIndicatorForExtract.equals("AHDelist") && !typeIndicatorForExtract.equals("VoteBase") && !typeIndicatorForExtract.equals("VotePointEarn") && !typeIndicatorForExtract.equals("VoteShopBuy") && !typeIndicatorForExtract.equals("GenericReceiveBalance") && !typeIndicatorForExtract.equals("AHBuyPriceCalcPending") && !typeIndicatorForExtract.equals("AHBuyFail")) {
            // Runs only for branches that left the amount unset. Plot rent uses the "(For N$."
            // form, and every other type takes the first "$N" in the raw text via find(). For "You
            // got $50 from PlayerA" that gives 50.0.
            Matcher am; if ("PlotRent".equals(typeIndicatorForExtract)) { am = PLOT_PRICE_PATTERN.matcher(rawMessageString); } else { am = MONEY_AMOUNT_PATTERN.matcher(rawMessageString); } if (am.find()) { try { amount = Double.parseDouble(am.group(1).replace(",", "")); amountFound = true; } catch (Exception e) {} }
        }

        // --- Source/Dest Simple Extraction ---
        if (transactionFound && sourceDest.equals("Unknown") && typeIndicatorForExtract != null && !typeIndicatorForExtract.equals("VoteBase") && !typeIndicatorForExtract.equals("VoteSupporter") && !typeIndicatorForExtract.equals("VoteMVP") && !typeIndicatorForExtract.equals("SellAll") && !typeIndicatorForExtract.equals("SellChest") && !typeIndicatorForExtract.equals("AHList") && !typeIndicatorForExtract.equals("AHDelist") && !typeIndicatorForExtract.equals("VoteShopBuy") && !typeIndicatorForExtract.equals("PlotRent") && !typeIndicatorForExtract.equals("GenericReceiveBalance") && !typeIndicatorForExtract.equals("AHBuyPriceCalcPending") && !typeIndicatorForExtract.equals("AHBuyFail")) {
            // Runs only while sourceDest is still "Unknown" for a type that knows how to derive
            // it, such as pay, player shop, server shop and sell-hand messages. For other types
            // the helper would just return "Unknown".
            sourceDest = extractSourceDestSimple(rawMessageString, typeIndicatorForExtract);
        }
        // --- End Source/Dest Simple Extraction ---


        // Logging & SellAll Batching Logic (Only log if NOT Vote Base Reward OR Pending AH Calc)
        boolean shouldLogHere = transactionFound && typeIndicatorForExtract != null && !typeIndicatorForExtract.equals("VoteBase") && !typeIndicatorForExtract.equals("AHBuyPriceCalcPending");

        // Base votes and pending AH prices are excluded here because they are logged elsewhere.
        if (shouldLogHere) {
            // Only add to SellAll batch OR log directly if amount was found *or* it's a 0-cost listing/delisting OR a failed AH buy
            if (amountFound || typeIndicatorForExtract.equals("AHList") || typeIndicatorForExtract.equals("AHDelist")) {
                // Finalize previous sellAll batch if this is a NEW type of transaction
                 if (MoneyTrackerClient.currentSellAllBatchAmount > 0 && !sellAllFoundThisMessage) { MoneyTrackerClient.finalizeSellAllBatch(serverData, config.maxLogSize); }

                // SellAll specific handling
                 if (sellAllFoundThisMessage) {
                     // A sell message with no parsed amount is reported and neither starts nor
                     // extends the batch.
                     if (amountFound) { // Ensure amount is valid for sell batch
                         // An amount of 0 means no batch is open, so the first sell starts one
                         // with its own amount and description. Later sells add to it: $10.00 then
                         // $5.50 give 15.50 with two descriptions. Each sell also moves
                         // lastSellAllTime forward for the timeout.
                         if (MoneyTrackerClient.currentSellAllBatchAmount == 0) { MoneyTrackerClient.currentSellAllBatchAmount = amount; MoneyTrackerClient.currentSellAllBatchDescriptions.clear(); MoneyTrackerClient.currentSellAllBatchDescriptions.add(sourceDest + " (" + String.format("%.2f", amount) + ")"); MoneyTrackerClient.isCurrentBatchMixedOrSellHand = "SellHand".equals(typeIndicatorForExtract); MoneyTrackerClient.lastSellAllTime = now; }
                         else { MoneyTrackerClient.currentSellAllBatchAmount += amount; MoneyTrackerClient.currentSellAllBatchDescriptions.add(sourceDest + " (" + String.format("%.2f", amount) + ")"); if ("SellHand".equals(typeIndicatorForExtract)) MoneyTrackerClient.isCurrentBatchMixedOrSellHand = true; MoneyTrackerClient.lastSellAllTime = now; }
                     } else { System.err.println("[MoneyTracker] SellAll message detected but amount parse failed: " + rawMessageString); }
                } else { // Log NON-SellAll transaction immediately
                    // Listings are allowed through even without a price and are stored at 0.
                    if (typeIndicatorForExtract.equals("AHList") && !amountFound) { // AH Listings logged with 0 intentionally
                        amount = 0.0;
                    }
                    // The raw message is kept as the entry text. VoteShopBuy amounts are points,
                    // which is why the console line below prints them as "VP".
                    MoneyTrackerConfig.Transaction tx = new MoneyTrackerConfig.Transaction(now, transactionType, amount, sourceDest, rawMessageString);
                    MoneyTrackerClient.addTransactionToList(serverData.allTransactions, tx, config.maxLogSize);
                    String logAmountString;
                    if ("VoteShopBuy".equals(transactionType)) {
                        logAmountString = String.format("%.0f VP", tx.amount);
                    } else {
                        logAmountString = String.format("%.2f", tx.amount);
                    }
                    System.out.println("[MoneyTracker] Logged " + tx.type + ": " + logAmountString + " | Src/Dest: " + sourceDest); saveNeeded = true;
                }
            } else if (!typeIndicatorForExtract.equals("AHBuyFail")) { // Log skip ONLY if not intentionally 0-priced
                // Reached when a type needed a parsed amount but none was found; nothing is added
                // and nothing is saved.
                System.err.println("[MoneyTracker] Transaction detected (" + typeIndicatorForExtract + ") but amount parsing failed. Skipping log for: " + rawMessageString);
            }
        }

        // SellAll Batch Timeout Check / End-of-Batch Check
        if (!transactionFound && !sellAllFoundThisMessage && MoneyTrackerClient.currentSellAllBatchAmount > 0) {
            // Covers messages that passed the pre-filter but matched no branch while a batch is
            // open. The batch closes once its timeout has elapsed. The final save that follows is
            // skipped while an AH price is pending, leaving it to the balance reply.
            long timeSinceLastSell = now - MoneyTrackerClient.lastSellAllTime;
            if (timeSinceLastSell >= config.sellAllBatchTimeMs) { MoneyTrackerClient.finalizeSellAllBatch(serverData, config.maxLogSize); }
        }
        // Final Save Check (Only save if NOT waiting for AH calculation)
        if (saveNeeded && !MoneyTrackerClient.awaitingAHBuyPriceCalculation) { AutoConfig.getConfigHolder(MoneyTrackerConfig.class).save(); }
    } // End processChatMessage

    /**
     * Derives a readable counterpart from the raw text by locating marker substrings per type.
     * indexOf returns -1 when a marker is missing, so each start index is checked against its
     * marker length: for PayReceive, -1+6=5 fails the i >= 6 test. "You got $50 from PlayerA.
     * Balance: $100" gives "Player: PlayerA". A PShopSale such as "[Shop] You sold 16x Iron to
     * PlayerA for $32" gives "PShop Sale: Qty: 16 Iron to PlayerA". A SellHand such as "Shop > You
     * sold 64 x Wheat for $32" gives "Sell Hand: 64x Wheat". Any exception is logged and "Unknown"
     * is returned.
     */
    @Unique
    private String extractSourceDestSimple(String rawMessage, String typeIndicator) { try { if (typeIndicator.equals("PayReceive")) { int i = rawMessage.indexOf(" from ") + 6; int e = rawMessage.indexOf(". Balance:"); if (e == -1) e = rawMessage.length(); if (i < e && i >= 6) return "Player: " + rawMessage.substring(i, e).trim(); else return "Unknown"; } if (typeIndicator.equals("PaySend")) { int i = rawMessage.indexOf(" to ") + 4; if (i >= 4) return "Player: " + rawMessage.substring(i).trim().replace(".", ""); else return "Unknown"; } if (typeIndicator.equals("PShopSale")) { int iS = rawMessage.indexOf(" sold ") + 6; int tI = rawMessage.indexOf(" to "); int fI = rawMessage.indexOf(" for $"); if (iS < tI && tI < fI) { String iP = rawMessage.substring(iS, tI).trim(); String p = rawMessage.substring(tI + 4, fI).trim(); Matcher qm = QUANTITY_PATTERN.matcher(iP); String qp = ""; if(qm.find()){ qp = "Qty: " + qm.group(1) + " "; iP = iP.substring(qm.end()).trim(); } return "PShop Sale: " + qp + iP + " to " + p; } else return "Player Shop Sale"; } if (typeIndicator.equals("PShopBuy")) { int iS = rawMessage.indexOf(" bought ") + 8; int fI = rawMessage.indexOf(" from "); int foI = rawMessage.indexOf(" for $"); if (iS < fI && fI < foI) { String iP = rawMessage.substring(iS, fI).trim(); String p = rawMessage.substring(fI + 6, foI).trim(); Matcher qm = QUANTITY_PATTERN.matcher(iP); String qp = ""; if(qm.find()){ qp = "Qty: " + qm.group(1) + " "; iP = iP.substring(qm.end()).trim(); } return "PShop Buy: " + qp + iP + " from " + p; } else return "Player Shop Purchase"; } if (typeIndicator.equals("ServerShopBuy")) { int i = rawMessage.indexOf(" bought ") + 8; int e = rawMessage.indexOf(" for $"); if (i < e && i >= 8) return "Server Shop: " + rawMessage.substring(i, e).trim(); else return "Server Shop Purchase"; } if (typeIndicator.equals("SellHand")) { if (rawMessage.contains(" x ")) { int i = rawMessage.indexOf(" x ") + 3; int e = rawMessage.indexOf(" for $"); if (i < e && i >= 3) { String prefix = rawMessage.substring(rawMessage.indexOf(" sold ") + 6, rawMessage.indexOf(" x ")); Matcher qm = Pattern.compile("^(\\d+)").matcher(prefix); String qty = qm.find() ? qm.group(1) + "x " : ""; return "Sell Hand: " + qty + rawMessage.substring(i, e).trim(); } } return "Sell Hand"; } if(typeIndicator.equals("AHBuyFail")){ return "AH Item: " + rawMessage.substring(rawMessage.indexOf(" purchased ") + 11).replace(".","").trim(); } } catch(Exception e) { System.err.println("[MoneyTracker] Error extracting source/dest: " + e.getMessage()); } return "Unknown"; }

    // Mixin Injectors
    @Inject(method = "onGameMessage(Lnet/minecraft/network/packet/s2c/play/GameMessageS2CPacket;)V", at = @At("HEAD"), cancellable = true) private void moneytracker_onGameMessage(class_7439 packet, CallbackInfo ci) { class_2561 messageText = packet.comp_763(); String rawMessageString = (messageText != null) ? messageText.getString() : null; processChatMessage(rawMessageString, "GAME_PACKET", ci); }
    /**
     * Uses the packet's comp_1103 text. When that is null, it builds a text with
     * class_2561.method_43470 from comp_1102's comp_1090 string, if that string is non-empty, so
     * processChatMessage still gets a string to match.
     */
    @Inject(method = "onChatMessage", at = @At("HEAD"), cancellable = true) private void moneytracker_onChatMessage(class_7438 packet, CallbackInfo ci) { class_2561 messageText = packet.comp_1103(); if (messageText == null && packet.comp_1102() != null) { String bodyContentString = packet.comp_1102().comp_1090(); if (bodyContentString != null && !bodyContentString.isEmpty()) { messageText = class_2561.method_43470(bodyContentString); } } String rawMessageString = (messageText != null) ? messageText.getString() : null; processChatMessage(rawMessageString, "CHAT_PACKET", ci); }

}

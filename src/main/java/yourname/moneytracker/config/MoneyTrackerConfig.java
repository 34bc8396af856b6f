package yourname.moneytracker.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

@Config(name = "moneytracker")
public class MoneyTrackerConfig implements ConfigData {

    /** Addresses of the servers whose money is logged, matched ignoring case. */
    public List<String> trackedServers = new ArrayList<>();
    /** Entries kept per server; the oldest are dropped beyond it. */
    public int maxLogSize = 1000;
    /** A message arriving this long after the last sell closes the sell batch. */
    public long sellAllBatchTimeMs = 2000;
    /** Each tracked server's data, by server id. */
    public Map<String, ServerData> serverData = new HashMap<>();

    public static MoneyTrackerConfig get() {
        return AutoConfig.getConfigHolder(MoneyTrackerConfig.class).getConfig();
    }

    public static class ServerData {
        /** -1.0 while not yet known. */
        public double lastKnownBalance = -1.0;
        /** Oldest first. */
        public List<Transaction> allTransactions = new ArrayList<>();
    }

    public static class Transaction {
        public long timestamp;
        public String type;
        public double amount;
        public String sourceDest;
        public String description;

        public Transaction(long timestamp, String type, double amount, String sourceDest, String description) {
            this.timestamp = timestamp;
            this.type = type;
            this.amount = amount;
            this.sourceDest = sourceDest;
            this.description = description;
        }
    }
}

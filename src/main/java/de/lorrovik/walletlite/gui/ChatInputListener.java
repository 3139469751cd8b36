/*
 * Handles chat replies to an amount prompt for a player's wallet, such as a deposit, withdrawal,
 * buy, sell or limit setting. Each chat message first takes the player's pending prompt out of the
 * plugin; messages with no prompt pass through untouched. The text is checked for cancel words,
 * parsed and checked to be positive within the event handler. Everything that reads or changes the
 * account is handed to ServerPlatform.runGlobal as one task, which branches on the prompt type.
 * Each trade branch checks the price, minimum, limits and balance, changes the account, then
 * records a transaction, saves and reports to the player.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;
import de.lorrovik.coinwallet.data.TransactionRecord;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Listener that turns a pending amount prompt plus the player's next chat line into one wallet
 * action.
 */
public final class ChatInputListener implements Listener {

	private final CoinWallet plugin;

	public ChatInputListener(CoinWallet plugin) {
		this.plugin = plugin;
	}

	/**
	 * HIGHEST priority runs this handler after lower-priority handlers, so the cancellation below
	 * is set late in the chain.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public final void onChat(AsyncPlayerChatEvent e) {
		Player p = e.getPlayer();
		// The prompt is removed before the text is looked at, so any single message, valid or not,
		// uses up the prompt; the error paths below ask again explicitly.
		CoinWallet.PendingAmountInput in = plugin.removePendingInput(p.getUniqueId());
		// With no prompt pending this is ordinary chat and the event is left alone.
		if (in == null) return;

		// Cancelling keeps the typed amount from being broadcast as a chat message.
		e.setCancelled(true);

		String msg = e.getMessage().trim();
		// The trimmed text is compared case-insensitively, so " CANCEL " also aborts; the wallet
		// menu is reopened instead of running any action.
		if (msg.equalsIgnoreCase("cancel") || msg.equalsIgnoreCase("abbrechen")) {
			p.sendMessage(plugin.getPrefix() + "§7Abgebrochen.");
			ServerPlatform.runGlobal(plugin, () -> new WalletMenu(plugin).openMenu(p));
			return;
		}

		double amount;
		try {
			amount = AmountParser.parseAmount(msg);
		} catch (NumberFormatException ex) {
			p.sendMessage(plugin.getPrefix() + "§cUngültiger Betrag. §7Bitte gib eine Zahl ein oder §ccancel§7.");
			// On unparsable text the same prompt type and symbol are requested again, giving the
			// player another try.
			ServerPlatform.runGlobal(plugin, () -> plugin.requestAmountInputForSymbol(p, in.type, in.symbol));
			return;
		}

		// Zero and negative values are rejected for every type, including the limit types, so a
		// limit of 0 cannot be entered through this path.
		if (amount <= 0) {
			p.sendMessage(plugin.getPrefix() + "§cDer Betrag muss größer als 0 sein.");
			ServerPlatform.runGlobal(plugin, () -> plugin.requestAmountInputForSymbol(p, in.type, in.symbol));
			return;
		}

		// All account reads and writes from here on run inside this one deferred task; each branch
		// below ends with return, so at most one action runs.
		ServerPlatform.runGlobal(plugin, () -> {
			WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
			// A frozen account blocks every action in this task, limit changes included; a null
			// account skips this check.
			if (acc != null && acc.frozen) {
				p.sendMessage(plugin.getPrefix() + "§cDeine Wallet ist eingefroren. Aktionen sind aktuell deaktiviert.");
				return;
			}

			if (in.type == CoinWallet.PendingAmountInputType.DEPOSIT) {
				// The transaction is recorded and confirmed only when the transfer returns true;
				// on false nothing is recorded here.
				if (VaultTransfers.depositFromVault(plugin, p, amount)) {
					plugin.addTransaction(p.getUniqueId(),
							TransactionRecord.deposit(System.currentTimeMillis(), amount));
					p.sendMessage(plugin.getPrefix() + "§a✦ " + plugin.getCryptoFetcher().formatPrice(amount) + " eingezahlt!");
				}
				return;
			}
			if (in.type == CoinWallet.PendingAmountInputType.WITHDRAW) {
				if (VaultTransfers.withdrawToVault(plugin, p, amount)) {
					plugin.addTransaction(p.getUniqueId(),
							TransactionRecord.withdraw(System.currentTimeMillis(), amount));
					p.sendMessage(plugin.getPrefix() + "§a✦ " + plugin.getCryptoFetcher().formatPrice(amount) + " ausgezahlt!");
				}
				return;
			}
			// Here the amount is the USD to invest, and the fee is charged on top of it. Example:
			// with amount 100, price 50 and a fee of 1, totalCost is 101 and the player receives 2
			// units.
			if (in.type == CoinWallet.PendingAmountInputType.BUY_CRYPTO_USD) {
				String sym = in.symbol;
				// A prompt without a symbol ends the task silently.
				if (sym == null) return;
				double price = plugin.getCryptoFetcher().getPrice(sym);
				// A non-positive price counts as unavailable; this also keeps the later division
				// amount / price from dividing by zero.
				if (price <= 0) {
					p.sendMessage(plugin.getPrefix() + "§cKurs nicht verfügbar. Bitte später erneut versuchen.");
					return;
				}
				double fee = plugin.getFeeCalculator().calculateFee(amount);
				double totalCost = amount + fee;
				// The configured minimum, 1.0 by default, is compared with the total including the
				// fee.
				double minTotalUsd = plugin.getConfig().getDouble("trading.min_total_usd", 1.0);
				if (totalCost < minTotalUsd) {
					p.sendMessage(plugin.getPrefix() + "§cMindestbetrag: §e" + plugin.getCryptoFetcher().formatPrice(minTotalUsd));
					return;
				}

				// Limit-Check
				String limitError = VaultTransfers.checkSpendingLimits(plugin, p, amount);
				if (limitError != null) {
					p.sendMessage(plugin.getPrefix() + limitError);
					return;
				}

				// The balance has to cover the fee as well, not only the invested amount.
				if (acc.walletBalance < totalCost) {
					p.sendMessage(plugin.getPrefix() + "§cNicht genug Guthaben in der Wallet!");
					return;
				}

				double cryptoAmount = amount / price;
				// The whole totalCost, fee included, is added to the cost basis, so later profit
				// and loss figures account for the buying fee.
				acc.withdrawFromWallet(totalCost);
				acc.addCrypto(sym, cryptoAmount);
				acc.addCryptoCost(sym, totalCost);

				plugin.addTransaction(p.getUniqueId(),
						new TransactionRecord(TransactionRecord.Type.BUY_CRYPTO,
								System.currentTimeMillis(), sym.toUpperCase(), cryptoAmount, price, fee, totalCost));
				plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
				// Spending is recorded only after the purchase has been applied and saved, so
				// rejected attempts do not count toward the limits.
				VaultTransfers.recordSpending(plugin, p, amount);

				p.sendMessage(plugin.getPrefix() + "§a✓ Gekauft: §e" + String.format("%.8f", cryptoAmount) + " " + sym.toUpperCase());
				p.sendMessage(plugin.getPrefix() + "§7Kosten: §c" + plugin.getCryptoFetcher().formatPrice(totalCost) + " §8(§7inkl. Gebühr§8)");
				return;
			}
			// Same flow as the USD crypto purchase, but for stock shares, which are shown to four
			// decimals instead of eight.
			if (in.type == CoinWallet.PendingAmountInputType.BUY_STOCK_USD) {
				String sym = in.symbol;
				if (sym == null) return;
				double price = plugin.getStockFetcher().getPrice(sym);
				if (price <= 0) {
					p.sendMessage(plugin.getPrefix() + "§cKurs nicht verfügbar. Bitte später erneut versuchen.");
					return;
				}
				double fee = plugin.getFeeCalculator().calculateFee(amount);
				double totalCost = amount + fee;
				double minTotalUsd = plugin.getConfig().getDouble("trading.min_total_usd", 1.0);
				if (totalCost < minTotalUsd) {
					p.sendMessage(plugin.getPrefix() + "§cMindestbetrag: §e" + plugin.getStockFetcher().formatPrice(minTotalUsd));
					return;
				}

				// Limit-Check
				String limitError = VaultTransfers.checkSpendingLimits(plugin, p, amount);
				if (limitError != null) {
					p.sendMessage(plugin.getPrefix() + limitError);
					return;
				}

				if (acc.walletBalance < totalCost) {
					p.sendMessage(plugin.getPrefix() + "§cNicht genug Guthaben in der Wallet!");
					return;
				}

				// Example: amount 100 at a price of 25 buys 4.0000 shares; the fee is added to the
				// 100 and debited together with it.
				double shares = amount / price;
				acc.withdrawFromWallet(totalCost);
				acc.addStock(sym, shares);
				acc.addStockCost(sym, totalCost);

				plugin.addTransaction(p.getUniqueId(),
						new TransactionRecord(TransactionRecord.Type.BUY_STOCK,
								System.currentTimeMillis(), sym.toUpperCase(), shares, price, fee, totalCost));
				plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
				VaultTransfers.recordSpending(plugin, p, amount);

				p.sendMessage(plugin.getPrefix() + "§a✓ Gekauft: §e" + String.format("%.4f", shares) + " " + sym.toUpperCase());
				p.sendMessage(plugin.getPrefix() + "§7Kosten: §c" + plugin.getStockFetcher().formatPrice(totalCost)
						+ " §8(§7inkl. Gebühr: §c" + plugin.getStockFetcher().formatPrice(fee) + "§8)");
				return;
			}
			// Here the amount is a number of units, and the price is derived from it. Example: 0.5
			// units at 40000 gives cost 20000, and finalCost is 20000 plus the fee on 20000.
			if (in.type == CoinWallet.PendingAmountInputType.BUY_CRYPTO_UNITS) {
				String sym = in.symbol;
				if (sym == null) return;
				double price = plugin.getCryptoFetcher().getPrice(sym);
				if (price <= 0) {
					p.sendMessage(plugin.getPrefix() + "§cKurs nicht verfügbar.");
					return;
				}

				double cost = amount * price;
				double fee = plugin.getFeeCalculator().calculateFee(cost);
				double finalCost = cost + fee;

				double minTotalUsd = plugin.getConfig().getDouble("trading.min_total_usd", 1.0);
				if (finalCost < minTotalUsd) {
					p.sendMessage(plugin.getPrefix() + "§cMindestbetrag: §e" + plugin.getCryptoFetcher().formatPrice(minTotalUsd));
					return;
				}

				// The limit is checked against the cost before the fee, while the minimum and
				// balance checks use finalCost.
				String limitError = VaultTransfers.checkSpendingLimits(plugin, p, cost);
				if (limitError != null) {
					p.sendMessage(plugin.getPrefix() + limitError);
					return;
				}

				if (acc.walletBalance < finalCost) {
					p.sendMessage(plugin.getPrefix() + "§cNicht genug Guthaben! §7Benötigt: §c"
							+ plugin.getCryptoFetcher().formatPrice(finalCost));
					return;
				}

				// The exact typed unit count is credited, so no division happens in this branch.
				acc.withdrawFromWallet(finalCost);
				acc.addCrypto(sym, amount);
				acc.addCryptoCost(sym, finalCost);

				plugin.addTransaction(p.getUniqueId(),
						new TransactionRecord(TransactionRecord.Type.BUY_CRYPTO,
								System.currentTimeMillis(), sym.toUpperCase(), amount, price, fee, finalCost));
				plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
				VaultTransfers.recordSpending(plugin, p, cost);

				p.sendMessage(plugin.getPrefix() + "§a✓ Gekauft: §e" + String.format("%.8f", amount) + " " + sym.toUpperCase());
				p.sendMessage(plugin.getPrefix() + "§7Kosten: §c" + plugin.getCryptoFetcher().formatPrice(finalCost)
						+ " §8(§7inkl. Gebühr: §c" + plugin.getCryptoFetcher().formatPrice(fee) + "§8)");
				return;
			}
			// Same flow as buying crypto by units, applied to stock shares through the stock
			// fetcher.
			if (in.type == CoinWallet.PendingAmountInputType.BUY_STOCK_UNITS) {
				String sym = in.symbol;
				if (sym == null) return;
				double price = plugin.getStockFetcher().getPrice(sym);
				if (price <= 0) {
					p.sendMessage(plugin.getPrefix() + "§cKurs nicht verfügbar.");
					return;
				}

				double cost = amount * price;
				double fee = plugin.getFeeCalculator().calculateFee(cost);
				double finalCost = cost + fee;

				double minTotalUsd = plugin.getConfig().getDouble("trading.min_total_usd", 1.0);
				if (finalCost < minTotalUsd) {
					p.sendMessage(plugin.getPrefix() + "§cMindestbetrag: §e" + plugin.getStockFetcher().formatPrice(minTotalUsd));
					return;
				}

				String limitError = VaultTransfers.checkSpendingLimits(plugin, p, cost);
				if (limitError != null) {
					p.sendMessage(plugin.getPrefix() + limitError);
					return;
				}

				if (acc.walletBalance < finalCost) {
					p.sendMessage(plugin.getPrefix() + "§cNicht genug Guthaben! §7Benötigt: §c"
							+ plugin.getStockFetcher().formatPrice(finalCost));
					return;
				}

				acc.withdrawFromWallet(finalCost);
				acc.addStock(sym, amount);
				acc.addStockCost(sym, finalCost);

				plugin.addTransaction(p.getUniqueId(),
						new TransactionRecord(TransactionRecord.Type.BUY_STOCK,
								System.currentTimeMillis(), sym.toUpperCase(), amount, price, fee, finalCost));
				plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
				VaultTransfers.recordSpending(plugin, p, cost);

				p.sendMessage(plugin.getPrefix() + "§a✓ Gekauft: §e" + String.format("%.4f", amount) + " " + sym.toUpperCase() + " §7Anteile");
				p.sendMessage(plugin.getPrefix() + "§7Kosten: §c" + plugin.getStockFetcher().formatPrice(finalCost)
						+ " §8(§7inkl. Gebühr: §c" + plugin.getStockFetcher().formatPrice(fee) + "§8)");
				return;
			}
			// Here the amount is the gross USD to receive; it is converted to units, and the fee
			// is taken out of the proceeds. Sales never call recordSpending, so only purchases
			// count toward the limits.
			if (in.type == CoinWallet.PendingAmountInputType.SELL_CRYPTO_USD) {
				String sym = in.symbol;
				if (sym == null) return;
				double price = plugin.getCryptoFetcher().getPrice(sym);
				if (price <= 0) {
					p.sendMessage(plugin.getPrefix() + "§cKurs nicht verfügbar.");
					return;
				}

				double cryptoBalance = acc.getCryptoBalance(sym);
				double cryptoAmount = amount / price;

				// The holdings check runs before the minimum check, so a player short of units
				// sees the shortage message even for tiny amounts.
				if (cryptoBalance < cryptoAmount) {
					p.sendMessage(plugin.getPrefix() + "§cNicht genug " + sym.toUpperCase() + "!");
					return;
				}

				double minTotalUsd = plugin.getConfig().getDouble("trading.min_total_usd", 1.0);
				// The minimum is compared with the gross amount typed, before the fee is
				// subtracted.
				if (amount < minTotalUsd) {
					p.sendMessage(plugin.getPrefix() + "§cMindestbetrag: §e" + plugin.getCryptoFetcher().formatPrice(minTotalUsd));
					return;
				}

				// Multiplying back gives the gross amount again, apart from floating-point
				// rounding.
				double totalRevenue = cryptoAmount * price;
				double fee = plugin.getFeeCalculator().calculateFee(totalRevenue);
				double finalRevenue = totalRevenue - fee;

				// Kostenbasis für Gewinn/Verlust
				double costReduced = acc.reduceCryptoCost(sym, cryptoAmount);

				acc.removeCrypto(sym, cryptoAmount);
				// The wallet is credited with the proceeds after the fee; the transaction stores
				// these net proceeds.
				acc.addToWallet(finalRevenue);

				plugin.addTransaction(p.getUniqueId(),
						new TransactionRecord(TransactionRecord.Type.SELL_CRYPTO,
								System.currentTimeMillis(), sym.toUpperCase(), cryptoAmount, price, fee, finalRevenue));
				plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());

				// Profit or loss is the net proceeds minus the cost basis removed for the sold
				// units. Example: net 98 against a basis of 80 shows +18 in green; a negative
				// value is shown red, as its absolute value with no sign.
				double profitLoss = finalRevenue - costReduced;
				String profitLossStr = profitLoss >= 0 ? "§a+" : "§c";
				String profitLossFormatted = profitLossStr + plugin.getCryptoFetcher().formatPrice(Math.abs(profitLoss));

				p.sendMessage(plugin.getPrefix() + "§a✓ Verkauft: §e" + String.format("%.8f", cryptoAmount) + " " + sym.toUpperCase());
				p.sendMessage(plugin.getPrefix() + "§7Erhalten: §a" + plugin.getCryptoFetcher().formatPrice(finalRevenue)
						+ " §8(§7Gebühr: §c" + plugin.getCryptoFetcher().formatPrice(fee) + "§8) §8(P/L: " + profitLossFormatted + "§8)");
				return;
			}
			// Same flow as the USD crypto sale, applied to stock shares; the shares to sell are
			// amount / price.
			if (in.type == CoinWallet.PendingAmountInputType.SELL_STOCK_USD) {
				String sym = in.symbol;
				if (sym == null) return;
				double price = plugin.getStockFetcher().getPrice(sym);
				if (price <= 0) {
					p.sendMessage(plugin.getPrefix() + "§cKurs nicht verfügbar.");
					return;
				}

				double stockBalance = acc.getStockShares(sym);
				double stockAmount = amount / price;

				if (stockBalance < stockAmount) {
					p.sendMessage(plugin.getPrefix() + "§cNicht genug Anteile von " + sym.toUpperCase() + "!");
					return;
				}

				double minTotalUsd = plugin.getConfig().getDouble("trading.min_total_usd", 1.0);
				if (amount < minTotalUsd) {
					p.sendMessage(plugin.getPrefix() + "§cMindestbetrag: §e" + plugin.getStockFetcher().formatPrice(minTotalUsd));
					return;
				}

				double totalRevenue = stockAmount * price;
				double fee = plugin.getFeeCalculator().calculateFee(totalRevenue);
				double finalRevenue = totalRevenue - fee;

				// Kostenbasis für Gewinn/Verlust
				double costReduced = acc.reduceStockCost(sym, stockAmount);

				acc.removeStock(sym, stockAmount);
				acc.addToWallet(finalRevenue);

				plugin.addTransaction(p.getUniqueId(),
						new TransactionRecord(TransactionRecord.Type.SELL_STOCK,
								System.currentTimeMillis(), sym.toUpperCase(), stockAmount, price, fee, finalRevenue));
				plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());

				double profitLoss = finalRevenue - costReduced;
				String profitLossStr = profitLoss >= 0 ? "§a+" : "§c";
				String profitLossFormatted = profitLossStr + plugin.getStockFetcher().formatPrice(Math.abs(profitLoss));

				p.sendMessage(plugin.getPrefix() + "§a✓ Verkauft: §e" + String.format("%.4f", stockAmount) + " " + sym.toUpperCase());
				p.sendMessage(plugin.getPrefix() + "§7Erhalten: §a" + plugin.getStockFetcher().formatPrice(finalRevenue)
						+ " §8(§7Gebühr: §c" + plugin.getStockFetcher().formatPrice(fee) + "§8) §8(P/L: " + profitLossFormatted + "§8)");
				return;
			}
			// Here the amount is a number of units to sell; an amount equal to the whole balance
			// passes the check and sells everything.
			if (in.type == CoinWallet.PendingAmountInputType.SELL_CRYPTO_UNITS) {
				String sym = in.symbol;
				if (sym == null) return;
				double price = plugin.getCryptoFetcher().getPrice(sym);
				if (price <= 0) {
					p.sendMessage(plugin.getPrefix() + "§cKurs nicht verfügbar.");
					return;
				}

				double cryptoBalance = acc.getCryptoBalance(sym);

				if (amount > cryptoBalance) {
					p.sendMessage(plugin.getPrefix() + "§cDu hast nur §e" + String.format("%.8f", cryptoBalance) + " " + sym.toUpperCase() + "§c!");
					return;
				}

				double minTotalUsd = plugin.getConfig().getDouble("trading.min_total_usd", 1.0);
				double totalRevenue = amount * price;
				// The minimum is checked on the gross proceeds, before the fee is deducted.
				if (totalRevenue < minTotalUsd) {
					p.sendMessage(plugin.getPrefix() + "§cMindest-Handelswert: §e" + plugin.getCryptoFetcher().formatPrice(minTotalUsd));
					return;
				}

				double fee = plugin.getFeeCalculator().calculateFee(totalRevenue);
				double finalRevenue = totalRevenue - fee;

				// The cost basis is reduced for the units sold before the units themselves are
				// removed; its result feeds the profit and loss shown below.
				double costReduced = acc.reduceCryptoCost(sym, amount);

				acc.removeCrypto(sym, amount);
				acc.addToWallet(finalRevenue);

				plugin.addTransaction(p.getUniqueId(),
						new TransactionRecord(TransactionRecord.Type.SELL_CRYPTO,
								System.currentTimeMillis(), sym.toUpperCase(), amount, price, fee, finalRevenue));
				plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());

				double profitLoss = finalRevenue - costReduced;
				String profitLossStr = profitLoss >= 0 ? "§a+" : "§c";
				String profitLossFormatted = profitLossStr + plugin.getCryptoFetcher().formatPrice(Math.abs(profitLoss));

				p.sendMessage(plugin.getPrefix() + "§a✓ Verkauft: §e" + String.format("%.8f", amount) + " " + sym.toUpperCase());
				p.sendMessage(plugin.getPrefix() + "§7Erhalten: §a" + plugin.getCryptoFetcher().formatPrice(finalRevenue)
						+ " §8(§7Gebühr: §c" + plugin.getCryptoFetcher().formatPrice(fee) + "§8) §8(P/L: " + profitLossFormatted + "§8)");
				return;
			}
			// Same flow as selling crypto by units, applied to stock shares, shown to four
			// decimals.
			if (in.type == CoinWallet.PendingAmountInputType.SELL_STOCK_UNITS) {
				String sym = in.symbol;
				if (sym == null) return;
				double price = plugin.getStockFetcher().getPrice(sym);
				if (price <= 0) {
					p.sendMessage(plugin.getPrefix() + "§cKurs nicht verfügbar.");
					return;
				}

				double stockBalance = acc.getStockShares(sym);

				if (amount > stockBalance) {
					p.sendMessage(plugin.getPrefix() + "§cDu hast nur §e" + String.format("%.4f", stockBalance) + " " + sym.toUpperCase() + " §cAnteile!");
					return;
				}

				double totalRevenue = amount * price;
				double minTotalUsd = plugin.getConfig().getDouble("trading.min_total_usd", 1.0);
				if (totalRevenue < minTotalUsd) {
					p.sendMessage(plugin.getPrefix() + "§cMindest-Handelswert: §e" + plugin.getStockFetcher().formatPrice(minTotalUsd));
					return;
				}

				double fee = plugin.getFeeCalculator().calculateFee(totalRevenue);
				double finalRevenue = totalRevenue - fee;

				double costReduced = acc.reduceStockCost(sym, amount);

				acc.removeStock(sym, amount);
				acc.addToWallet(finalRevenue);

				plugin.addTransaction(p.getUniqueId(),
						new TransactionRecord(TransactionRecord.Type.SELL_STOCK,
								System.currentTimeMillis(), sym.toUpperCase(), amount, price, fee, finalRevenue));
				plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());

				double profitLoss = finalRevenue - costReduced;
				String profitLossStr = profitLoss >= 0 ? "§a+" : "§c";
				String profitLossFormatted = profitLossStr + plugin.getStockFetcher().formatPrice(Math.abs(profitLoss));

				p.sendMessage(plugin.getPrefix() + "§a✓ Verkauft: §e" + String.format("%.4f", amount) + " " + sym.toUpperCase() + " §7Anteile");
				p.sendMessage(plugin.getPrefix() + "§7Erhalten: §a" + plugin.getStockFetcher().formatPrice(finalRevenue)
						+ " §8(§7Gebühr: §c" + plugin.getStockFetcher().formatPrice(fee) + "§8) §8(P/L: " + profitLossFormatted + "§8)");
				return;
			}

			// Limit-Eingaben
			if (in.type == CoinWallet.PendingAmountInputType.SET_DAILY_LIMIT) {
				// The limit is stored exactly as typed, without a spending check, and the limit
				// menu is reopened so the player sees the new value.
				acc.dailyLimit = amount;
				plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
				p.sendMessage(plugin.getPrefix() + "§aTageslimit gesetzt: §e" 
						+ plugin.getCryptoFetcher().formatPrice(amount));
				new LimitMenu(plugin).openLimitMenu(p);
				return;
			}

			if (in.type == CoinWallet.PendingAmountInputType.SET_WEEKLY_LIMIT) {
				// Same as the daily limit; both limits are formatted through the crypto fetcher.
				acc.weeklyLimit = amount;
				plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
				p.sendMessage(plugin.getPrefix() + "§aWochenlimit gesetzt: §e" 
						+ plugin.getCryptoFetcher().formatPrice(amount));
				new LimitMenu(plugin).openLimitMenu(p);
				return;
			}
		});
	}
}

/*
 * Handles the "ii" subcommands by dispatching on the first argument. "fastpass add <player>"
 * passes a name to FastPass.prePass for senders with the fastpass permission. "test <player>" lets
 * operators see each score from CheckCaller.breakdown for a name, their sum and a verdict band.
 * Every path returns true and answers bad input with its own usage message.
 */
package GalroLor.Commands;

import GalroLor.AdvancedChecks.CheckCaller;
import GalroLor.NetworkUtils.FastPass;

import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class FastPassCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("§cUsage: /ii fastpass add <player>  |  /ii test <player>");
            return true;
        }

        // Only the subcommand is lower-cased; later arguments, including the player name, are
        // passed on as typed.
        switch (args[0].toLowerCase()) {
            case "fastpass" -> handleFastPass(sender, args);
            case "test"     -> handleTest(sender, args);
            default -> sender.sendMessage(
                    "§cUnknown subcommand. Usage: /ii fastpass add <player>  |  /ii test <player>");
        }
        return true;
    }

    private void handleFastPass(CommandSender sender, String[] args) {
        if (!sender.hasPermission("iudex.fastpass")) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return;
        }
        // Requires exactly three arguments with "add" in the middle, so a missing name or extra
        // words fall through to the usage line.
        if (args.length == 3 && args[1].equalsIgnoreCase("add")) {
            FastPass.prePass(args[2]);
            sender.sendMessage("§a" + args[2] + " has been added to FastPass.");
        } else {
            sender.sendMessage("§cUsage: /ii fastpass add <player>");
        }
    }

    private void handleTest(CommandSender sender, String[] args) {
        if (!sender.isOp()) {
            sender.sendMessage("§cOnly operators can use this command.");
            return;
        }
        if (args.length != 2) {
            sender.sendMessage("§cUsage: /ii test <player>");
            return;
        }

        String name = args[1];
        Map<String, Integer> scores = CheckCaller.breakdown(name);
        // An empty breakdown sums to 0, which the bands below report as legitimate.
        int total = scores.values().stream().mapToInt(Integer::intValue).sum();

        sender.sendMessage("§7§m        §r §b§l[DDoSDefender] §fName Test §7§m        §r");
        sender.sendMessage("§7Testing: §e\"" + name + "\"");
        sender.sendMessage("");

        for (Map.Entry<String, Integer> entry : scores.entrySet()) {
            int s = entry.getValue();
            // Each check is coloured green at 0, yellow from 1 to 19 and red from 20 up.
            String color = s == 0 ? "§a" : s < 20 ? "§e" : "§c";
            sender.sendMessage("§7  " + entry.getKey() + ": " + color + s);
        }

        sender.sendMessage("");
        // The colour bands (under 50, under 100) differ from the verdict bands below. For example,
        // a total of 40 shows green but reads "MODERATELY SUSPICIOUS", and a total of 100 or more
        // is red and "BOT".
        String totalColor = total < 50 ? "§a" : total < 100 ? "§e" : "§c";
        String verdict =
                total < 30  ? "§aLEGITIMATE" :
                total < 50  ? "§eMODERATELY SUSPICIOUS" :
                total < 100 ? "§6SUSPICIOUS §7(Mojang verify would trigger)" :
                              "§cBOT §7(would be blocked)";
        // The total is printed over 100, but nothing caps it, so a sum such as 130 shows as
        // 130/100.
        sender.sendMessage("§7  Total Bot-Risk Score: " + totalColor + total + "§7/100 — " + verdict);
        sender.sendMessage("§8§o  Swarm checks (1, 2, 10, 17) omitted — require live login context.");
        sender.sendMessage("§7§m                                           §r");
    }
}

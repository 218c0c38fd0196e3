/*
 * Runs the plug-in end to end: a Server built over a temporary folder loads target/classes, a
 * local MojangServer answers account lookups, and Client objects connect from chosen loopback
 * addresses and read back what the server sends. The server, the MojangServer and the plug-in's
 * static state, such as FastPass's verified map and AccountGuard's records, are shared by every
 * test. So each test connects from its own 127.0.X or 127.X subnet and uses its own account names,
 * to stay out of the others' per-subnet limits and records. Log lines are awaited by polling,
 * because they can appear after the call that caused them returns.
 */
package GalroLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import GalroLor.NetworkUtils.AccountGuard;
import GalroLor.NetworkUtils.FastPass;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;
import standin.MojangServer;

/** The filter's jobs, through the plug-in as the stand-in server loads it, driven by clients and console lines. */
class JobsTest {

    /**
     * Fixed UUIDs sent in the login start for the matching names; the login and FastPass tests
     * expect success with them.
     */
    static final UUID NOTCH = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
    static final UUID JEB = UUID.fromString("853c80ef-3c37-49fd-aa49-938b674adae6");

    /**
     * One folder for the whole class, so the plugins/GalroLor files written at start are still
     * there when the FastPass test restarts the server over it.
     */
    @TempDir
    static Path dir;
    static MojangServer mojang;
    static Server server;

    /**
     * mojang.api.url is set before the server starts, so every account lookup from the first login
     * on goes to the local MojangServer rather than Mojang's own address.
     */
    @BeforeAll
    static void start() throws Exception {
        mojang = MojangServer.start();
        System.setProperty("mojang.api.url", mojang.url());
        startServer();
    }

    /**
     * Port 0 is passed and the tests read the bound port back with getPort(); the FastPass test
     * calls this again to restart over the same folder.
     */
    static void startServer() throws Exception {
        server = new Server(dir.toFile(), 0);
        server.load(new File("target/classes"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
        mojang.stop();
    }

    /**
     * Sends a handshake naming handshakePort and intention; below, 1 leads on to status and 2 to
     * login, and a port other than server.getPort() is what HPV refuses.
     */
    static Client connect(String from, int handshakePort, int intention) throws Exception {
        return new Client(from, "127.0.0.1", server.getPort()).handshake(Client.PROTOCOL, "127.0.0.1", handshakePort, intention);
    }

    /**
     * Always names the real port and intention 2, so the handshake passes HPV and the name and
     * UUID reach the login checks.
     */
    static Client login(String from, String name, UUID uuid) throws Exception {
        return connect(from, server.getPort(), 2).login(name, uuid);
    }

    /**
     * Returns only the lines the command added, by noting the log size before running it; the list
     * returned is a view over server.log.
     */
    static List<String> console(String line) {
        int before = server.log.size();
        server.command(line);
        return server.log.subList(before, server.log.size());
    }

    /**
     * Scans the whole log every 50 ms for up to 100 rounds, about 5 s in all, before giving up.
     */
    static boolean logged(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (server.log.stream().anyMatch(l -> l.contains(text))) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Start must have written both files, logged HPV's expected host with the port the test reads
     * back, and registered the command under both names, each answering an empty call with the
     * usage line.
     */
    @Test
    void startRegistersCommandAndFiles() {
        File folder = new File(dir.toFile(), "plugins/GalroLor");
        assertTrue(new File(folder, "config.yml").isFile());
        assertTrue(new File(folder, "FastPass.txt").isFile());
        assertTrue(server.log.contains("INFO: [GalroLor] HPV expects handshakes for 127.0.0.1:" + server.getPort()));
        assertTrue(console("ii").get(0).startsWith("Usage: /ii fastpass add"));
        assertTrue(console("galrolor").get(0).startsWith("Usage: /ii fastpass add"));
    }

    @Test
    void badOrUnreadableHandshakeIsClosed() throws Exception {
        // Port 1234 is not the server's, so HPV refuses; the second client sends packet 0x00
        // holding only a protocol varint, with no host, port or intention to read, and gets the
        // same message.
        Client wrongPort = connect("127.0.2.1", 1234, 2);
        assertNotNull(wrongPort.await("Suspicious activity detected"));
        assertNotNull(wrongPort.await("closed"));
        Client unreadable = new Client("127.0.2.2", "127.0.0.1", server.getPort()).send(new PacketWrapper(0x00).writeVarInt(769));
        assertNotNull(unreadable.await("Suspicious activity detected"));
    }

    @Test
    void statusFloodFromOneSubnetIsClosedButLoopbackIsNot() throws Exception {
        for (int i = 1; i <= 3; i++) assertNotNull(connect("127.0.3." + i, server.getPort(), 1).status().await("pong"));
        Client fourth = connect("127.0.3.4", server.getPort(), 1).status();
        assertNotNull(fourth.await("closed"));
        assertFalse(fourth.received.stream().anyMatch(l -> l.startsWith("pong")));
        for (int i = 0; i < 5; i++) assertNotNull(connect("127.0.0.1", server.getPort(), 1).status().await("pong"));
    }

    @Test
    void loginHandshakeLimits() throws Exception {
        // the pauses keep the connections' handshakes in order
        connect("127.0.4.1", server.getPort(), 2);
        Thread.sleep(100);
        assertNotNull(connect("127.0.4.2", server.getPort(), 2).await("Too many requests. Try again in 1s."));
        // each blocked attempt pushes the subnet's cooldown another second back
        assertNotNull(connect("127.0.4.3", server.getPort(), 2).await("Too many requests. Try again in 2s."));
        // Each of these sixty handshakes is the first from its own subnet, so the one-second
        // refusal that at least one of them must get can only come from a count over the whole
        // server; the loop waits up to about 5 s for it.
        List<Client> burst = new ArrayList<>();
        for (int i = 0; i < 60; i++) burst.add(connect("127.40." + i + ".1", server.getPort(), 2));
        boolean capped = false;
        for (int i = 0; i < 100 && !capped; i++) {
            Thread.sleep(50);
            capped = burst.stream().anyMatch(c -> c.received.contains("disconnect DDoSDefender ⚠ Too many requests. Try again in 1s. ⚠"));
        }
        assertTrue(capped);
        Thread.sleep(1100); // lets the server-wide count reset for the other tests
    }

    @Test
    void loginStartIsCheckedQueuedAndCompleted() throws Exception {
        // A valid name and UUID get login success and a join; a name with a space and '!' fails
        // LSV's character rule; a login start holding only a varint, with none of the name it
        // announces, is closed without success.
        assertNotNull(login("127.0.5.1", "Notch", NOTCH).await("login success " + NOTCH + " Notch"));
        assertTrue(logged("Notch joined the game"));
        // a second login start sent while the first is being checked is dropped with it
        Client bad = login("127.0.25.1", "bad name!", UUID.randomUUID()).login("bad name!", UUID.randomUUID());
        assertNotNull(bad.await("Suspicious activity detected"));
        assertNotNull(bad.await("closed"));
        assertFalse(bad.received.stream().anyMatch(l -> l.startsWith("login success")));
        Client malformed = connect("127.0.35.1", server.getPort(), 2).send(new PacketWrapper(0x00).writeVarInt(40));
        assertNotNull(malformed.await("closed"));
        assertNull(malformed.await("login success"));
    }

    @Test
    void flaggedAccountIsBlocked() throws Exception {
        Logger logger = Logger.getLogger("test");
        // evaluate first makes the account known, since short sessions for an unknown name create
        // nothing; five 100 ms sessions then raise its score until the login is refused with the
        // block message, and, as in RulesTest, the evaluation that starts a block reports 0
        // seconds left.
        AccountGuard.evaluate("Flagged", "127.0.5.9", "127.0.5", logger);
        for (int i = 0; i < 5; i++) AccountGuard.recordShortSession("Flagged", 100, logger);
        assertNotNull(login("127.0.15.1", "Flagged", UUID.randomUUID()).await("Account flagged. Blocked for 0s."));
    }

    @Test
    void fastPassVerifiesStoresAndSurvivesRestart() throws Exception {
        // Adding a name stores PENDING_KEY until its first login binds that login's subnet,
        // 127.0.6. The saved file must hold the name and a token but not the subnet in plain text,
        // and clearing the map before the restart proves the subnet comes back from the file, not
        // from memory.
        console("ii fastpass add jeb_");
        assertEquals(FastPass.PENDING_KEY, FastPass.getVerified().get("jeb_"));
        assertNotNull(login("127.0.6.1", "jeb_", JEB).await("login success"));
        assertEquals("127.0.6", FastPass.getVerified().get("jeb_"));
        server.stop();
        String saved = Files.readString(dir.resolve("plugins/GalroLor/FastPass.txt"));
        assertTrue(saved.startsWith("jeb_ ") && !saved.contains("127.0.6"));
        FastPass.getVerified().clear();
        startServer();
        assertEquals("127.0.6", FastPass.getVerified().get("jeb_"));
        // from its own subnet a FastPass player skips the checks, the UUID check among them
        assertNotNull(login("127.0.6.2", "jeb_", UUID.randomUUID()).await("login success"));
    }

    @Test
    void likelyBotNameMustMatchMojang() throws Exception {
        // The names differ only in their last digit and come from fresh subnets; by the test's
        // name, what parts the two results is the Mojang lookup, which the local MojangServer
        // answers.
        assertNotNull(login("127.0.45.1", "Walker1", UUID.randomUUID()).await("login success"));
        assertNotNull(login("127.0.46.1", "Walker2", UUID.randomUUID()).await("Suspicious activity detected"));
    }

    @Test
    void nameTestForOperatorsOnly() throws Exception {
        // The console may run both subcommands; a player without operator rights is refused with a
        // different message for test than for fastpass.
        List<String> out = console("ii test xX_b0t_Xx");
        assertTrue(out.contains("Testing: \"xX_b0t_Xx\""));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  Total Bot-Risk Score: ")));
        assertTrue(console("ii test").contains("Usage: /ii test <player>"));
        Client player = login("127.0.7.1", "Wanderer", UUID.randomUUID());
        assertNotNull(player.await("login success"));
        player.command("/ii test xX_b0t_Xx");
        assertNotNull(player.await("chat Only operators can use this command."));
        player.command("/ii fastpass add Someone");
        assertNotNull(player.await("chat You do not have permission to use this command."));
    }

    @Test
    void shortSessionRaisesAccountScore() throws Exception {
        Client player = login("127.0.8.1", "Dinnerbone", UUID.randomUUID());
        assertNotNull(player.await("login success"));
        assertTrue(logged("Dinnerbone joined the game"));
        player.close();
        assertTrue(logged("Dinnerbone left the game"));
        // 5 for the first subnet, 20 for the short session, 5 for a new subnet now
        AccountGuard.EvaluationResult result = AccountGuard.evaluate("Dinnerbone", "127.0.18.1", "127.0.18", Logger.getLogger("test"));
        // The 30 counted above lands in the CAUTION tier.
        assertEquals(AccountGuard.Tier.CAUTION, result.tier());
    }

    @Test
    void refusalsRaiseATrafficAlert() throws Exception {
        // Alerts are at most one per 10 s, and an earlier test's alert may still hold that back.
        long end = System.currentTimeMillis() + 12_000;
        // Each round dials handshake port 1, which HPV refuses, until the alert line shows or 12 s
        // pass, longer than the gap between alerts.
        do connect("127.0.9.1", 1, 2).await("closed");
        while (!logged("Traffic Nullified (") && System.currentTimeMillis() < end);
        assertTrue(logged("Traffic Nullified ("));
    }
}

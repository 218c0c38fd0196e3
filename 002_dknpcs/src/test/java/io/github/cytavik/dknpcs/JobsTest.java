/*
 * Drives the plug-in's commands from the console and from one operator player, Tester, on a single
 * server that is started once for the whole class at version 1.21.4. Because the server and the
 * player are shared, each test removes the NPCs it creates; a leftover NPC would change the counts
 * that list and removeall print in other tests. The restart test stops and restarts that same
 * server on the same directory and rejoins, replacing the shared player. Most checks read the
 * console lines a command produced, the server log, or the lines the client received, waiting
 * where spawning happens later.
 */
package io.github.cytavik.dknpcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Client;

/**
 * The NPC jobs on the default server version (the npc-lib backend), driven by console lines and a player.
 */
class JobsTest {
    /**
     * Static so the server directory, and the npcs.yml inside it, lasts across the whole class,
     * letting the restart test reread the saved file.
     */
    @TempDir
    static Path dir;
    static PluginServer ps;
    static Client player;

    @BeforeAll
    static void start() throws Exception {
        ps = new PluginServer(dir, "1.21.4-R0.1-SNAPSHOT");
        player = ps.join("Tester", true);
    }

    @AfterAll
    static void stop() {
        ps.server.stop();
    }

    @Test
    void labelsMessagesAndRestartFromNpcsYml() throws Exception {
        assertTrue(ps.logged("DK NPCs Plugin carregado."));
        for (String label : List.of("npc", "dknpc", "dknpcs")) {
            assertTrue(ps.console(label).contains("/" + label + " reload - recarrega as mensagens"));
        }
        ps.create("Keeper", "Notch");
        assertTrue(ps.logged("NPC Keeper criado com a skin Notch."));
        ps.create("Mr.Bob", "Notch");
        ps.console("npc action Keeper add MESSAGE: ola");
        // Stopping the server is what writes npcs.yml here; the saved text must hold both the name
        // and the quoted action line.
        ps.server.stop();
        Path yml = dir.resolve("plugins/DKNPCs/npcs.yml");
        String saved = Files.readString(yml);
        assertTrue(saved.contains("name: Keeper") && saved.contains("- 'MESSAGE: ola'"));
        // an NPC whose world is not loaded is dropped
        Files.writeString(yml, saved + "  lost:\n    name: Lost\n    world: nether\n");
        // start builds a new server on the same directory; the player is joined again because the
        // old connection ended with the stopped server.
        ps.start();
        player = ps.join("Tester", true);
        assertNotNull(player.await("player \"Keeper\""));
        ps.console("npc action Keeper list");
        assertTrue(ps.logged("[0] MESSAGE: ola"));
        assertTrue(ps.console("npc list").contains("- Mr.Bob (skin: Notch)"));
        ps.console("npc remove keeper");
        ps.console("npc remove mr.bob");
        // Removing the NPCs saves the file again, and the entry dropped at load is not written
        // back.
        assertFalse(Files.readString(yml).contains("Lost"));
    }

    @Test
    void helpAndPermission() throws Exception {
        // A bare label, help and an unknown subcommand all print the same help lines; a player
        // without op is refused in chat.
        List<String> help = ps.console("dknpc");
        assertEquals("DK NPCs - comandos", help.get(0));
        assertTrue(help.contains("/dknpc create <nome> <skin> - cria um NPC onde voce esta"));
        assertEquals(help, ps.console("dknpc help"));
        assertEquals(help, ps.console("dknpc what"));
        Client guest = ps.join("Guest", false);
        guest.command("/npc list");
        assertNotNull(guest.await("chat Voce nao tem permissao para usar este comando."));
        guest.close();
    }

    @Test
    void createAtThePlayerOncePerName() throws Exception {
        // The NPC spawns at the player's position, 5 64 -3, and the name check ignores case, so
        // bob clashes with Bob.
        player.move(5, 64, -3);
        player.command("/npc create Bob Notch");
        assertNotNull(player.await("chat NPC Bob criado com a skin Notch."));
        assertNotNull(player.await("player \"Bob\" at 5.0 64.0 -3.0"));
        player.command("/npc create bob jeb_");
        assertNotNull(player.await("chat Ja existe um NPC com esse nome."));
        ps.console("npc create Ghost Ninguem123");
        assertTrue(ps.logged("Nao foi possivel buscar a skin: jogador Ninguem123 nao existe"));
        ps.console("npc remove Ghost");
        ps.console("npc remove Bob");
    }

    @Test
    void removeRemoveAllAndList() throws Exception {
        ps.create("One", "Notch");
        ps.create("Two", "Notch");
        assertTrue(ps.console("npc list").contains("- One (skin: Notch)"));
        // entityId waits for the spawn packet that names One and takes its id, so the remove
        // packet for that id can be awaited.
        int one = PluginServer.entityId(player, "player", "One");
        assertEquals(List.of("NPC removido."), ps.console("npc remove ONE"));
        assertNotNull(player.await("remove " + one));
        assertEquals(List.of("NPC nao encontrado."), ps.console("npc remove One"));
        // Only Two is left after One was removed, so removeall reports one.
        assertEquals(List.of("1 NPC(s) removido(s)."), ps.console("npc removeall"));
        assertEquals(List.of("Nenhum NPC criado."), ps.console("npc list"));
    }

    @Test
    void skinRespawnsTheNpc() throws Exception {
        ps.create("Skinned", "Notch");
        int before = PluginServer.entityId(player, "player", "Skinned");
        // A new skin respawns the NPC: the old entity id is removed and the new spawn carries a
        // different id.
        ps.console("npc skin Skinned jeb_");
        assertTrue(ps.logged("NPC Skinned criado com a skin jeb_."));
        assertNotNull(player.await("remove " + before));
        assertTrue(PluginServer.entityId(player, "player", "Skinned") != before);
        ps.console("npc remove Skinned");
        // a reskin while the first skin is still being fetched leaves no NPC behind
        ps.console("npc create Twice Notch");
        ps.console("npc skin Twice jeb_");
        assertTrue(ps.logged("NPC Twice criado com a skin jeb_."));
        ps.console("npc remove Twice");
        for (String line : player.received) {
            if (line.contains("player \"Twice\"")) {
                // As in entityId, the second space-separated word of the line is taken as the
                // entity id.
                assertNotNull(player.await("remove " + line.split(" ")[1]));
            }
        }
    }

    @Test
    void moveToAndTeleport() throws Exception {
        ps.create("Walker", "Notch");
        // moveto needs a player as sender, teleport rejects a coordinate that is not a number, and
        // an extra fourth number after x y z is accepted.
        assertEquals(List.of("Este comando so pode ser usado por jogadores."), ps.console("npc moveto Walker"));
        assertEquals(List.of("Coordenadas invalidas."), ps.console("npc teleport Walker 1 two 3"));
        ps.console("npc teleport Walker 7 70 8 90");
        assertNotNull(player.await("player \"Walker\" at 7.0 70.0 8.0"));
        player.move(-2, 64, 2);
        player.command("/npc moveto walker");
        assertNotNull(player.await("chat NPC movido ate voce."));
        assertNotNull(player.await("player \"Walker\" at -2.0 64.0 2.0"));
        ps.console("npc remove Walker");
    }

    @Test
    void actionsAndHologramLines() throws Exception {
        ps.create("Talker", "Notch");
        // The double space in the added text is collapsed, so the action is listed as MESSAGE: a
        // b.
        assertEquals(List.of("Acao adicionada."), ps.console("npc action Talker add MESSAGE: a  b"));
        ps.console("npc action Talker add /npc list");
        assertEquals(List.of("Acoes:", "[0] MESSAGE: a b", "[1] /npc list"), ps.console("npc action Talker list"));
        assertEquals(List.of("Acao removida."), ps.console("npc action Talker remove 0"));
        assertEquals(List.of("Informe o indice."), ps.console("npc action Talker remove"));
        assertEquals(List.of("Indice invalido."), ps.console("npc action Talker remove x"));
        // After index 0 was removed one action is left, so index 5 is out of range and gets no
        // reply at all.
        assertEquals(List.of(), ps.console("npc action Talker remove 5"));
        ps.console("npc action Talker clear");
        assertEquals(List.of("Lista vazia."), ps.console("npc action Talker list"));
        // The colour code is dropped from the shown name; the two stands are placed 0.28 apart, at
        // 66.53 and 66.25, with the first added line higher.
        ps.console("npc lines Talker add &eLinha um");
        ps.console("npc lines Talker add Linha dois");
        // the first line stands on top
        int first = Integer.parseInt(player.await("armor_stand \"Linha um\" at 0.5 66.53").split(" ")[1]);
        assertNotNull(player.await("armor_stand \"Linha dois\" at 0.5 66.25"));
        assertEquals(List.of("Linha removida."), ps.console("npc lines Talker remove 0"));
        assertNotNull(player.await("remove " + first));
        ps.console("npc remove Talker");
    }

    @Test
    void clickAndHitRunTheActionsInOrder() throws Exception {
        ps.create("Clicker", "Notch");
        ps.console("npc action Clicker add MESSAGE: &aOi %player%");
        ps.console("npc action Clicker add PLAYER: npc list");
        ps.console("npc action Clicker add CONSOLE: npc action Clicker list");
        ps.console("npc action Clicker add /dknpc reload");
        ps.console("npc action Clicker add npc teleport %player% 0 0 0");
        int id = PluginServer.entityId(player, "player", "Clicker");
        player.interact(id, 0);
        assertNotNull(player.await("chat Oi Tester"));
        assertNotNull(player.await("chat - Clicker (skin: Notch)"));
        assertTrue(ps.logged("[2] CONSOLE: npc action Clicker list"));
        assertTrue(ps.logged("Mensagens recarregadas"));
        assertTrue(ps.logged("NPC nao encontrado."));
        player.interact(id, 1);
        assertEquals(2, PluginServer.awaitCount(player, "chat Oi Tester", 2));
        ps.console("npc remove Clicker");
    }

    @Test
    void skinLayersAfterShown() throws Exception {
        ps.create("Layered", "Notch");
        int id = PluginServer.entityId(player, "player", "Layered");
        // The skin-layers metadata for the NPC's entity id arrives after the player has been shown
        // it.
        assertNotNull(player.await("metadata " + id + " skin_layers=true"));
        ps.console("npc remove Layered");
    }

    @Test
    void reloadAndTabCompletion() throws Exception {
        // Reload names the loaded language; tab completion offers subcommands by prefix, NPC names
        // ignoring case under the dknpcs label, online players for the skin argument, and the
        // three action prefixes.
        assertEquals(List.of("Mensagens recarregadas (Portugues (Brasil))."), ps.console("npc reload"));
        ps.create("Tabby", "Notch");
        assertEquals(List.of("[remove, removeall, reload]"), ps.console("tab npc re"));
        assertEquals(List.of("[Tabby]"), ps.console("tab dknpcs skin ta"));
        assertEquals(List.of("[Tester]"), ps.console("tab npc create Other "));
        assertEquals(List.of("[MESSAGE:, PLAYER:, CONSOLE:]"), ps.console("tab npc action Tabby add "));
        ps.console("npc remove Tabby");
    }
}

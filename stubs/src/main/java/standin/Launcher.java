// Stand-in launcher: starts the stand-in server with the plug-in jars named (or those in plugins/),
// and the Mojang stand-in unless mojang.api.url is set; the console reads standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Server;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("mojang.api.url") == null) {
            String url = MojangServer.start().url();
            System.setProperty("mojang.api.url", url);
            System.setProperty("mojang.session.url", url);
            System.out.println("Mojang stand-in at " + url);
        }
        Server server = new Server(new File("."), Integer.getInteger("server.port", 25565));
        List<File> jars = new ArrayList<>();
        for (String arg : args) jars.add(new File(arg));
        File[] found = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars.isEmpty() && found != null) jars.addAll(List.of(found));
        for (File jar : jars) server.load(jar);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equalsIgnoreCase("stop")) server.command(line);
        server.stop();
        System.exit(0);
    }
}

// Stand-in for a Bukkit server (see README): loads each jar in plugins/, then reads from standard input
// lines that players and the console type, until "stop" or the end of input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginManager;

/**
 * Bukkit's Server is an interface; this class instead owns the players, the logger and the
 * line-reading loop itself.
 */
public class Server {
	private final Logger logger = Logger.getAnonymousLogger();
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final CommandSender console = new CommandSender("CONSOLE", Collections.<String>emptyList());

	public Server() {
		Bukkit.server = this;
		new File("plugins").mkdir();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				System.out.println("[" + record.getLevel() + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		for (File jar : new File("plugins").listFiles())
			if (jar.getName().endsWith(".jar"))
				server.getPluginManager().loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
		server.run(new BufferedReader(new InputStreamReader(System.in)));
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public void run(BufferedReader input) throws Exception {
		String line;
		while ((line = input.readLine()) != null && !line.equals("stop"))
			handle(line);
		pluginManager.disablePlugins();
	}

	private void handle(String line) throws ReflectiveOperationException {
		String[] words = line.split(" ");
		String[] said = line.split(": ", 2);
		Player player = players.get(said[0]);
		if (words[0].equals("join") && words.length > 1) {
			players.put(words[1], new Player(words[1], Arrays.asList(words).subList(2, words.length)));
			logger.info(words[1] + " joined the game");
		} else if (line.startsWith("/")) {
			pluginManager.dispatchCommand(console, line);
		} else if (player != null && said.length == 2 && said[1].startsWith("/")) {
			logger.info(said[0] + " issued server command: " + said[1]);
			pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, said[1]));
			pluginManager.dispatchCommand(player, said[1]);
		} else if (player != null && said.length == 2) {
			// The chat event is called on the reading thread, whereas Bukkit fires player chat
			// asynchronously.
			AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(new LinkedHashSet<Player>(players.values()));
			pluginManager.callEvent(event);
			for (Player recipient : event.getRecipients())
				recipient.sendMessage("<" + said[0] + "> " + said[1]);
			logger.info("<" + said[0] + "> " + said[1]);
		} else
			System.out.println("Type one of: join NAME [PERMISSION...], NAME: /label args, NAME: text, /label args, stop");
	}
}

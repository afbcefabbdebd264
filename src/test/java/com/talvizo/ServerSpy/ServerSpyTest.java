/*
 * Runs the ServerSpy plug-in end to end on the stub server: run() types scripted lines into a
 * fresh server and returns everything it printed, and received() picks out what one player got.
 * Settings pass between two run() calls of one test only through plugins/ServerSpy/spy.db, which
 * deleteDatabase removes before every test so no test sees another's settings.
 */
package com.talvizo.ServerSpy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the plug-in as the stand-in server loads it: plugin.yml, onEnable, typed lines, onDisable.
 */
public class ServerSpyTest {
	@Before
	public void deleteDatabase() {
		new File("plugins/ServerSpy/spy.db").delete();
	}

	/**
	 * Starts the server with the plug-in, types the lines, stops it and returns what it printed.
	 */
	private static List<String> run(String... lines) throws Exception {
		// Players, console replies and the log handler all print to System.out, so swapping it
		// captures the whole run; the finally restores it even when the run fails.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Server server = new Server();
			// The test's own loader finds plugin.yml on the class path; the Server just built has
			// set Bukkit.server, which JavaPlugin's constructor needs.
			server.getPluginManager().loadPlugin(ServerSpy.class.getClassLoader());
			// End of input stops the loop, and run then calls onDisable, so each run is a full
			// start and stop.
			server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
		} finally {
			System.setOut(console);
		}
		return Arrays.asList(printed.toString("UTF-8").split("\n"));
	}

	/**
	 * For alice the prefix is 5 + 3 = 8 characters, so "[alice] §eX" yields "§eX".
	 */
	private static List<String> received(List<String> printed, String name) {
		List<String> messages = new ArrayList<String>();
		for (String line : printed)
			if (line.startsWith("[" + name + "] "))
				messages.add(line.substring(name.length() + 3));
		return messages;
	}

	@Test
	public void commandSpy() throws Exception {
		// No argument toggles the mode, maybe gets the usage line, bob lacks ServerSpy.command,
		// and the last line comes from the console.
		List<String> printed = run("join alice ServerSpy.command", "join bob", "alice: /commandspy on", "bob: /spawn",
				"alice: /commandspy off", "bob: /warp", "alice: /commandspy", "alice: /commandspy maybe", "bob: /home",
				"alice: /commandspy", "bob: /commandspy", "/commandspy");
		assertEquals(Arrays.asList("§eCommandSpy enabled.", "§ebob: /spawn", "§eCommandSpy disabled.", "§eCommandSpy enabled.",
				"§eUse with no arguments to toggle CommandSpy, or type 'yes' or 'no' at the end to set on/off.", "§ebob: /home",
				"§eCommandSpy disabled."), received(printed, "alice"));
		assertTrue(received(printed, "bob").contains("§eSorry, you do not have the permissions required to use CommandSpy."));
		assertTrue(printed.contains("§eSorry, but you must be ingame to use CommandSpy."));
	}

	@Test
	public void consoleSpy() throws Exception {
		// With ConsoleSpy on, alice gets log records in place of the command-spy and plain chat
		// lines; her /consolespy off is logged before it runs, so she still sees it.
		List<String> printed = run("join alice ServerSpy.command ServerSpy.console", "join bob", "alice: /commandspy on",
				"alice: /consolespy", "bob: /spawn", "bob: hello", "alice: /consolespy off", "bob: bye");
		assertEquals(Arrays.asList("§eCommandSpy enabled.", "§eConsoleSpy enabled.", "§e[INFO] bob issued server command: /spawn",
				"§e[INFO] <bob> hello", "§e[INFO] alice issued server command: /consolespy off", "§eConsoleSpy disabled.",
				"<bob> bye"), received(printed, "alice"));
	}

	@Test
	public void spyColour() throws Exception {
		// Replies take the spy colour: red is c, 9 works as an index, and purple sends her nothing
		// and keeps 9.
		List<String> printed = run("join alice ServerSpy.command ServerSpy.colour", "join bob", "alice: /commandspy on",
				"alice: /spycolour red", "bob: /spawn", "alice: /spycolour 9", "alice: /spycolour purple", "bob: /home",
				"alice: /spycolour", "bob: /spycolour red");
		assertEquals(Arrays.asList("§eCommandSpy enabled.", "§cYour spy colour is now red", "§cbob: /spawn",
				"§9Your spy colour is now 9", "§9bob: /home", "§9To set your spy colour do /spycolour [colour]", "§9bob: /spycolour red"),
				received(printed, "alice"));
		assertTrue(received(printed, "bob").contains("§eSorry, you do not have the permissions required to change your spy colour."));
	}

	@Test
	public void settingsComeBackAfterRestart() throws Exception {
		String[] joins = {"join alice ServerSpy.command ServerSpy.colour", "join carol ServerSpy.console", "join bob"};
		// The second run types no spy commands, so alice's blue and carol's console mode can only
		// come from the database.
		run(joins[0], joins[1], "alice: /commandspy on", "alice: /spycolour blue", "carol: /consolespy on");
		List<String> printed = run(joins[0], joins[1], joins[2], "bob: /spawn");
		assertEquals(Arrays.asList("§9bob: /spawn"), received(printed, "alice"));
		assertTrue(received(printed, "carol").contains("§e[INFO] bob issued server command: /spawn"));
	}

	@Test
	public void colourNamesAndIndices() {
		// The server must exist first, because JavaPlugin's constructor parents its logger to
		// Bukkit.getServer()'s.
		new Server();
		ServerSpy plugin = new ServerSpy();
		assertEquals(Integer.valueOf(7), plugin.colourStringToInt("Grey"));
		assertEquals(Integer.valueOf(7), plugin.colourStringToInt("gray"));
		assertEquals(Integer.valueOf(15), plugin.colourStringToInt("15"));
		// Leading zeros are refused, and indices outside 0 to 15 fall back to yellow.
		assertNull(plugin.colourStringToInt("07"));
		assertEquals(ChatColor.YELLOW, plugin.colourIntToChat(16));
		assertEquals(ChatColor.YELLOW, plugin.colourIntToChat(-1));
	}

	@Test
	public void losingAPermissionResetsOnlyThatMode() throws Exception {
		// Rejoining without permissions switches off dave's CommandSpy, and rejoining with the
		// permission does not turn it back on, while alice and carol keep spying.
		List<String> printed = run("join alice ServerSpy.command", "join carol ServerSpy.console", "join dave ServerSpy.command",
				"join bob", "alice: /commandspy on", "carol: /consolespy on", "dave: /commandspy on", "join dave", "bob: hello",
				"bob: /spawn", "join dave ServerSpy.command", "bob: /home");
		assertEquals(Arrays.asList("§eCommandSpy enabled.", "§ecarol: /consolespy on", "§edave: /commandspy on", "<bob> hello",
				"§ebob: /spawn", "§ebob: /home"), received(printed, "alice"));
		assertTrue(received(printed, "carol").containsAll(Arrays.asList("§e[INFO] <bob> hello",
				"§e[INFO] bob issued server command: /spawn", "§e[INFO] bob issued server command: /home")));
		assertEquals(Arrays.asList("§eCommandSpy enabled.", "<bob> hello"), received(printed, "dave"));
	}

	@Test
	public void storedBlackComesBackAfterRestart() throws Exception {
		// Black is index 0; the second run sets no colour, so §0 there must come from storage, not
		// from the default §e.
		assertTrue(received(run("join alice ServerSpy.command ServerSpy.colour", "join bob", "alice: /commandspy on",
				"alice: /spycolour black", "bob: /spawn"), "alice").contains("§0bob: /spawn"));
		assertEquals(Arrays.asList("§0bob: /home"),
				received(run("join alice ServerSpy.command ServerSpy.colour", "join bob", "bob: /home"), "alice"));
	}

	@Test
	public void aLookupErrorInTheLogHandlerIsLoggedOnce() throws Exception {
		// SQLite needs the folder to exist before it can create spy.db; the one-column table then
		// makes the plug-in's lookups fail.
		new File("plugins/ServerSpy").mkdirs();
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:plugins/ServerSpy/spy.db")) {
			connection.createStatement().execute("CREATE TABLE serverspy (playername VARCHAR(20))");
		}
		List<String> printed = run("join carol ServerSpy.console");
		// Several records are logged during the run, but the SEVERE line must appear exactly once.
		assertEquals(1, Collections.frequency(printed, "[SEVERE] Error while adding records."));
	}

	@Test
	public void logLinesLoseEscapesAndColourCodes() throws Exception {
		// Both the ANSI escapes and the §c code must be stripped before carol's §e is put in
		// front.
		List<String> printed = run("join carol ServerSpy.console", "join bob", "carol: /consolespy on",
				"bob: \033[32mDone\033[0m in \u00a7c5ms");
		assertTrue(received(printed, "carol").contains("§e[INFO] <bob> Done in 5ms"));
	}
}

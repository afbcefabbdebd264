/*
 * Bukkit plugin that lets permitted players watch other players' commands (CommandSpy) or the
 * server log (ConsoleSpy) in chat, in a colour of their choosing. Each player's mode and colour
 * live in one row of an SQLite table: spysetting is 0 for off, 1 for CommandSpy and 2 for
 * ConsoleSpy, so the two modes exclude each other. Two in-memory maps cache those values, and each
 * read checks them against the player's permissions. onEnable must run first: it builds the maps,
 * opens the database through loadSQL, registers SpyListener and installs a log handler that relays
 * log records to ConsoleSpy players. Commands, the listener and the handler reach storage only
 * through the get/set methods, which are synchronized on the plugin.
 */
package com.talvizo.ServerSpy;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerSpy extends JavaPlugin {
	/**
	 * Null until loadSQL runs, and still null if opening the database throws.
	 */
	private SpySQLite pool;
	/**
	 * Colour index (0-15, as read by colourIntToChat) per player name; an entry is dropped once
	 * the colour permission is found missing.
	 */
	private Map<String, Integer> spycolours;
	/**
	 * Stored spysetting (0, 1 or 2) per player name; one map serves both modes, so a single entry
	 * answers both getCommandSpy and getConsoleSpy.
	 */
	private Map<String, Integer> spysettings;
	/**
	 * Kept so onDisable can detach the exact handler that was installed on the server logger.
	 */
	private Handler loghandler;

	/**
	 * Any value outside 0-15, such as a stored colour out of range, falls back to yellow, which is
	 * also what the default index 14 maps to.
	 */
	public ChatColor colourIntToChat(int i){

		switch (i) {
		case 0:
			return ChatColor.BLACK;
		case 1:
			return ChatColor.DARK_BLUE;
		case 2:
			return ChatColor.DARK_GREEN;
		case 3:
			return ChatColor.DARK_AQUA;
		case 4:
			return ChatColor.DARK_RED;
		case 5:
			return ChatColor.DARK_PURPLE;
		case 6:
			return ChatColor.GOLD;
		case 7:
			return ChatColor.GRAY;
		case 8:
			return ChatColor.DARK_GRAY;
		case 9:
			return ChatColor.BLUE;
		case 10:
			return ChatColor.GREEN;
		case 11:
			return ChatColor.AQUA;
		case 12:
			return ChatColor.RED;
		case 13:
			return ChatColor.LIGHT_PURPLE;
		case 14:
			return ChatColor.YELLOW;
		case 15:
			return ChatColor.WHITE;
		}
		return ChatColor.YELLOW;
	}
	
	/**
	 * Matches case-insensitively on either a colour name (some with aliases such as 'grey' or
	 * 'pink') or its index as digits, so 'Dark Grey' and '8' both give 8; anything else, including
	 * padded text like ' 8', returns null.
	 */
	public Integer colourStringToInt(String st){
		if (st.equalsIgnoreCase("black") || st.equalsIgnoreCase("0"))
			return 0;
		else if (st.equalsIgnoreCase("dark blue") || st.equalsIgnoreCase("1"))
			return 1;
		else if (st.equalsIgnoreCase("dark green") || st.equalsIgnoreCase("2"))
			return 2;
		else if (st.equalsIgnoreCase("dark aqua") || st.equalsIgnoreCase("3"))
			return 3;
		else if (st.equalsIgnoreCase("dark red") || st.equalsIgnoreCase("4"))
			return 4;
		else if (st.equalsIgnoreCase("dark purple") || st.equalsIgnoreCase("5"))
			return 5;
		else if (st.equalsIgnoreCase("gold") || st.equalsIgnoreCase("orange") || st.equalsIgnoreCase("6"))
			return 6;
		else if (st.equalsIgnoreCase("gray") || st.equalsIgnoreCase("grey") || st.equalsIgnoreCase("7"))
			return 7;
		else if (st.equalsIgnoreCase("dark gray") || st.equalsIgnoreCase("dark grey") || st.equalsIgnoreCase("8"))
			return 8;
		else if (st.equalsIgnoreCase("blue") || st.equalsIgnoreCase("9"))
			return 9;
		else if (st.equalsIgnoreCase("green") || st.equalsIgnoreCase("10"))
			return 10;
		else if (st.equalsIgnoreCase("aqua") || st.equalsIgnoreCase("11"))
			return 11;
		else if (st.equalsIgnoreCase("red") || st.equalsIgnoreCase("12"))
			return 12;
		else if (st.equalsIgnoreCase("light purple") || st.equalsIgnoreCase("pink") || st.equalsIgnoreCase("13"))
			return 13;
		else if (st.equalsIgnoreCase("yellow") || st.equalsIgnoreCase("14"))
			return 14;
		else if (st.equalsIgnoreCase("white") || st.equalsIgnoreCase("15"))
			return 15;
		else
			return null;
	}
	
	/**
	 * Both modes share one column, so enabling overwrites a ConsoleSpy value of 2, and disabling
	 * writes 0 whatever was stored; no permission check happens here because onCommand makes it
	 * first.
	 */
	public synchronized void setCommandSpy(Player player, Boolean ifTrue){
		try{
			if (ifTrue){
				PreparedStatement state = pool.prepareStatement("UPDATE serverspy SET spysetting=1 WHERE playername=?");
				state.setString(1, player.getName());
				// executeUpdate returns 0 when no row has this name, so a row is inserted with the
				// default colour 14; the UNIQUE playername column lets INSERT OR IGNORE skip a
				// name that already has a row.
				if (state.executeUpdate() == 0){
					PreparedStatement iState = pool.prepareStatement("INSERT OR IGNORE INTO serverspy (playername, spysetting, colour) VALUES (?, 1, 14)");
					iState.setString(1, player.getName());
					iState.execute();
				}
				spysettings.put(player.getName(), 1);
			}else{
				PreparedStatement state = pool.prepareStatement("UPDATE serverspy SET spysetting=0 WHERE playername=?");
				state.setString(1, player.getName());
				if (state.executeUpdate() == 0){
					PreparedStatement iState = pool.prepareStatement("INSERT OR IGNORE INTO serverspy (playername, spysetting, colour) VALUES (?, 0, 14)");
					iState.setString(1, player.getName());
					iState.execute();
				}
				spysettings.put(player.getName(), 0);
			}			
		} catch (SQLException ex) {
			this.getLogger().severe("Error while adding records.");
			this.getLogger().severe(ex.getMessage());
		}
	}

	/**
	 * A cached value is trusted only while the player still has the permission. Losing it drops
	 * the entry, so the next call resets a stored CommandSpy setting (1) to 0; a stored ConsoleSpy
	 * setting is left alone. A setting of 0, or no row, is not cached, so each check for that
	 * player queries the database.
	 */
	public synchronized boolean getCommandSpy(Player player){
		// On a cache hit, only a cached 1 means on; a cached 0 or 2 (ConsoleSpy) returns false
		// without touching the database.
		Integer spysetting = spysettings.get(player.getName());
		if (spysetting != null){
			if (!player.hasPermission("ServerSpy.command"))
				spysettings.remove(player.getName());
			else if (spysetting == 1)
				return true;
			return false;
		}
		ResultSet results = null;
		try{
			PreparedStatement state = pool.prepareStatement("SELECT spysetting FROM serverspy WHERE playername=?");
			state.setString(1, player.getName());
			// No row, or a stored 0 or 2, falls through to false without filling the cache.
			if (state.execute()){
				results = state.getResultSet();
				if (results.next()){
					if (results.getInt(1) == 1){
						if (!player.hasPermission("ServerSpy.command")){ //Check if they lost a rank which allowed CommandSpy
							// Writing 0 clears the stale flag, so later lookups stop finding 1 for
							// a player who no longer has the permission.
							state = pool.prepareStatement("UPDATE serverspy SET spysetting=0 WHERE playername=?");
							state.setString(1, player.getName());
							state.execute();
							return false;
						}
						spysettings.put(player.getName(), 1);
						return true;
					}
				}
			}
		} catch (SQLException ex) {
			this.getLogger().severe("Error while adding records.");
			this.getLogger().severe(ex.getMessage());
		}

		return false;
	}
	
	/**
	 * With the console permission this upserts like setCommandSpy and updates the cache; without
	 * it an existing row is reset to 0, no row is inserted and the cache is left unchanged.
	 */
	public synchronized void setConsoleSpy(Player player, Boolean ifTrue){
		try{
			if (player.hasPermission("ServerSpy.console")){
				if (ifTrue){
					PreparedStatement state = pool.prepareStatement("UPDATE serverspy SET spysetting=2 WHERE playername=?");
					state.setString(1, player.getName());
					if (state.executeUpdate() == 0){
						PreparedStatement iState = pool.prepareStatement("INSERT OR IGNORE INTO serverspy (playername, spysetting, colour) VALUES (?, 2, 14)");
						iState.setString(1, player.getName());
						iState.execute();
					}
					spysettings.put(player.getName(), 2);
				}else{
					PreparedStatement state = pool.prepareStatement("UPDATE serverspy SET spysetting=0 WHERE playername=?");
					state.setString(1, player.getName());
					if (state.executeUpdate() == 0){
						PreparedStatement iState = pool.prepareStatement("INSERT OR IGNORE INTO serverspy (playername, spysetting, colour) VALUES (?, 0, 14)");
						iState.setString(1, player.getName());
						iState.execute();
					}
					spysettings.put(player.getName(), 0);
				}
			}else{
				PreparedStatement state = pool.prepareStatement("UPDATE serverspy SET spysetting=0 WHERE playername=?");
				state.setString(1, player.getName());
				state.execute();
			}
		} catch (SQLException ex) {
			this.getLogger().severe("Error while adding records.");
			this.getLogger().severe(ex.getMessage());
		}
	}
	
	/**
	 * Mirrors getCommandSpy, using value 2 and the console permission; a cached or stored 1 reads
	 * as off here, and only a stored 2 is reset when the permission is gone.
	 */
	public synchronized boolean getConsoleSpy(Player player){
		Integer spysetting = spysettings.get(player.getName());
		if (spysetting != null){
			if (!player.hasPermission("ServerSpy.console"))
				spysettings.remove(player.getName());
			else if (spysetting == 2)
				return true;
			return false;
		}
		ResultSet results = null;
		try{
			PreparedStatement state = pool.prepareStatement("SELECT spysetting FROM serverspy WHERE playername=?");
			state.setString(1, player.getName());
			if (state.execute()){
				results = state.getResultSet();
				if (results.next()){
					if (results.getInt(1) == 2){
						if (!player.hasPermission("ServerSpy.console")){
							state = pool.prepareStatement("UPDATE serverspy SET spysetting=0 WHERE playername=?");
							state.setString(1, player.getName());
							state.execute();
							return false;
						}
						spysettings.put(player.getName(), 2);
						return true;
					}
				}
			}
		} catch (SQLException ex) {
			this.getLogger().severe("Error while adding records.");
			this.getLogger().severe(ex.getMessage());
		}

		return false;
	}
	
	/**
	 * A newly inserted row gets spysetting 0; without the permission the stored colour is reset to
	 * the default 14 and the cache entry is dropped. The value is not range-checked here;
	 * onCommand only passes 0-15 from colourStringToInt.
	 */
	public synchronized void setSpyColour(Player player, int colour){
		try{
			if (player.hasPermission("ServerSpy.colour")){
				PreparedStatement state = pool.prepareStatement("UPDATE serverspy SET colour=? WHERE playername=?");
				state.setInt(1, colour);
				state.setString(2, player.getName());
				if (state.executeUpdate() == 0){
					state = pool.prepareStatement("INSERT OR IGNORE INTO serverspy (playername, spysetting, colour) VALUES (?, 0, ?)");
					state.setString(1, player.getName());
					state.setInt(2, colour);					
					state.execute();
				}
				spycolours.put(player.getName(), colour);
			}else{
				PreparedStatement state = pool.prepareStatement("UPDATE serverspy SET colour=14 WHERE playername=?");
				state.setString(1, player.getName());
				state.execute();
				spycolours.remove(player.getName());
			}
		} catch (SQLException ex) {
			this.getLogger().severe("Error while adding records.");
			this.getLogger().severe(ex.getMessage());
		}
	}
	
	/**
	 * A missing row, a NULL colour and an SQL error yield the default 14.
	 */
	public synchronized int getSpyColour(Player player){
		Integer colour = spycolours.get(player.getName());
		if (colour != null){
			if (!player.hasPermission("ServerSpy.colour")){ //Check if they lost a rank which allowed spy colours
				spycolours.remove(player.getName());
				return 14;
			}else
				return colour;
		}
		// Players without the permission get 14 without a query, so a colour kept in the table has
		// no effect until the permission returns.
		if (player.hasPermission("ServerSpy.colour")){
			ResultSet results = null;
			try{
				PreparedStatement state = pool.prepareStatement("SELECT colour FROM serverspy WHERE playername=?");
				state.setString(1, player.getName());
				if (state.execute()){
					results = state.getResultSet();
					if (results.next()){
						int result = results.getInt(1);
						// getInt returns 0 for SQL NULL and 0 is black, so wasNull is what tells a
						// real black apart from an unset colour.
						if (!results.wasNull()){
							spycolours.put(player.getName(), result);
							return result;
						}
					}
				}
			} catch (SQLException ex) {
				this.getLogger().severe("Error while getting records.");
				this.getLogger().severe(ex.getMessage());
			} finally {
			    // Only the ResultSet is closed; the PreparedStatement stays open in the SpySQLite
			    // cache for reuse.
			    closeQuietly(results);
			}
		}
		return 14;
	}
	/**
	 * The folder path is relative to the working directory. Any failure disables the plugin, and
	 * if the connection itself could not be opened, pool is left null.
	 */
	private void loadSQL() {
		try {
			File folder = new File("plugins" + File.separator + "ServerSpy");
			if (!folder.exists()) {
				folder.mkdir();
			}
			pool = new SpySQLite(new File(folder.getAbsolutePath() + "/spy.db"));
			this.getLogger().info("Opened SQLite database spy.db");
			// The UNIQUE constraint on playername is what lets the setters' INSERT OR IGNORE
			// statements avoid duplicate rows.
			pool.execute("CREATE TABLE IF NOT EXISTS serverspy ( 'id' INTEGER PRIMARY KEY, 'playername' VARCHAR(20) UNIQUE, 'spysetting' TINYINT, 'colour' TINYINT)");
		} catch (SQLException ex) {
			this.getLogger().severe("Error loading SQL tables and database.");
			this.getLogger().severe(ex.getMessage());
			this.getPluginLoader().disablePlugin(this);
		} catch (ClassNotFoundException ex) {
			this.getLogger().severe("ClassNotFoundException while loading tables and database, you probably don't have the SQLite driver in your classpath.");
			this.getPluginLoader().disablePlugin(this);
		}
	}

    /**
     * Each call goes through getSpyColour, so a player whose colour is not cached costs one
     * database query per message.
     */
    public void sendMessageColoured(Player player, String message) {
		player.sendMessage(colourIntToChat(getSpyColour(player)) + message);
	}

	
	@Override
	public void onEnable() {
		// The maps must exist before the listener and log handler are registered, because both use
		// them from their first event.
		spycolours = new HashMap<String, Integer>();
		spysettings = new HashMap<String, Integer>();
		this.loadSQL();
		Bukkit.getServer().getPluginManager().registerEvents(new SpyListener(this), this);
		// The handler is attached to the server logger, not just this plugin's logger, so the
		// records it receives there reach ConsoleSpy players.
		Bukkit.getServer().getLogger().addHandler(loghandler = new Handler(){
			// Set while this thread is in publish, so that an error logged by a lookup isn't sent
			// through the lookup again.
			private final ThreadLocal<Boolean> publishing = new ThreadLocal<Boolean>();

			@Override
			public void close() throws SecurityException {
			}

			@Override
			public void flush() {
			}

			@Override
			public void publish(LogRecord record) {
				String message = record.getMessage();
				if (message == null || publishing.get() != null)
					return;
				// Builds '[LEVEL] message', strips Minecraft colour codes, then removes ANSI
				// escape sequences; for example, an INFO record '\033[0;32mSaved' becomes '[INFO]
				// Saved'.
				String newmessage = ChatColor.stripColor("[" + record.getLevel().getLocalizedName() + "] " + message).replaceAll("\033\\[[0-9;]*m", "");
				publishing.set(true);
				try{
					// A player with no cached setting costs a database query for each log record.
					for (Player player : Bukkit.getOnlinePlayers()){
						if (getConsoleSpy(player))
							sendMessageColoured(player, newmessage);
					}
				} finally {
					publishing.remove();
				}
			}
		});
		this.getLogger().info("ServerSpy by SampleAuthor enabled successfully. Thanks for downloading :)");
		
	}
	
	@Override
	public void onDisable() {
		// The handler is removed before the pool closes, so no log record can reach getConsoleSpy
		// after the connection is gone.
		Bukkit.getServer().getLogger().removeHandler(loghandler);
		if (loghandler != null)
			loghandler.close();
		// Closes every cached statement and then the connection.
		if (pool != null)
			pool.close();
	}
	
	/**
	 * Always returns true, so Bukkit never prints a usage message. The spy commands take
	 * on/true/yes or off/false/no as a single argument, and any other argument count toggles from
	 * the current state.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		Player player;
	    if (cmd.getName().equalsIgnoreCase("commandspy")) {
	    	if (sender instanceof Player){
	    		player = (Player) sender;
		    	if (player.hasPermission("ServerSpy.command")){
		    		if (args.length == 1){
		    			if (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("true") || args[0].equalsIgnoreCase("yes")){
		    				setCommandSpy(player, true);
		    				sendMessageColoured(player, "CommandSpy enabled.");
		    			}else if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("false") || args[0].equalsIgnoreCase("no")){
		    				setCommandSpy(player, false);
		    				sendMessageColoured(player, "CommandSpy disabled.");
		    			}else{
		    				sendMessageColoured(player, "Use with no arguments to toggle CommandSpy, or type 'yes' or 'no' at the end to set on/off.");
		    			}
		    		}else{
		    			// getCommandSpy is false for a stored 2, so toggling from ConsoleSpy turns
		    			// CommandSpy on, which also turns ConsoleSpy off.
		    			if (getCommandSpy(player)){
		    				setCommandSpy(player, false);
		    				sendMessageColoured(player, "CommandSpy disabled.");
		    			}else{
		    				setCommandSpy(player, true);
		    				sendMessageColoured(player, "CommandSpy enabled.");
		    			}
		    		}
		    	}else
		    		sendMessageColoured(player, "Sorry, you do not have the permissions required to use CommandSpy.");
	    	}else
	    		sender.sendMessage(ChatColor.YELLOW + "Sorry, but you must be ingame to use CommandSpy.");
	    }else if (cmd.getName().equalsIgnoreCase("consolespy")) {
	    	if (sender instanceof Player){
	    		player = (Player) sender;
		    	if (player.hasPermission("ServerSpy.console")){
		    		if (args.length == 1){
		    			if (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("true") || args[0].equalsIgnoreCase("yes")){
		    				setConsoleSpy(player, true);
		    				sendMessageColoured(player, "ConsoleSpy enabled.");
		    			}else if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("false") || args[0].equalsIgnoreCase("no")){
		    				setConsoleSpy(player, false);
		    				sendMessageColoured(player, "ConsoleSpy disabled.");
		    			}else{
		    				sendMessageColoured(player, "Use with no arguments to toggle ConsoleSpy, or type 'yes' or 'no' at the end to set on/off.");
		    			}
		    		}else{
		    			// Likewise, a stored 1 reads as off here, so toggling replaces CommandSpy
		    			// with ConsoleSpy.
		    			if (getConsoleSpy(player)){
		    				setConsoleSpy(player, false);
		    				sendMessageColoured(player, "ConsoleSpy disabled.");
		    			}else{
		    				setConsoleSpy(player, true);
		    				sendMessageColoured(player, "ConsoleSpy enabled.");
		    			}
		    		}
		    	}else
		    		sendMessageColoured(player, "Sorry, you do not have the permissions required to use ConsoleSpy.");
	    	}else
	    		sender.sendMessage(ChatColor.YELLOW + "Sorry, but you must be ingame to use ConsoleSpy.");
	    }else if (cmd.getName().equalsIgnoreCase("spycolour")) {
	    	if (sender instanceof Player){
	    		if (sender.hasPermission("ServerSpy.colour")){
		    		player = (Player) sender;
		    		if (args.length == 1){
		    			Integer colour;
		    			// An unrecognised colour name gets no reply.
		    			if ((colour = colourStringToInt(args[0])) != null){
		    				setSpyColour(player, colour);
		    				// The confirmation is shown in the new colour and echoes the argument
		    				// as typed, for example 'grey' or '7'.
		    				player.sendMessage(colourIntToChat(colour) + "Your spy colour is now " + args[0]);
		    			}
		    		}else
		    			sendMessageColoured(player, "To set your spy colour do /spycolour [colour]");
		    	}else
		    		sendMessageColoured((Player)sender, "Sorry, you do not have the permissions required to change your spy colour.");
	    	}else
	    		sender.sendMessage(ChatColor.YELLOW + "Sorry, but you must be ingame to change your spy colour.");
	    }
		return true;
	}
	/**
	 * Skips null and discards any exception from close; SpySQLite also uses this for its
	 * statements and connection.
	 */
	public static void closeQuietly(AutoCloseable resource) {
		  if (resource != null)
			  try {
				  resource.close();
			  }catch (Exception e){}
	}
}

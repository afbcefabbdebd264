/*
 * Wraps one SQLite JDBC connection for ServerSpy. prepareStatement returns one cached
 * PreparedStatement for each distinct SQL string, so every caller of the same query shares the
 * same object and its parameters; ServerSpy's synchronized methods keep those uses from
 * overlapping. close releases the cached statements and then the connection.
 */
package com.talvizo.ServerSpy;

import java.io.Closeable;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

public class SpySQLite implements Closeable {
	private Connection conn = null;
	private ConcurrentHashMap<String, Statement> cache = new ConcurrentHashMap<String, Statement>();
	/**
	 * Loading the driver class first means a missing SQLite driver shows up as
	 * ClassNotFoundException, which loadSQL catches.
	 */
	public SpySQLite(File db) throws ClassNotFoundException, SQLException {
	Class.forName("org.sqlite.JDBC");		
	conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// The cache is keyed on the exact SQL text, so a string that differs only in spacing gets
		// its own statement.
		if(cache.containsKey(sql)) {return (PreparedStatement) cache.get(sql);}
		PreparedStatement state = conn.prepareStatement(sql);
		if(state != null) {
			cache.put(sql, state);
		}
		return state;
	}

	/**
	 * Runs one-off SQL on a new, uncached Statement, which is closed only if execution throws and
	 * is otherwise returned open to the caller.
	 */
	public Statement execute(String sql) throws SQLException {
		Statement state = conn.createStatement();
		try {
			state.execute(sql);
		} catch (SQLException ex) {
			ServerSpy.closeQuietly(state);
			throw ex;
		}
		return state;
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * Statements are closed before the connection they belong to.
	 */
	public void close() {
		for(Statement state : cache.values())
			ServerSpy.closeQuietly(state);
	    ServerSpy.closeQuietly(conn);
	}
}

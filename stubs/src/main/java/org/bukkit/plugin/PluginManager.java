// Stand-in for a Bukkit server's plugin manager (see README): loads plug-ins from their plugin.yml,
// routes their commands to onCommand and events to their listeners.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<String, JavaPlugin> commands = new HashMap<String, JavaPlugin>();
	private final List<Map.Entry<Method, Listener>> handlers = new ArrayList<Map.Entry<Method, Listener>>();

	public void loadPlugin(ClassLoader loader) throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugins.add(plugin);
		for (Object command : ((Map<?, ?>) description.get("commands")).keySet())
			commands.put(command.toString().toLowerCase(), plugin);
		plugin.onEnable();
	}

	/**
	 * Unlike Bukkit, this neither calls onDisable nor unregisters the plug-in's listeners.
	 */
	public void disablePlugin(JavaPlugin plugin) {
		plugins.remove(plugin);
		commands.values().removeIf(plugin::equals);
	}

	public void disablePlugins() {
		for (JavaPlugin plugin : plugins)
			plugin.onDisable();
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class))
				handlers.add(Map.entry(method, listener));
		handlers.sort(Comparator.comparing(handler -> handler.getKey().getAnnotation(EventHandler.class).priority()));
	}

	/**
	 * A handler's exception propagates out, whereas Bukkit logs it and goes on to the other
	 * handlers.
	 */
	public void callEvent(Object event) throws ReflectiveOperationException {
		for (Map.Entry<Method, Listener> handler : handlers)
			if (handler.getKey().getParameterTypes()[0].isInstance(event))
				handler.getKey().invoke(handler.getValue(), event);
	}

	public void dispatchCommand(CommandSender sender, String line) {
		String[] words = line.substring(1).split(" ");
		JavaPlugin plugin = commands.get(words[0].toLowerCase());
		if (plugin == null)
			sender.sendMessage("Unknown command: /" + words[0]);
		else
			plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
	}
}

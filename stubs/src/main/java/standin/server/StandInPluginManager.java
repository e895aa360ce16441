// Stand-in of the Paper server (not the real one): loads, enables and disables plug-ins and dispatches events.
package standin.server;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

/**
 * Plug-ins by name in load order (depend/softdepend first), their plugin.yml permissions and
 * commands, and event dispatch: the handler lists of the fired event's class and of each
 * superclass that has its own list, merged by priority.
 */
public final class StandInPluginManager implements PluginManager {
    /** A plug-in found (built in, in a jar or on the class path) but not constructed yet. */
    public record Candidate(PluginDescriptionFile description, File file, ClassLoader loader) {
    }

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<HandlerList>> handlerLists = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    private Logger log() {
        return server.getLogger();
    }

    /** The plug-in of a jar: its plugin.yml, read with a class loader of its own. */
    public Candidate fromJar(File jar) throws IOException, InvalidDescriptionException {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            }
            try (InputStream in = file.getInputStream(entry)) {
                description = new PluginDescriptionFile(in);
            }
        }
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        return new Candidate(description, jar, loader);
    }

    /** Every {@code plugins/*.jar}, sorted by name; a jar that cannot be read is logged and skipped. */
    public List<Candidate> jarsIn(File folder) {
        List<Candidate> found = new ArrayList<>();
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return found;
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                found.add(fromJar(jar));
            } catch (IOException | InvalidDescriptionException ex) {
                log().log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + folder.getPath() + "'", ex);
            }
        }
        return found;
    }

    /**
     * Orders the candidates (dependencies first, else as given) and constructs their main classes.
     * A candidate whose hard dependency is missing is refused unless {@code lenient}.
     */
    public List<JavaPlugin> load(List<Candidate> candidates, boolean lenient) {
        List<Candidate> pending = new ArrayList<>(candidates);
        Set<String> names = new HashSet<>(plugins.keySet());
        pending.forEach(candidate -> names.add(key(candidate.description().getName())));
        List<Candidate> order = new ArrayList<>();
        Set<String> placed = new HashSet<>(plugins.keySet());
        Candidate next;
        do {
            next = null;
            for (Candidate candidate : pending) {
                List<String> missing = candidate.description().getDepend().stream()
                        .filter(name -> !names.contains(key(name))).toList();
                if (!missing.isEmpty() && !lenient) {
                    log().severe("Could not load '" + candidate.file() + "': Unknown/missing dependency plugins: " + missing);
                    names.remove(key(candidate.description().getName()));
                    next = candidate;
                    break;
                }
                List<String> before = new ArrayList<>(candidate.description().getDepend());
                before.addAll(candidate.description().getSoftDepend());
                if (before.stream().map(StandInPluginManager::key).noneMatch(name -> names.contains(name) && !placed.contains(name))) {
                    order.add(candidate);
                    placed.add(key(candidate.description().getName()));
                    next = candidate;
                    break;
                }
            }
        } while (pending.remove(next));
        List<JavaPlugin> loaded = new ArrayList<>();
        for (Candidate candidate : order) {
            PluginDescriptionFile description = candidate.description();
            try {
                JavaPlugin.prepare(server, description, new File(server.pluginsFolder(), description.getName()),
                        candidate.file(), candidate.loader());
                Class<?> main = Class.forName(description.getMain(), true, candidate.loader());
                JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                synchronized (plugins) {
                    plugins.put(key(description.getName()), plugin);
                }
                for (Permission permission : description.getPermissions()) {
                    permissions.putIfAbsent(key(permission.getName()), permission);
                }
                loaded.add(plugin);
            } catch (Throwable ex) {
                log().log(Level.SEVERE, "Could not load '" + candidate.file() + "' (" + description.getFullName() + ")",
                        ex instanceof InvocationTargetException target ? target.getCause() : ex);
            }
        }
        for (JavaPlugin plugin : loaded) {
            try {
                plugin.getLogger().info("Loading server plugin " + plugin.getDescription().getFullName());
                plugin.onLoad();
            } catch (Throwable ex) {
                log().log(Level.SEVERE, ex.getMessage() + " initializing " + plugin.getDescription().getFullName()
                        + " (Is it up to date?)", ex);
            }
        }
        return loaded;
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        for (String name : plugin.getDescription().getCommands().keySet()) {
            PluginCommand command = plugin.getCommand(name);
            List<String> labels = new ArrayList<>(List.of(name, plugin.getName() + ":" + name));
            labels.addAll(command.getAliases());
            labels.forEach(label -> commands.putIfAbsent(key(label), command));
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            // No PluginEnableEvent is fired in this stub, whereas Bukkit fires one when it enables
            // a plug-in, so a listener of that event never hears of it here.
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            log().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    /** Disables every plug-in, last loaded first. */
    public void disablePlugins() {
        List<JavaPlugin> all;
        synchronized (plugins) {
            all = new ArrayList<>(plugins.values());
        }
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        // Nor is a PluginDisableEvent fired on this path, unlike Bukkit, which fires one when it
        // disables a plug-in.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable ex) {
            log().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        synchronized (plugins) {
            return plugins.get(key(name));
        }
    }

    @Override
    public Plugin[] getPlugins() {
        synchronized (plugins) {
            return plugins.values().toArray(new Plugin[0]);
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** A permission declared in some plugin.yml, or null. */
    public Permission getPermission(String name) {
        return permissions.get(key(name));
    }

    /** The plug-in command registered under this label (name, alias or {@code plugin:name}), or null. */
    public PluginCommand getCommand(String label) {
        return commands.get(key(label));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // A listener is registered here even when its plug-in is not enabled, whereas Bukkit's
        // registerEvents throws IllegalPluginAccessException in that case.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                log().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = parameters[0].asSubclass(Event.class);
            // The list of the class itself or of its nearest superclass that declares one.
            List<HandlerList> lists = handlerLists.computeIfAbsent(eventClass, StandInPluginManager::listsOf);
            // A missing handler list is only logged here and that one method skipped, while Bukkit
            // throws IllegalPluginAccessException out of registerEvents.
            if (lists.isEmpty()) {
                log().severe(plugin.getDescription().getFullName() + ": unable to find handler list for event "
                        + eventClass.getName() + ". Static getHandlerList method required!");
                continue;
            }
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (Throwable ex) {
                    throw new EventException(ex);
                }
            };
            lists.get(0).register(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    @Override
    public void callEvent(Event event) {
        // This stub takes listeners from the list of the event's own class and from every other
        // list declared up its superclass chain, then merges them by priority. Bukkit reads only
        // event.getHandlers(), so a listener on a superclass that declares its own list hears
        // subclass events here but not there. The thread is not checked either: Paper throws
        // IllegalStateException when an async event is fired on the main thread or a sync one off
        // it.
        List<HandlerList> lists = handlerLists.computeIfAbsent(event.getClass(), StandInPluginManager::listsOf);
        List<RegisteredListener> listeners = new ArrayList<>();
        for (HandlerList list : lists) {
            listeners.addAll(Arrays.asList(list.getRegisteredListeners()));
        }
        if (lists.size() > 1) {
            listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
        }
        for (RegisteredListener registration : listeners) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                log().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    /** Every distinct handler list declared along the class chain, the event's own first. */
    private static List<HandlerList> listsOf(Class<?> eventClass) {
        List<HandlerList> lists = new ArrayList<>();
        for (Class<?> type = eventClass; type != null && type != Event.class; type = type.getSuperclass()) {
            HandlerList list = declaredList(type);
            if (list != null && !lists.contains(list)) {
                lists.add(list);
            }
        }
        return lists;
    }

    private static HandlerList declaredList(Class<?> type) {
        try {
            Method method = type.getDeclaredMethod("getHandlerList");
            if (!Modifier.isStatic(method.getModifiers())) {
                return null;
            }
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (NoSuchMethodException ex) {
            return null;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("getHandlerList of " + type.getName() + " failed", ex);
        }
    }

    private static String key(String name) {
        return name.replace(' ', '_').toLowerCase(Locale.ROOT);
    }
}

/* Stand-in for the platform: the extensions registered under a name (none unless the host's part registers some). */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** Registers an extension under a name (the host's part). */
    public static void register(String name, Object plugin) {
        REGISTERED.computeIfAbsent(name, k -> new ArrayList<>()).add(plugin);
    }

    public static void clear() {
        REGISTERED.clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(Class<T> type, String name) {
        List<T> list = new ArrayList<>();
        for (Object p : REGISTERED.getOrDefault(name, new ArrayList<>())) {
            list.add((T) p);
        }
        return new PluginProxy<>(list);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls every extension and collects what each returned. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}

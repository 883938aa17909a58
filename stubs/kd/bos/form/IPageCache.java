/* Stand-in for the platform: the per-page string cache plug-ins share between events. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    void put(String key, String value);

    String get(String key);

    void remove(String key);

    Map<String, String> getAll();
}

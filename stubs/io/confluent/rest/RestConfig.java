// Stand-in for Confluent rest-utils' RestConfig, not the real one.
package io.confluent.rest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/** The configuration of a REST application. */
public class RestConfig extends AbstractConfig {
  public RestConfig(Map<?, ?> props) {
    super(new ConfigDef(), props, /* doLog= */ false);
  }

  /**
   * The settings under {@code prefix}, prefix removed, split into one instance per listener in
   * {@code listenerNames} (shared settings overlaid by {@code <listener>.<name>} ones), or into one
   * instance keyed "" when no setting names a listener.
   */
  public static Map<String, Map<String, Object>> getInstanceConfig(
      String prefix, Set<String> listenerNames, Map<String, Object> originals) {
    final Map<String, Object> shared = new HashMap<>();
    final Map<String, Map<String, Object>> own = new HashMap<>();
    for (Map.Entry<String, Object> entry : originals.entrySet()) {
      if (!entry.getKey().startsWith(prefix)) {
        continue;
      }
      final String name = entry.getKey().substring(prefix.length());
      final int dot = name.indexOf('.');
      final String listener = dot < 0 ? "" : name.substring(0, dot);
      if (listenerNames.contains(listener)) {
        own.computeIfAbsent(listener, l -> new HashMap<>())
            .put(name.substring(dot + 1), entry.getValue());
      } else {
        shared.put(name, entry.getValue());
      }
    }
    final Map<String, Map<String, Object>> instances = new LinkedHashMap<>();
    if (own.isEmpty()) {
      instances.put("", shared);
      return instances;
    }
    for (String listener : listenerNames) {
      final Map<String, Object> instance = new HashMap<>(shared);
      instance.putAll(own.getOrDefault(listener, Map.of()));
      instances.put(listener, instance);
    }
    return instances;
  }
}

// Stand-in for the broker HTTP server's configuration (Confluent Server), not the real one.
package io.confluent.http.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/** The broker's HTTP server settings: the broker settings under {@code confluent.http.server.}. */
public final class KafkaHttpServerConfig extends AbstractConfig {
  private static final String PREFIX = "confluent.http.server.";

  private KafkaHttpServerConfig(Map<?, ?> props) {
    super(new ConfigDef(), props, /* doLog= */ false);
  }

  public static KafkaHttpServerConfig scoped(Map<String, Object> brokerOriginals) {
    return new KafkaHttpServerConfig(
        new KafkaHttpServerConfig(brokerOriginals).originalsWithPrefix(PREFIX));
  }

  /** HTTP listener name to protocol, from {@code listener.protocol.map}. */
  public Map<String, String> getListenerProtocolMap() {
    final Map<String, String> protocols = new LinkedHashMap<>();
    final Object value = originals().get("listener.protocol.map");
    if (value != null) {
      for (String entry : value.toString().split(",")) {
        final String[] parts = entry.split(":", 2);
        protocols.put(parts[0].trim(), parts[1].trim());
      }
    }
    return protocols;
  }
}

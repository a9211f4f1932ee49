// Stand-in for Confluent Server's ConfluentConfigs (its inter-broker client settings), not the real one.
package org.apache.kafka.common.config.internals;

import java.util.HashMap;
import java.util.Map;

import kafka.server.KafkaConfig;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.Endpoint;

/** Confluent's broker settings. */
public final class ConfluentConfigs {
  private ConfluentConfigs() {}

  /** The client settings that reach the broker's inter-broker listener. */
  public static Map<String, Object> interBrokerClientConfigs(KafkaConfig config, Endpoint endpoint) {
    final String listenerName = endpoint.listenerName().get();
    final Map<String, Object> configs =
        new HashMap<>(config.originalsWithPrefix("listener.name." + listenerName.toLowerCase() + "."));
    configs.put(
        CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG,
        listenerName + "://" + endpoint.host() + ":" + endpoint.port());
    configs.put(
        CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, endpoint.securityProtocol().name);
    return configs;
  }
}

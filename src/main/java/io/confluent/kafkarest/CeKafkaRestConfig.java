package io.confluent.kafkarest;

import io.confluent.rest.RestConfig;

import java.util.Map;

/** The configuration of the embedded Kafka REST application. */
public final class CeKafkaRestConfig extends RestConfig {
  /** The PROXY protocol version used when the broker listener sets none. */
  public static final String PROXY_PROTOCOL_CLIENT_VERSION_DEFAULT = "NONE";

  /**
   * Takes settings already stripped of their prefix: kafka.rest.client.retries arrives as
   * client.retries.
   */
  public CeKafkaRestConfig(Map<?, ?> props) {
    super(props);
  }
}

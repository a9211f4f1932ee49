package io.confluent.kafkarest.servlet;

import io.confluent.kafkarest.CeKafkaRestConfig;
import io.confluent.kafkarest.extension.EmbeddedKafkaModule;
import io.confluent.rest.Application;

import java.util.Map;

/** The Kafka REST application embedded in the broker, serving one HTTP listener or every one. */
public final class EmbeddedKafkaRestApplication extends Application<CeKafkaRestConfig> {
  private final EmbeddedKafkaModule module;

  public EmbeddedKafkaRestApplication(
      Map<String, Object> conf, String listenerName, EmbeddedKafkaModule module) {
    // A null listenerName serves every HTTP listener; the provider passes null when no setting
    // names a listener.
    super(new CeKafkaRestConfig(conf), listenerName);
    this.module = module;
  }

  public EmbeddedKafkaModule getEmbeddedKafkaModule() {
    return module;
  }
}

package io.confluent.kafkarest.extension;

import io.confluent.kafka.server.plugins.auth.MultiTenantSaslSecretsStore;

/** Binds the broker's objects into the embedded Kafka REST application. */
public final class EmbeddedKafkaModule {
  private final MultiTenantSaslSecretsStore credentialStore;

  /** Keeps the broker's credentials store, or null for none. */
  public EmbeddedKafkaModule(MultiTenantSaslSecretsStore credentialStore) {
    this.credentialStore = credentialStore;
  }

  /**
   * Null when the broker bound no store, or bound a store that is not the SASL kind.
   */
  public MultiTenantSaslSecretsStore getCredentialStore() {
    return credentialStore;
  }
}

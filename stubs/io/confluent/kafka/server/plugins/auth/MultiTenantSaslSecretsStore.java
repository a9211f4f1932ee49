// Stand-in for Confluent Server's multi-tenant SASL credentials store, not the real one.
package io.confluent.kafka.server.plugins.auth;

import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;

/** The broker's multi-tenant SASL credentials store. */
public class MultiTenantSaslSecretsStore implements MultiTenantSecretsStore {}

// Stand-in for Confluent Server's multi-tenant credentials store type, not the real one.
package org.apache.kafka.server.multitenant;

/** The broker's multi-tenant credentials store. */
public interface MultiTenantSecretsStore {}

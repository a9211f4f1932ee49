package io.confluent.kafkarest;

/** The internal Kafka REST resources for Confluent Cloud. */
public final class InternalCloudKafkaRestResourceExtension {}

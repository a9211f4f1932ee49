package io.confluent.kafkarest;

/** The Kafka REST resources for Confluent Cloud. */
public final class CloudKafkaRestResourceExtension {}

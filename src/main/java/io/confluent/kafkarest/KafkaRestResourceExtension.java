package io.confluent.kafkarest;

/** The Kafka REST resources, always installed. */
public final class KafkaRestResourceExtension {}

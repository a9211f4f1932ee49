// Stand-in for the broker HTTP server's qualifier (Confluent Server), not the real one.
package io.confluent.kafka.http.server.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Qualifies the broker's inter-broker listener {@code Endpoint}. */
@Retention(RetentionPolicy.RUNTIME)
public @interface InterBrokerListener {}

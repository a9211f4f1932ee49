// Stand-in for the broker HTTP server's injector (Confluent Server), not the real one.
package io.confluent.kafka.http.server;

import java.lang.annotation.Annotation;

/** Hands the broker's objects to HTTP plug-ins. */
public interface KafkaHttpServerInjector {
  <T> T getInstance(Class<T> type);

  <T> T getInstance(Class<T> type, Class<? extends Annotation> annotation);

  /** Thrown when nothing is bound for the requested type. */
  final class ProvisionException extends RuntimeException {
    public ProvisionException(String message) {
      super(message);
    }
  }
}

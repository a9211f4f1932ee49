// Stand-in for the broker HTTP server's plug-in interface (Confluent Server), not the real one.
package io.confluent.http.server;

import io.confluent.kafka.http.server.KafkaHttpServerInjector;
import io.confluent.rest.Application;

import java.util.List;
import java.util.Map;

/** Provides the applications that the broker's HTTP server runs; found with ServiceLoader. */
public interface KafkaHttpApplicationProvider {
  List<Application<?>> provideApplications(
      Map<String, Object> originals, KafkaHttpServerInjector injector);
}

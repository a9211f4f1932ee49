// Example host: plays the broker's part for the HTTP plug-ins. It is not the broker and serves nothing.
package io.confluent.http.server;

import io.confluent.kafka.http.server.KafkaHttpServerInjector;
import io.confluent.kafka.http.server.annotations.InterBrokerListener;
import io.confluent.kafka.server.plugins.auth.MultiTenantSaslSecretsStore;
import io.confluent.rest.Application;

import java.io.FileReader;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeMap;

import kafka.cluster.EndPoint;
import kafka.server.KafkaConfig;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;

import scala.jdk.javaapi.CollectionConverters;

/** Usage: ExampleHost BROKER_PROPERTIES CLUSTER_ID [--multi-tenant]. */
public final class ExampleHost {
  private ExampleHost() {}

  public static void main(String[] args) throws Exception {
    final Properties properties = new Properties();
    try (Reader reader = new FileReader(args[0])) {
      properties.load(reader);
    }
    final Map<String, Object> settings = new HashMap<>();
    properties.forEach((key, value) -> settings.put((String) key, value));

    final KafkaConfig config = new KafkaConfig(settings);
    final Map<List<Class<?>>, Object> bindings = new HashMap<>();
    bindings.put(List.of(ClusterResource.class), new ClusterResource(args[1]));
    for (EndPoint endPoint : CollectionConverters.asJava(config.listeners())) {
      if (endPoint.listenerName().equals(config.interBrokerListenerName())) {
        bindings.put(List.of(Endpoint.class, InterBrokerListener.class), endPoint.toJava());
      }
    }
    if (args.length > 2 && args[2].equals("--multi-tenant")) {
      bindings.put(List.of(MultiTenantSecretsStore.class), new MultiTenantSaslSecretsStore());
    }
    final KafkaHttpServerInjector injector =
        new KafkaHttpServerInjector() {
          @Override
          public <T> T getInstance(Class<T> type) {
            return bound(List.of(type), type);
          }

          @Override
          public <T> T getInstance(Class<T> type, Class<? extends Annotation> annotation) {
            return bound(List.of(type, annotation), type);
          }

          private <T> T bound(List<Class<?>> key, Class<T> type) {
            if (!bindings.containsKey(key)) {
              throw new ProvisionException("Nothing bound for " + key);
            }
            return type.cast(bindings.get(key));
          }
        };

    for (KafkaHttpApplicationProvider provider :
        ServiceLoader.load(KafkaHttpApplicationProvider.class)) {
      for (Application<?> application : provider.provideApplications(settings, injector)) {
        System.out.println(
            application.getListenerName() == null
                ? "Application for every listener:"
                : "Application for listener " + application.getListenerName() + ":");
        new TreeMap<>(application.getConfiguration().originals())
            .forEach((key, value) -> System.out.println("  " + key + "=" + value));
      }
    }
  }
}

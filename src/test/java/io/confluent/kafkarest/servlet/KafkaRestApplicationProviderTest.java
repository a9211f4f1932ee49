/*
 * Checks the REST applications that the broker's HTTP plug-in returns, by loading the first
 * KafkaHttpApplicationProvider with ServiceLoader and calling it with the broker's settings and an
 * injector, as the broker would. The broker helper builds a small broker: one PLAINTEXT INTERNAL
 * listener, used for inter-broker traffic, and two HTTP listeners, internal over http and external
 * over https. The provide helper runs the provider on those settings. The settings, listeners and
 * module helpers each narrow its result to the one part that a test asserts on.
 */
package io.confluent.kafkarest.servlet;

import static io.confluent.kafkarest.servlet.KafkaRestApplicationProvider.getSubsetPartitionerPercentage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.confluent.http.server.KafkaHttpApplicationProvider;
import io.confluent.kafka.http.server.KafkaHttpServerInjector;
import io.confluent.kafka.http.server.annotations.InterBrokerListener;
import io.confluent.kafka.server.plugins.auth.MultiTenantSaslSecretsStore;
import io.confluent.kafkarest.CloudKafkaRestResourceExtension;
import io.confluent.kafkarest.InternalCloudKafkaRestResourceExtension;
import io.confluent.kafkarest.KafkaRestResourceExtension;
import io.confluent.kafkarest.extension.EmbeddedKafkaModule;
import io.confluent.rest.Application;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;
import org.junit.jupiter.api.Test;

/** Tests {@link KafkaRestApplicationProvider} as the broker loads and calls it. */
class KafkaRestApplicationProviderTest {
  /**
   * The reporter class that the tests expect in metric.reporters whenever telemetry is set up for
   * REST.
   */
  private static final String TELEMETRY_REPORTER = "io.confluent.telemetry.reporter.TelemetryReporter";
  /**
   * The prefix of the broker's cloud exporter settings; the tests expect these settings copied
   * under the same prefix.
   */
  private static final String CLOUD_EXPORTER = "confluent.telemetry.exporter.cloud.";

  /**
   * Takes alternating key and value arguments, which override the base settings or add to them; an
   * odd count fails at settings[i + 1]. The copy into a HashMap is needed because Map.of is
   * immutable.
   */
  private static Map<String, Object> broker(Object... settings) {
    final Map<String, Object> broker = new HashMap<>(Map.of(
        "zookeeper.connect", "localhost:2181",
        "listeners", "INTERNAL://localhost:9092",
        "listener.security.protocol.map", "INTERNAL:PLAINTEXT",
        "inter.broker.listener.name", "INTERNAL",
        "confluent.http.server.listener.protocol.map", "internal:http,external:https"));
    for (int i = 0; i < settings.length; i += 2) {
      broker.put((String) settings[i], settings[i + 1]);
    }
    return broker;
  }

  /**
   * A null store leaves MultiTenantSecretsStore unbound, as on a broker without multi-tenancy. Any
   * lookup the injector does not know throws ProvisionException, so a provider that asks for more
   * than the cluster, the inter-broker endpoint or the store fails the test.
   */
  private static List<Application<?>> provide(Map<String, Object> broker, MultiTenantSecretsStore store) {
    final KafkaHttpServerInjector injector = new KafkaHttpServerInjector() {
      @Override
      public <T> T getInstance(Class<T> type) {
        if (type == ClusterResource.class) {
          return type.cast(new ClusterResource("cluster-1"));
        } else if (type == MultiTenantSecretsStore.class && store != null) {
          return type.cast(store);
        }
        throw new ProvisionException(type.getName());
      }

      @Override
      public <T> T getInstance(Class<T> type, Class<? extends Annotation> annotation) {
        if (type == Endpoint.class && annotation == InterBrokerListener.class) {
          return type.cast(new Endpoint("INTERNAL", SecurityProtocol.PLAINTEXT, "localhost", 9092));
        }
        throw new ProvisionException(type.getName());
      }
    };
    // Uses whichever provider is registered first; orElseThrow fails the test if none is
    // registered.
    return ServiceLoader.load(KafkaHttpApplicationProvider.class).findFirst().orElseThrow()
        .provideApplications(broker, injector);
  }

  /**
   * Only fits settings with no per-listener key: it asserts that exactly one application comes
   * back and returns that application's raw settings.
   */
  private static Map<String, Object> settings(Object... broker) {
    final List<Application<?>> applications = provide(broker(broker), null);
    assertEquals(1, applications.size());
    return applications.get(0).getConfiguration().originals();
  }

  /**
   * Gives the listener names in the order the provider returns its applications; an application
   * that serves every listener shows as null.
   */
  private static List<String> listeners(Object... broker) {
    return provide(broker(broker), null).stream()
        .map(Application::getListenerName).collect(Collectors.toList());
  }

  /**
   * Reads the first application; the cast fails if the provider returns some other Application
   * type.
   */
  private static EmbeddedKafkaModule module(MultiTenantSecretsStore store) {
    return ((EmbeddedKafkaRestApplication) provide(broker(), store).get(0)).getEmbeddedKafkaModule();
  }

  @Test
  void providesOneApplicationForEveryListenerWithoutPerListenerSettings() {
    // With no key naming an HTTP listener, the kafka.rest. prefix is stripped and one application
    // with a null listener name serves every listener.
    final List<Application<?>> applications = provide(broker("kafka.rest.client.retries", "3"), null);
    assertEquals(1, applications.size());
    assertNull(applications.get(0).getListenerName());
    assertEquals("3", applications.get(0).getConfiguration().originals().get("client.retries"));
  }

  @Test
  void enableDropsListenerAndTakesBooleansOrStrings() {
    // Disabling internal leaves only external. The flag accepts a Boolean or the string
    // "true"/"false", and "yes" is rejected with ConfigException.
    assertEquals(List.of("external"), listeners("kafka.rest.internal.enable", false, "kafka.rest.external.enable", "true"));
    assertEquals(List.of("external"), listeners("kafka.rest.internal.enable", "false", "kafka.rest.external.enable", true));
    assertThrows(ConfigException.class, () -> listeners("kafka.rest.internal.enable", "yes"));
  }

  @Test
  void buildsSettingsFromInterBrokerListenerWithoutAuthorizer() {
    // The external client.retries key names a listener, so the provider returns two applications,
    // internal first and external second. Inter-broker client settings come from the
    // listener.name.internal. keys. The license admin replication factor is expected to default to
    // the Integer 3 when the broker sets none.
    final List<Application<?>> applications = provide(broker(
        "listener.name.internal.sasl.mechanism", "PLAIN",
        "listener.name.internal.metric.reporters", "com.example.Reporter",
        "listener.name.internal.confluent.proxy.protocol.version", "V2",
        "confluent.http.server.listeners", "http://localhost:8090",
        "kafka.rest.kafka.rest.resource.extension.class", "com.example.Extension",
        "kafka.rest.external.client.retries", "3"), null);
    final Map<String, Object> internal = applications.get(0).getConfiguration().originals();
    assertEquals("INTERNAL://localhost:9092", internal.get("bootstrap.servers"));
    assertEquals("PLAIN", internal.get("confluent.license.sasl.mechanism"));
    assertEquals(3, internal.get("confluent.license.admin.replication.factor"));
    assertEquals("PLAIN", internal.get("client.sasl.mechanism"));
    // Without telemetry, the listener's metric reporters are not passed on to the client.
    assertFalse(internal.containsKey("client.metric.reporters"));
    // The extension list is compared as a set, so order is free; the always-installed
    // KafkaRestResourceExtension must be appended to the configured one.
    assertEquals(
        Set.of("com.example.Extension", KafkaRestResourceExtension.class.getName()),
        Set.of(internal.get("kafka.rest.resource.extension.class").toString().split(",")));
    assertEquals(false, internal.get("api.v2.enable"));
    assertFalse(internal.containsKey("listeners"));
    assertFalse(internal.containsKey("listener.protocol.map"));
    assertEquals("V2", internal.get("proxy.protocol.client.version"));
    // The JMX prefix carries the listener name for internal but stays plain kafka.rest for
    // external.
    assertEquals("kafka.rest.internal", internal.get("metrics.jmx.prefix"));
    assertEquals("external", applications.get(1).getListenerName());
    assertEquals("kafka.rest", applications.get(1).getConfiguration().originals().get("metrics.jmx.prefix"));
  }

  @Test
  void authorizerKeepsClientSettingsOut() {
    // With an authorizer, no client.* setting may be passed. The license settings still come
    // through, and a broker value for the replication factor ("1") is copied as given.
    final Map<String, Object> settings = settings(
        "authorizer.class.name", "kafka.security.authorizer.AclAuthorizer",
        "listener.name.internal.sasl.mechanism", "PLAIN",
        "confluent.license.topic.replication.factor", "1");
    assertFalse(settings.keySet().stream().anyMatch(key -> key.startsWith("client.")));
    assertEquals("PLAIN", settings.get("confluent.license.sasl.mechanism"));
    assertEquals("1", settings.get("confluent.license.admin.replication.factor"));
    // Falls back to CeKafkaRestConfig.PROXY_PROTOCOL_CLIENT_VERSION_DEFAULT, since this listener
    // sets no proxy protocol version.
    assertEquals("NONE", settings.get("proxy.protocol.client.version"));
  }

  @Test
  void configuresCloudTelemetryOnlyWhenEnabledForRest() {
    // Runs the same checks for both cloud extensions. Cloud telemetry needs
    // kafka.rest.telemetry.reporter.enabled; without it, no reporter is added.
    for (Class<?> cloud : List.of(CloudKafkaRestResourceExtension.class, InternalCloudKafkaRestResourceExtension.class)) {
      final String extension = "kafka.rest.kafka.rest.resource.extension.class";
      assertFalse(settings(extension, cloud.getName()).containsKey("metric.reporters"));
      final Map<String, Object> settings = settings(extension, cloud.getName(),
          "kafka.rest.telemetry.reporter.enabled", "true",
          "kafka.rest.subset.partitioner.percentage", "25",
          "listener.name.internal.metric.reporters", "com.example.Reporter",
          CLOUD_EXPORTER + "url", "https://telemetry",
          "confluent.telemetry.exporter._local.enabled", "true");
      // With it enabled, the reporter is added, the listener's reporters move to
      // client.metric.reporters, cloud exporter keys are copied and the _local exporter key is
      // dropped.
      assertEquals(TELEMETRY_REPORTER, settings.get("metric.reporters"));
      assertEquals("com.example.Reporter", settings.get("client.metric.reporters"));
      assertEquals("https://telemetry", settings.get(CLOUD_EXPORTER + "url"));
      assertFalse(settings.containsKey("confluent.telemetry.exporter._local.enabled"));
      assertEquals(true, settings.get(CLOUD_EXPORTER + "subset.partitioner.enabled"));
      // The string "25" becomes the Double 25.0 and turns on the subset partitioner. No cluster id
      // is put into the metrics context in cloud mode.
      assertEquals(25.0, settings.get(CLOUD_EXPORTER + "producer.subset.partitioner.partition.percentage"));
      assertEquals("confluent-telemetry-metrics-reporter-kafka-rest", settings.get(CLOUD_EXPORTER + "producer.client.id"));
      assertFalse(settings.containsKey("metrics.context.resource.cluster.id"));
    }
  }

  @Test
  void configuresOnPremTelemetryUnlessAutoEnableIsOff() {
    // Without a cloud extension, telemetry is on by default. The _local exporter key is kept as
    // given, and the cluster id comes from the injected ClusterResource "cluster-1".
    final Map<String, Object> settings = settings("confluent.telemetry.exporter._local.enabled", "true");
    assertEquals(TELEMETRY_REPORTER, settings.get("metric.reporters"));
    assertEquals("true", settings.get("confluent.telemetry.exporter._local.enabled"));
    assertEquals("cluster-1", settings.get("metrics.context.resource.cluster.id"));
    // Auto-enable is turned off by false as a string or a Boolean. An Integer is rejected for
    // either flag, as the asserts that follow show.
    assertFalse(settings("confluent.reporters.telemetry.auto.enable", "false").containsKey("metric.reporters"));
    assertFalse(settings("confluent.reporters.telemetry.auto.enable", false).containsKey("metric.reporters"));
    assertThrows(ConfigException.class, () -> settings("confluent.reporters.telemetry.auto.enable", 1));
    assertThrows(ConfigException.class, () -> settings("kafka.rest.telemetry.reporter.enabled", 1));
  }

  @Test
  void subsetPartitionerPercentageTakesStringIntegerOrDouble() {
    // A String or an Integer yields a double, and a Double passes through unchanged; a Long such
    // as 25L is rejected with ConfigException.
    final String key = "subset.partitioner.percentage";
    assertEquals(25.0, getSubsetPartitionerPercentage(Map.of(key, "25")));
    assertEquals(25.0, getSubsetPartitionerPercentage(Map.of(key, 25)));
    assertEquals(2.5, getSubsetPartitionerPercentage(Map.of(key, 2.5)));
    assertThrows(ConfigException.class, () -> getSubsetPartitionerPercentage(Map.of(key, 25L)));
  }

  @Test
  void handsOnlySaslSecretsStoreToModule() {
    // The module gets the store only when the bound store is a MultiTenantSaslSecretsStore; a
    // missing store, or another MultiTenantSecretsStore, leaves its credential store null.
    final MultiTenantSaslSecretsStore store = new MultiTenantSaslSecretsStore();
    assertSame(store, module(store).getCredentialStore());
    assertNull(module(null).getCredentialStore());
    assertNull(module(new MultiTenantSecretsStore() {}).getCredentialStore());
  }
}

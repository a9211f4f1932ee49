/*
 * Builds the embedded REST applications that the broker's HTTP server hosts, one for each enabled
 * entry in the per-instance configs that RestConfig.getInstanceConfig extracts from the broker
 * originals under the kafka.rest. prefix. provideApplications reads the cluster id and the
 * inter-broker endpoint from the injector, drops disabled entries, then has scoped build an
 * immutable config for each remaining entry and pairs it with an EmbeddedKafkaModule. scoped
 * layers its sources in a fixed order (broker HTTP settings, license settings, inter-broker client
 * settings, instance settings, telemetry, forced overrides), and each later put wins. Whether
 * telemetry follows the Cloud or the on-prem rules depends on which resource extensions end up
 * configured.
 */
package io.confluent.kafkarest.servlet;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import io.confluent.http.server.KafkaHttpApplicationProvider;
import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.kafka.http.server.KafkaHttpServerInjector;
import io.confluent.kafka.http.server.annotations.InterBrokerListener;
import io.confluent.kafka.server.plugins.auth.MultiTenantSaslSecretsStore;
import io.confluent.kafkarest.CeKafkaRestConfig;
import io.confluent.kafkarest.CloudKafkaRestResourceExtension;
import io.confluent.kafkarest.InternalCloudKafkaRestResourceExtension;
import io.confluent.kafkarest.KafkaRestResourceExtension;
import io.confluent.kafkarest.extension.EmbeddedKafkaModule;
import io.confluent.rest.Application;
import io.confluent.rest.RestConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kafka.server.KafkaConfig;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Provides {@link EmbeddedKafkaRestApplication} instances. */
public final class KafkaRestApplicationProvider implements KafkaHttpApplicationProvider {
  private static final Logger log = LoggerFactory.getLogger(KafkaRestApplicationProvider.class);

  /** Prefix for all kafka-rest properties. */
  private static final String CONFIG_PREFIX = "kafka.rest.";

  /** Prefix for all embedded client properties. */
  private static final String CLIENT_CONFIG_PREFIX = "client.";

  /** Property that can be used to enable/disable starting any Rest instances. */
  private static final String ENABLE_CONFIG = "enable";

  private static final String CONFLUENT_TELEMETRY_PREFIX = "confluent.telemetry.";

  private static final String CLOUD_EXPORTER_PREFIX = "exporter.cloud.";

  /** Prefix for telemetry properties to be excluded for the Cloud exporter */
  private static final String CONFLUENT_TELEMETRY_EXCLUDE_PREFIX =
      CONFLUENT_TELEMETRY_PREFIX + "exporter._local.";

  private static final String CONFLUENT_TELEMETRY_REPORTER_CLASS =
      "io.confluent.telemetry.reporter.TelemetryReporter";

  private static final String REST_TELEMETRY_REPORTER_ENABLED = "telemetry.reporter.enabled";

  private static final Boolean REST_TELEMETRY_REPORTER_ENABLED_DEFAULT = false;

  private static final String SUBSET_PARTITIONER_ENABLED = "subset.partitioner.enabled";

  private static final Boolean SUBSET_PARTITIONER_ENABLED_DEFAULT = true;

  private static final String SUBSET_PARTITIONER_PERCENTAGE = "subset.partitioner.percentage";

  private static final String PRODUCER_SUBSET_PARTITIONER_PARTITION_PERCENTAGE =
      "producer.subset.partitioner.partition.percentage";

  /**
   * Used only when the instance config has no subset.partitioner.percentage entry.
   */
  private static final Double SUBSET_PARTITIONER_PERCENTAGE_DEFAULT = 10.0;

  private static final String TELEMETRY_REPORTER_CLIENT_ID_CONFIG = "producer.client.id";

  private static final String TELEMETRY_REPORTER_PRODUCER_CLIENT_ID =
      "confluent-telemetry-metrics-reporter-kafka-rest";

  private static final String LISTENER_PREFIX = "listener.name.";

  private static final String EXTERNAL_LISTENER_NAME = "external";

  @Override
  public List<Application<?>> provideApplications(
      Map<String, Object> originals, KafkaHttpServerInjector kafkaHttpServerInjector) {

    // Instance configs are keyed by the listener names in the HTTP server's listener protocol map;
    // an empty-string key is later treated as having no listener name.
    Map<String, Map<String, Object>> instanceConfig =
        RestConfig.getInstanceConfig(
            CONFIG_PREFIX,
            KafkaHttpServerConfig.scoped(originals).getListenerProtocolMap().keySet(),
            originals);

    String clusterId =
        kafkaHttpServerInjector.getInstance(ClusterResource.class).clusterId();

    Endpoint interBrokerListener =
        kafkaHttpServerInjector.getInstance(Endpoint.class, InterBrokerListener.class);

    // A missing enable setting counts as true. Only a Boolean or the exact strings "true" and
    // "false" are accepted; "TRUE", "yes" or an Integer throws ConfigException, which aborts
    // building every application, not just the bad one.
    List<Map.Entry<String, Map<String, Object>>> enabledConfigs =
        instanceConfig.entrySet().stream()
            .filter(
                entry -> {
                  Object enabled = entry.getValue().getOrDefault(ENABLE_CONFIG, /* defaultValue= */ true);
                  if (enabled instanceof Boolean) {
                    return enabled.equals(true);
                  } else if (enabled instanceof String) {
                    if (enabled.equals("true")) {
                      return true;
                    } else if (enabled.equals("false")) {
                      return false;
                    }
                  }
                  throw new ConfigException(String.format("Property %s must be a valid boolean.",
                                                          ENABLE_CONFIG));
                })
            .collect(Collectors.toList());

    List<Application<?>> applications = new ArrayList<>();
    for (Map.Entry<String, Map<String, Object>> entry : enabledConfigs) {
      // A null listener name keeps the JMX prefix at plain kafka.rest in scoped.
      String listenerName = entry.getKey().equals("") ? null : entry.getKey();
      ImmutableMap<String, Object> conf =
          scoped(listenerName, originals, interBrokerListener, clusterId, entry.getValue());
      // The injector is queried again for each application, so every application gets its own
      // EmbeddedKafkaModule.
      applications.add(
          new EmbeddedKafkaRestApplication(
              conf, listenerName, getEmbeddedKafkaModule(kafkaHttpServerInjector)));
    }
    return applications;
  }

  /**
   * Falls back to a module with a null credential store in two cases: the injector cannot provide
   * a MultiTenantSecretsStore, or the store it provides is null or not a
   * MultiTenantSaslSecretsStore.
   */
  @VisibleForTesting
  static EmbeddedKafkaModule getEmbeddedKafkaModule(KafkaHttpServerInjector injector) {
    final MultiTenantSecretsStore secretsStore;
    try {
      secretsStore = injector.getInstance(MultiTenantSecretsStore.class);
    } catch (KafkaHttpServerInjector.ProvisionException e) {
      log.info("No credentials store injected");
      return new EmbeddedKafkaModule(/* credentialStore= */ null);
    }

    if (!(secretsStore instanceof MultiTenantSaslSecretsStore)) {
      log.info(
          "Unexpected credentials store injected: {}",
          secretsStore != null ? secretsStore.getClass().getName() : "null");
      return new EmbeddedKafkaModule(/* credentialStore= */ null);
    }

    log.info("Retrieving injected credentials store");
    return new EmbeddedKafkaModule((MultiTenantSaslSecretsStore) secretsStore);
  }

  /**
   * Builds the final config for one REST instance. Order matters: instance settings override
   * broker and inter-broker values, and the telemetry map and the forced keys below override the
   * instance settings.
   */
  static ImmutableMap<String, Object> scoped(
      String listenerName,
      Map<String, Object> originals,
      Endpoint interBrokerListener,
      String clusterId,
      Map<String, Object> instanceConfig) {
    HashMap<String, Object> configs = new HashMap<>(KafkaHttpServerConfig.scoped(originals).originals());
    KafkaConfig kafkaConfig = new KafkaConfig(originals);

    Map<String, Object> interBrokerClientConfigs =
        ConfluentConfigs.interBrokerClientConfigs(kafkaConfig, interBrokerListener);

    // Must run before bootstrap.servers is removed below, or the license config would lose the
    // inter-broker bootstrap servers.
    configs.putAll(licenseConfig(interBrokerClientConfigs, originals));

    // remove both reads the value and deletes it, so the client.-prefix copy below does not also
    // produce client.bootstrap.servers.
    configs.put(
        "bootstrap.servers",
        interBrokerClientConfigs.remove(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG));

    // Inter-broker client settings are copied under the client. prefix only when the broker config
    // yields no authorizer.
    if (kafkaConfig.createNewAuthorizer().isEmpty()) {
      for (Map.Entry<String, Object> entry : interBrokerClientConfigs.entrySet()) {
        configs.put(CLIENT_CONFIG_PREFIX + entry.getKey(), entry.getValue());
      }
    }

    // Instance settings replace earlier values, so an instance-level bootstrap.servers would also
    // change the listener name derived below.
    for (Map.Entry<String, ?> entry : instanceConfig.entrySet()) {
      configs.put(entry.getKey(), entry.getValue());
    }

    // KafkaRestResourceExtension is always added to the configured resource extensions.
    Set<String> resourceExtensions =
        Arrays.stream(
                configs
                    .getOrDefault(
                        "kafka.rest.resource.extension.class", /* defaultValue= */ "")
                    .toString()
                    .split(","))
            .map(String::trim)
            .filter(ext -> !ext.isEmpty())
            .collect(Collectors.toSet());
    // Because this is a set, a duplicate entry collapses. For example, " a, b," becomes {a, b}
    // plus this extension. The order of the joined string is not fixed.
    resourceExtensions.add(KafkaRestResourceExtension.class.getName());
    configs.put(
        "kafka.rest.resource.extension.class", String.join(",", resourceExtensions));

    // Either Cloud extension selects the Cloud telemetry branch and keeps client.metric.reporters.
    boolean onCloud =
        resourceExtensions.contains(CloudKafkaRestResourceExtension.class.getName())
            || resourceExtensions.contains(InternalCloudKafkaRestResourceExtension.class.getName());

    // Drop the client metric reporters when no authorizer is configured and not on Cloud.
    if (kafkaConfig.createNewAuthorizer().isEmpty() && !onCloud) {
      // The key may have come from the client.-prefixed inter-broker copy or from the instance
      // config.
      configs.remove("client.metric.reporters");
    }

    // Disable the v2 API.
    configs.put("api.v2.enable", false);

    // Applied after the instance settings, so telemetry keys such as metric.reporters override
    // values the instance set.
    configs.putAll(telemetryReporterConfig(originals, clusterId, onCloud, instanceConfig));

    // Drop the HTTP server listener settings.
    configs.remove("listeners");
    // These HTTP server listener settings are dropped from the REST instance's config.
    configs.remove("listener.protocol.map");

    // Use the PROXY protocol version configured for the broker listener named in the bootstrap
    // servers, or the default one if none is configured.
    String bootstrapServers = (String) configs.get("bootstrap.servers");
    String brokerListenerName = bootstrapServers
            .substring(0, bootstrapServers.indexOf(":"))
            .toLowerCase();
    String listenerProxyProtocolVersionConfig =
            LISTENER_PREFIX + brokerListenerName + "."
            + "confluent.proxy.protocol.version";

    // The broker's per-listener setting is read from the originals, not from the instance config.
    configs.put(
            "proxy.protocol.client.version",
            originals.getOrDefault(listenerProxyProtocolVersionConfig,
                    CeKafkaRestConfig.PROXY_PROTOCOL_CLIENT_VERSION_DEFAULT));

    // By default do not use PROXY protocol when talking to brokers.
    configs.put("use.proxy.protocol.with.broker",
                instanceConfig.getOrDefault(
                        "use.proxy.protocol.with.broker", false));

    // The JMX prefix gets the listener name as suffix, except for the external listener.
    String jmxPrefix = "kafka.rest";
    // For example, listener "internal" gives kafka.rest.internal, while "EXTERNAL" (compared
    // case-insensitively) or a null name gives kafka.rest. A listener name's case is kept as
    // given.
    if (listenerName != null && !EXTERNAL_LISTENER_NAME.equalsIgnoreCase(listenerName)) {
      jmxPrefix = jmxPrefix + "." + listenerName;
    }
    configs.put("metrics.jmx.prefix", jmxPrefix);
    // Guava's ImmutableMap.copyOf rejects null values, so any key set to null above makes this
    // throw.
    return ImmutableMap.copyOf(configs);
  }

  private static String licenseProperty(String suffix) {
    return "confluent.license." + suffix;
  }

  /**
   * Mirrors each inter-broker client setting under confluent.license.; the loop rewrites the
   * bootstrap key with the same value. admin.replication.factor takes
   * confluent.license.topic.replication.factor from the originals, or 3 if it is absent.
   */
  private static Map<String, Object> licenseConfig(
      Map<String, Object> interBrokerConfigs, Map<String, Object> originals) {
    Map<String, Object> licenseConfigs = new HashMap<>();
    licenseConfigs.put(
        licenseProperty(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG),
        interBrokerConfigs.get(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG));
    for (Map.Entry<String, Object> entry : interBrokerConfigs.entrySet()) {
      licenseConfigs.put(licenseProperty(entry.getKey()), entry.getValue());
    }
    licenseConfigs
              .put(licenseProperty("admin.replication.factor"),
                   originals.getOrDefault(licenseProperty("topic.replication.factor"), 3));
    return licenseConfigs;
  }

  /**
   * Configure telemetry for the REST instance. There are two scenarios.
   *
   * <p>Cloud: when the telemetry reporter is enabled for this REST instance, the telemetry
   * reporter is configured with the Cloud exporter settings.
   *
   * <p>On-prem: when telemetry auto-enable is on, the telemetry reporter is configured with all
   * telemetry settings and the broker cluster id.
   */
  private static Map<String, Object> telemetryReporterConfig(
      Map<String, Object> originals, String clusterId, boolean onCloud, Map<String, Object> instanceConfig) {
    Map<String, Object> telemetryConfigs = new HashMap<>();
    // The Cloud branch needs both onCloud and the per-instance flag, and the on-prem branch needs
    // auto-enable and not onCloud. So on Cloud with the instance flag off, the map stays empty
    // whatever auto-enable says.
    if (telemetryEnabledForRest(instanceConfig) && onCloud) {
      // Include all configs with "confluent.telemetry" prefix except for the local exporter config.
      telemetryConfigs.put(CommonClientConfigs.METRIC_REPORTER_CLASSES_CONFIG,
                           CONFLUENT_TELEMETRY_REPORTER_CLASS);
      // Copies every confluent.telemetry. key except those under
      // confluent.telemetry.exporter._local.
      telemetryConfigs.putAll(
          originals.entrySet().stream()
              .filter(
                  e ->
                      e.getKey().startsWith(CONFLUENT_TELEMETRY_PREFIX)
                          && !e.getKey().startsWith(CONFLUENT_TELEMETRY_EXCLUDE_PREFIX))
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
      // Subset partitioning is always on; the partition percentage comes from the instance config.
      telemetryConfigs.put(
              CONFLUENT_TELEMETRY_PREFIX + CLOUD_EXPORTER_PREFIX + SUBSET_PARTITIONER_ENABLED,
              SUBSET_PARTITIONER_ENABLED_DEFAULT);
      // Example: an instance value of "12.5" yields 12.5 here, and no value yields 10.0.
      telemetryConfigs.put(
              CONFLUENT_TELEMETRY_PREFIX + CLOUD_EXPORTER_PREFIX + PRODUCER_SUBSET_PARTITIONER_PARTITION_PERCENTAGE,
              getSubsetPartitionerPercentage(instanceConfig));
      telemetryConfigs.put(
          CONFLUENT_TELEMETRY_PREFIX + CLOUD_EXPORTER_PREFIX + TELEMETRY_REPORTER_CLIENT_ID_CONFIG,
          TELEMETRY_REPORTER_PRODUCER_CLIENT_ID);
    } else if (enabledForCP(originals) && !onCloud) {
      // On-prem copies all confluent.telemetry. keys, including local exporter ones, and pins the
      // resource cluster id to the broker's cluster id.
      telemetryConfigs.put(CommonClientConfigs.METRIC_REPORTER_CLASSES_CONFIG,
              CONFLUENT_TELEMETRY_REPORTER_CLASS);
      // Include all configs with "confluent.telemetry" prefix.
      telemetryConfigs.putAll(
          originals.entrySet().stream()
              .filter(e -> e.getKey().startsWith(CONFLUENT_TELEMETRY_PREFIX))
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
      // Make sure to set the cluster id to whatever the broker cluster id is
      telemetryConfigs.put(
          CommonClientConfigs.METRICS_CONTEXT_PREFIX + "resource.cluster.id",
          clusterId);
      telemetryConfigs.put("metrics.jmx.prefix", "kafka.rest");
    }
    return telemetryConfigs;
  }

  /**
   * A String goes through Double.parseDouble, so "abc" throws NumberFormatException. An Integer
   * such as 20 widens to 20.0. Any other type, such as Long or Float, throws ConfigException.
   */
  @VisibleForTesting
  static double getSubsetPartitionerPercentage(Map<String, Object> instanceConfig) {
    // Type of the config can be a string, an integer, or a double.
    Object subsetPartitionerPercentage = instanceConfig.getOrDefault(SUBSET_PARTITIONER_PERCENTAGE,
            SUBSET_PARTITIONER_PERCENTAGE_DEFAULT);
    if (subsetPartitionerPercentage instanceof String) {
      return Double.parseDouble((String) subsetPartitionerPercentage);
    } else if (subsetPartitionerPercentage instanceof Integer) {
      return ((Integer) subsetPartitionerPercentage).intValue();
    } else if (subsetPartitionerPercentage instanceof Double) {
      return (Double) subsetPartitionerPercentage;
    }

    throw new ConfigException(String.format("%s must be a string, an integer, or a double.",
            SUBSET_PARTITIONER_PERCENTAGE));
  }

  /**
   * Defaults to true. A String is compared case-insensitively, so "TRUE" enables it and "yes"
   * disables it without an error. Types other than String or Boolean throw.
   */
  private static boolean enabledForCP(Map<String, Object> originals) {
    Object enabledForCP = originals.getOrDefault(
            "confluent.reporters.telemetry.auto.enable", true);

    if (enabledForCP instanceof String) {
      return "true".equalsIgnoreCase((String) enabledForCP);
    } else if (enabledForCP instanceof Boolean) {
      return (Boolean) enabledForCP;
    }
    throw new ConfigException(String.format("%s must be a boolean.",
            "confluent.reporters.telemetry.auto.enable"));
  }

  /**
   * Each Rest instance can have the confluent telemetry reporter enabled or not via the
   * 'telemetry.reporter.enabled' configuration. By default, it's disabled.
   */
  private static boolean telemetryEnabledForRest(Map<String, Object> instanceConfig) {
    Object enabledForRest = instanceConfig.getOrDefault(
            REST_TELEMETRY_REPORTER_ENABLED,
            REST_TELEMETRY_REPORTER_ENABLED_DEFAULT);

    // Same case-insensitive string rule as enabledForCP; unlike the enable filter in
    // provideApplications, an unrecognised string such as "yes" means false rather than an error.
    if (enabledForRest instanceof String) {
      return "true".equalsIgnoreCase((String) enabledForRest);
    } else if (enabledForRest instanceof Boolean) {
      return (Boolean) enabledForRest;
    }
    throw new ConfigException(String.format("%s must be a boolean.",
                                            REST_TELEMETRY_REPORTER_ENABLED));
  }
}

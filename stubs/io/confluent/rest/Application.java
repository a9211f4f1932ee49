// Stand-in for Confluent rest-utils' Application, not the real one: it holds no server.
package io.confluent.rest;

/** An application that the broker's HTTP server runs on one listener, or on every one. */
public abstract class Application<T extends RestConfig> {
  private final T config;
  private final String listenerName;

  protected Application(T config, String listenerName) {
    this.config = config;
    this.listenerName = listenerName;
  }

  public T getConfiguration() {
    return config;
  }

  /** The HTTP listener that this application serves, or null for every listener. */
  public String getListenerName() {
    return listenerName;
  }
}

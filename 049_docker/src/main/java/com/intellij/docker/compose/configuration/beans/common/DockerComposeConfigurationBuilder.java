package com.intellij.docker.compose.configuration.beans.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Builds a compose file that overrides services of a main one, in the main file's format: with a "services" section
 * (and the main file's version, if it names one) or, in the first format, with the services at the top. The type
 * parameters are the format's configuration, service and builder types for callers; the file is built as a YAML tree.
 */
public class DockerComposeConfigurationBuilder<C, S, B> {
  private final boolean myServicesSection;
  @Nullable private final String myVersion;
  private final Set<String> myNamedVolumes;
  private final Map<String, Object> myServices = new LinkedHashMap<>();

  /**
   * @param servicesSection whether the services go under "services" (a later format than the first)
   * @param namedVolumes    volumes the services use by name, declared at the top in a later format
   */
  public DockerComposeConfigurationBuilder(boolean servicesSection, @Nullable String version, Set<String> namedVolumes) {
    myServicesSection = servicesSection;
    myVersion = version;
    myNamedVolumes = namedVolumes;
  }

  public DockerComposeServiceBuilder<S, B> addService(String serviceName) {
    Map<String, Object> service = new LinkedHashMap<>();
    myServices.put(serviceName, service);
    return new DockerComposeServiceBuilder<>(service);
  }

  public DockerComposeConfiguration build() {
    Map<String, Object> content = new LinkedHashMap<>();
    if (!myServicesSection) {
      content.putAll(myServices);
      return new Built(content);
    }
    if (myVersion != null) content.put("version", myVersion);
    content.put("services", myServices);
    if (!myNamedVolumes.isEmpty()) {
      Map<String, Object> volumes = new LinkedHashMap<>();
      for (String volume : myNamedVolumes) volumes.put(volume, new LinkedHashMap<>());
      content.put("volumes", volumes);
    }
    return new Built(content);
  }

  /** A built compose file: its YAML tree of maps, lists and scalars. */
  public static final class Built extends DockerComposeConfiguration {
    private final Map<String, Object> myContent;

    private Built(Map<String, Object> content) {
      myContent = content;
    }

    public Map<String, Object> getContent() {
      return myContent;
    }
  }
}

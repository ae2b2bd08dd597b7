/*
 * Compose keys are written straight into one service map that
 * DockerComposeConfigurationBuilder.addService created and still holds, so each call shows in the
 * file that build() produces later. Every with-method goes through one private helper and returns
 * the same builder for chaining. Calling a method twice for the same key replaces the earlier
 * value.
 */
package com.intellij.docker.compose.configuration.beans.common;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumesFrom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills one service of a compose file being built, under compose's keys; a null value leaves its key out.
 */
public class DockerComposeServiceBuilder<S, B> {
  private final Map<String, Object> myService;

  /**
   * The constructor is package-private, so a builder is obtained through addService, which has
   * already put the map under the service's name.
   */
  DockerComposeServiceBuilder(Map<String, Object> service) {
    myService = service;
  }

  private DockerComposeServiceBuilder<S, B> with(String key, Object value) {
    // A null leaves any earlier value for the key in place, while a non-null value replaces it.
    if (value != null) myService.put(key, value);
    return this;
  }

  public DockerComposeServiceBuilder<S, B> withEntrypoint(String... entrypoint) {
    // Each argument becomes one YAML list item; a null array sets nothing.
    return with("entrypoint", entrypoint == null ? null : Arrays.asList(entrypoint));
  }

  /** The entry point as one shell line; an empty line clears the image's entry point. */
  public DockerComposeServiceBuilder<S, B> withEntrypointLine(String entrypoint) {
    return with("entrypoint", entrypoint);
  }

  public DockerComposeServiceBuilder<S, B> withCommand(String... command) {
    return with("command", command == null ? null : Arrays.asList(command));
  }

  public DockerComposeServiceBuilder<S, B> withWorkingDir(String workingDir) {
    return with("working_dir", workingDir);
  }

  public DockerComposeServiceBuilder<S, B> withEnvironment(Map<String, String> environment) {
    // The copy is insertion-ordered, so the YAML keeps the caller's order and later changes to the
    // caller's map do not reach the file.
    return with("environment", environment == null ? null : new LinkedHashMap<>(environment));
  }

  /** Each container as "container:id", read-only ones with ":ro". */
  public DockerComposeServiceBuilder<S, B> withVolumesFrom(DockerVolumesFrom[] volumesFrom) {
    if (volumesFrom == null) return this;
    List<String> values = new ArrayList<>();
    for (DockerVolumesFrom from : volumesFrom) {
      values.add("container:" + from.getContainerId() + (from.isReadOnly() ? ":ro" : ""));
    }
    return with("volumes_from", values);
  }

  /** Each binding as "host:container" (the host side may name a volume). */
  public DockerComposeServiceBuilder<S, B> withBindVolumes(DockerVolumeBinding[] bindings) {
    if (bindings == null) return this;
    List<String> values = new ArrayList<>();
    for (DockerVolumeBinding binding : bindings) {
      values.add(binding.getHostPath() + ":" + binding.getContainerPath());
    }
    return with("volumes", values);
  }

  /** Each port as "[host ip:][published:]target", compose's short form. */
  public DockerComposeServiceBuilder<S, B> withPorts(List<DockerComposePort> ports) {
    if (ports == null) return this;
    List<String> values = new ArrayList<>();
    for (DockerComposePort port : ports) {
      String value = port.getPublished() == null ? String.valueOf(port.getTarget()) : port.getPublished() + ":" + port.getTarget();
      values.add(port.getHostIp() == null ? value : port.getHostIp() + ":" + (port.getPublished() == null ? ":" : "") + value);
    }
    return with("ports", values);
  }

  public DockerComposeServiceBuilder<S, B> withUser(String user) {
    return with("user", user);
  }

  public DockerComposeServiceBuilder<S, B> withRestartPolicy(RestartPolicy restartPolicy) {
    return with("restart", restartPolicy == null ? null : restartPolicy.getName());
  }

  public DockerComposeServiceBuilder<S, B> withStdinOpen(boolean stdinOpen) {
    // The flag is autoboxed, so it is never null and the key is always written, false included.
    return with("stdin_open", stdinOpen);
  }
}

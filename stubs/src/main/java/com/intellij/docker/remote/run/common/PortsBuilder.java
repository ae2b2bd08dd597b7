// Stand-in for the host: collects container port bindings and exposed ports.
package com.intellij.docker.remote.run.common;

import com.intellij.docker.agent.settings.DockerPortBinding;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PortsBuilder {
  private final List<DockerPortBinding> myBindings = new ArrayList<>();
  private final Set<Integer> myExposedPorts = new LinkedHashSet<>();

  public static PortsBuilder builder() {
    return new PortsBuilder();
  }

  /**
   * Unlike addPortBinding, these bindings do not add their container ports to the exposed ports.
   */
  public PortsBuilder addPortBindings(List<? extends DockerPortBinding> bindings) {
    myBindings.addAll(bindings);
    return this;
  }

  /** Publishes the container port on the host port; the container port is exposed too. */
  public PortsBuilder addPortBinding(int containerPort, int hostPort) {
    myBindings.add(new Binding(containerPort, hostPort));
    myExposedPorts.add(containerPort);
    return this;
  }

  public DockerPortBinding[] buildPortBindings() {
    return myBindings.toArray(new DockerPortBinding[0]);
  }

  public Integer[] buildExposedPorts() {
    return myExposedPorts.toArray(new Integer[0]);
  }

  /** One published port. */
  public static final class Binding implements DockerPortBinding {
    private final int myContainerPort;
    private final int myHostPort;

    public Binding(int containerPort, int hostPort) {
      myContainerPort = containerPort;
      myHostPort = hostPort;
    }

    @Override
    public int getContainerPort() {
      return myContainerPort;
    }

    @Override
    public int getHostPort() {
      return myHostPort;
    }
  }
}

// Stand-in for the host: collects volume bindings; a bound volume has the same path on both sides.
package com.intellij.docker.remote.run.common;

import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class VolumesBuilder {
  private final List<DockerVolumeBinding> myBindings = new ArrayList<>();

  public static VolumesBuilder builder() {
    return new VolumesBuilder();
  }

  public VolumesBuilder addBoundVolume(String path) {
    DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl();
    binding.setHostPath(path);
    binding.setContainerPath(path);
    myBindings.add(binding);
    return this;
  }

  public DockerVolumeBinding[] build() {
    return myBindings.toArray(new DockerVolumeBinding[0]);
  }
}

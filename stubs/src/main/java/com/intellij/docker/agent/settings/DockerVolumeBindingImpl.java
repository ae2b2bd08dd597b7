// Stand-in for the host: a volume bound into a container.
package com.intellij.docker.agent.settings;

public class DockerVolumeBindingImpl implements DockerVolumeBinding {
  private String myHostPath;
  private String myContainerPath;

  public DockerVolumeBindingImpl() {
  }

  public DockerVolumeBindingImpl(DockerVolumeBinding binding) {
    myHostPath = binding.getHostPath();
    myContainerPath = binding.getContainerPath();
  }

  @Override
  public String getHostPath() {
    return myHostPath;
  }

  public void setHostPath(String hostPath) {
    myHostPath = hostPath;
  }

  @Override
  public String getContainerPath() {
    return myContainerPath;
  }

  public void setContainerPath(String containerPath) {
    myContainerPath = containerPath;
  }
}

// Stand-in for the host: a project's Docker container settings for remote interpreters (none are kept here).
package com.intellij.docker.remote;

import com.intellij.docker.agent.settings.DockerLink;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each getter returns a new empty collection, false or null, so changes to a returned collection
 * are lost.
 */
public class DockerContainerSettings {
  public static DockerContainerSettings defaultSettings(Project project) {
    return new DockerContainerSettings();
  }

  public List<DockerVolumeBindingImpl> getVolumeBindings() {
    return new ArrayList<>();
  }

  public List<DockerPortBinding> getPortBindings() {
    return new ArrayList<>();
  }

  public boolean isPublishAllPorts() {
    return false;
  }

  public Map<String, String> getEnvVars() {
    return new LinkedHashMap<>();
  }

  public boolean isNetworkDisabled() {
    return false;
  }

  public String getNetworkMode() {
    return null;
  }

  public List<DockerLink> getLinks() {
    return new ArrayList<>();
  }

  public List<String> getExtraHosts() {
    return new ArrayList<>();
  }
}

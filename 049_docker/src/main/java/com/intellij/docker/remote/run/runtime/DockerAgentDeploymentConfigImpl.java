/*
 * Describes how to create a container from an existing image, as a mutable configuration object.
 * Each with method stores its value and returns this, so calls chain; each getter returns what was
 * stored, or null if nothing was set. The constructor sends volume bindings through
 * withVolumeBindings, so bindings given there get the same host path conversion. Several answers
 * are fixed: the source is an image, no image is built, no archive is used, and no JSON,
 * deployment name or file is supplied.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.agent.ArrayMapping;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentSourceType;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLabel;
import com.intellij.docker.agent.settings.DockerLink;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumesFrom;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerAgentDeploymentConfigImpl implements DockerAgentDeploymentConfig {
  private String myImage;
  private DockerVolumeBinding[] myVolumesBinding;
  private String[] myCommand;
  private String myWorkingDir;
  private DockerVolumesFrom[] myVolumesFrom;
  private DockerEnvVar[] myEnvVars;
  private String myContainerName;
  /**
   * Boxed so that null means never set; withPublishAllPorts takes a primitive, so after any call
   * this is non-null.
   */
  private Boolean myPublishAllPorts;
  private DockerPortBinding[] myPortBindings;
  private Integer[] myExposedPorts;
  /**
   * Boxed for the same reason as myPublishAllPorts: null until withNetworkDisabled is called.
   */
  private Boolean myNetworkDisabled;
  private String myNetworkMode;
  private DockerLink[] myLinks;
  private String[] myExtraHosts;
  private String myUser;
  private String[] myEntrypoint;
  private DockerLabel[] myLabels;
  /**
   * A primitive, so it reads false until withStdinOpen(true) is called.
   */
  private boolean myStdinOpen;

  /**
   * The image is stored unchanged and is what getImageTag returns.
   */
  public DockerAgentDeploymentConfigImpl(@NotNull String image, @Nullable DockerVolumeBinding[] volumesBinding) {
    myImage = image;
    withVolumeBindings(volumesBinding);
  }

  @Override
  public String getImageTag() {
    return myImage;
  }

  public String getContainerName() {
    return myContainerName;
  }
  public DockerAgentDeploymentConfigImpl withContainerName(String containerName) {
    myContainerName = containerName;
    return this;
  }

  @Override
  public String getJSON() {
    return null;
  }

  @Override
  public String sourceType() {
    // Returns the enum constant's name as a string rather than the enum itself.
    return DockerAgentSourceType.IMAGE.name();
  }

  /**
   * This, isFileArchive and isCreateContainerOnly are constants: the config only ever asks for a
   * container to be created, never for a build or an archive.
   */
  public boolean isBuildImageOnly() {
    return false;
  }

  public boolean isFileArchive() {
    return false;
  }

  public boolean isCreateContainerOnly() {
    return true;
  }

  public String getUser() {
    return myUser;
  }

  public DockerAgentDeploymentConfigImpl withUser(String user) {
    myUser = user;
    return this;
  }

  public DockerLabel[] getLabels() {
    return myLabels;
  }

  public DockerAgentDeploymentConfigImpl withLabels(DockerLabel[] labels) {
    myLabels = labels;
    return this;
  }

  /** Whether the container is created with its stdin open, for what is written to its process's output stream. */
  public boolean isStdinOpen() {
    return myStdinOpen;
  }

  public DockerAgentDeploymentConfigImpl withStdinOpen(boolean stdinOpen) {
    myStdinOpen = stdinOpen;
    return this;
  }

  public String getDeploymentName() {
    return null;
  }

  public File getFile() {
    return null;
  }

  public DockerPortBinding[] getPortBindings() {
    return myPortBindings;
  }

  public DockerAgentDeploymentConfigImpl withPortBindings(DockerPortBinding[] portBindings) {
    myPortBindings = portBindings;
    return this;
  }

  public Boolean getPublishAllPorts() {
    return myPublishAllPorts;
  }

  public DockerAgentDeploymentConfigImpl withPublishAllPorts(boolean publishAllPorts) {
    myPublishAllPorts = publishAllPorts;
    return this;
  }

  public boolean isPublishAllPorts() {
    return false;
  }

  public DockerAgentDeploymentConfigImpl withExposedPorts(Integer[] exposedPorts) {
    myExposedPorts = exposedPorts;
    return this;
  }

  public Integer[] getExposedPorts() {
    return myExposedPorts;
  }

  public DockerLink[] getLinks() {
    return myLinks;
  }

  public DockerAgentDeploymentConfigImpl withLinks(List<? extends DockerLink> links) {
    // The list must not be null, since its size is read first; the list is turned into an array
    // here, so later changes to the list are not seen.
    myLinks = links.toArray(new DockerLink[links.size()]);
    return this;
  }

  public DockerVolumeBinding[] getVolumeBindings() {
    return myVolumesBinding;
  }

  public DockerAgentDeploymentConfigImpl withVolumeBindings(DockerVolumeBinding[] volumesBinding) {
    // Each binding is mapped to a new DockerVolumeBindingImpl built from it, so the host path is
    // changed only on the new object, not on the caller's binding.
    myVolumesBinding = new ArrayMapping<DockerVolumeBinding, DockerVolumeBinding>() {
      @Override
      protected DockerVolumeBinding mapElement(DockerVolumeBinding element) {
        DockerVolumeBindingImpl newElement = new DockerVolumeBindingImpl(element);
        // A binding without a host path is copied as is; a path that is present is passed through
        // DockerUtil.toUnixPath.
        if (element.getHostPath() != null) {
          newElement.setHostPath(DockerUtil.toUnixPath(element.getHostPath()));
        }
        return newElement;
      }
    }.map(volumesBinding, DockerVolumeBinding.class);
    return this;
  }

  public DockerEnvVar[] getEnvVars() {
    return myEnvVars;
  }

  @NotNull
  private static DockerEnvVar[] createEnvArray(@NotNull Map<String, String> env, boolean passParentEnvironment) {
    List<DockerEnvVar> result = new ArrayList<>();
    for (Map.Entry<String, String> entry : env.entrySet()) {
      String value = entry.getValue();
      if (value != null) {
        String key = entry.getKey();
        // keep the container's own PATH after the given entries
        if (passParentEnvironment && "PATH".equalsIgnoreCase(key)) {
          value = value + ":$PATH";
        }
        DockerEnvVarImpl envVar = new DockerEnvVarImpl();
        envVar.setName(key);
        envVar.setValue(value);
        result.add(envVar);
      }
    }
    return result.toArray(new DockerEnvVar[result.size()]);
  }

  public DockerAgentDeploymentConfigImpl withEnvs(Map<String, String> envs) {
    // Always asks for PATH extension; a null map fails when its entries are read.
    myEnvVars = createEnvArray(envs, true);
    return this;
  }

  /**
   * Stores the array as given, which may be null, and applies no PATH handling, unlike the Map
   * overload.
   */
  public DockerAgentDeploymentConfigImpl withEnvs(@Nullable DockerEnvVar[] envVars) {
    myEnvVars = envVars;
    return this;
  }

  public String[] getEntrypoint() {
    return myEntrypoint;
  }

  /**
   * Varargs: calling with no arguments stores an empty array, not null.
   */
  public DockerAgentDeploymentConfigImpl withEntrypoint(String... entrypoint) {
    myEntrypoint = entrypoint;
    return this;
  }

  public String[] getCommand() {
    return myCommand;
  }

  /**
   * Like withEntrypoint, an empty call stores an empty array rather than clearing the command.
   */
  public DockerAgentDeploymentConfigImpl withCommand(String... command) {
    myCommand = command;
    return this;
  }

  public String getWorkingDir() {
    return myWorkingDir;
  }

  public DockerAgentDeploymentConfigImpl withWorkingDir(String workingDir) {
    myWorkingDir = workingDir;
    return this;
  }

  public DockerVolumesFrom[] getVolumesFrom() {
    return myVolumesFrom;
  }

  /**
   * Stores the array as passed; an empty call gives an empty array.
   */
  public DockerAgentDeploymentConfigImpl withVolumesFrom(DockerVolumesFrom... volumesFrom) {
    myVolumesFrom = volumesFrom;
    return this;
  }

  public Boolean getNetworkDisabled() {
    return myNetworkDisabled;
  }

  public DockerAgentDeploymentConfigImpl withNetworkDisabled(boolean networkDisabled) {
    myNetworkDisabled = networkDisabled;
    return this;
  }

  public String getNetworkMode() {
    return myNetworkMode;
  }

  public DockerAgentDeploymentConfigImpl withNetworkMode(String networkMode) {
    myNetworkMode = networkMode;
    return this;
  }

  public String[] getExtraHosts() {
    return myExtraHosts;
  }

  /**
   * Stored as given; null is accepted and then returned by getExtraHosts.
   */
  public DockerAgentDeploymentConfigImpl withExtraHosts(String[] extraHosts) {
    myExtraHosts = extraHosts;
    return this;
  }
}

// Stand-in for the host: the deployment settings of a project (servers, mappings, auto-upload).
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

public class PublishConfig implements Cloneable {
  /** When files are uploaded to the default server. */
  public enum AutoUploadState {
    NEVER, ALWAYS, ON_EXPLICIT_SAVE
  }

  /** How much the file transfer console reports. */
  public enum TraceLevel {
    ERRORS, BRIEF, DETAILS
  }

  public static PublishConfig getInstance(Project project) {
    return project.getService(PublishConfig.class);
  }

  @Override
  public PublishConfig clone() {
    try {
      return (PublishConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public AutoUploadState getAutoUploadState() {
    return AutoUploadState.NEVER;
  }

  public boolean isAutoUploadExternalChanges() {
    return false;
  }

  public WebServerConfig findDefaultServer() {
    return null;
  }

  public TraceLevel getTraceLevel() {
    return TraceLevel.ERRORS;
  }

  /** The mapping nearest to the local path, and whether the path was found excluded. */
  public Pair<DeploymentPathMapping, Boolean> getNearestMappingForLocal(String localPath, boolean ignoreExcluded, boolean checkDownloadOnly,
                                                                         boolean strict, WebServerConfig server) {
    return Pair.create(null, false);
  }

  public static boolean isRemotePathExcluded(WebServerConfig.RemotePath path, WebServerConfig server, PublishConfig config) {
    return false;
  }
}

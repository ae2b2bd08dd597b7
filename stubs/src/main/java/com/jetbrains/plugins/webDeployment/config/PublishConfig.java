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

  /**
   * The mapping nearest to the local path, with a note on exclusion. The parts call it expecting different element types (a
   * mapping or a file object, an exclusion flag or text), so both are left to the caller; no mapping is found here.
   */
  public <M, E> Pair<M, E> getNearestMappingForLocal(String localPath, boolean ignoreExcluded, boolean checkDownloadOnly,
                                                      boolean strict, WebServerConfig server) {
    return Pair.create(null, null);
  }

  public <M, E> Pair<M, E> getNearestMappingForLocal(String localPath, boolean ignoreExcluded, boolean checkDownloadOnly,
                                                      boolean strict, WebServerConfig server, boolean ignoreExcludedPaths) {
    return Pair.create(null, null);
  }

  /** The mappings lying below a local path (none here). */
  public Pair<java.util.List<DeploymentPathMapping>, String> getChildMappingsForLocal(String localPath, boolean ignoreExcluded, boolean strict,
                                                                                      WebServerConfig server) {
    return Pair.create(java.util.Collections.emptyList(), null);
  }

  /** The local file a remote file is mapped to (none here). */
  public Pair<com.intellij.openapi.vfs.VirtualFile, String> getNearestMappingDeploy2Local(org.apache.commons.vfs2.FileObject remoteFile,
                                                                                          boolean ignoreExcluded, Deployable deployable) {
    return Pair.create(null, null);
  }

  /** The remote files below a remote folder that are mapped to local ones (none here). */
  public Pair<java.util.List<org.apache.commons.vfs2.FileObject>, String> getChildMappingsDeploy2Local(org.apache.commons.vfs2.FileObject remoteFile,
                                                                                                      Deployable deployable) {
    return Pair.create(java.util.Collections.emptyList(), null);
  }

  /** The id and name of the default server. */
  public Pair<String, String> getDefaultServerIdAndName() {
    WebServerConfig server = findDefaultServer();
    return server == null ? Pair.create(null, null) : Pair.create(server.getId(), server.getName());
  }

  public static boolean isRemotePathExcluded(WebServerConfig.RemotePath path, WebServerConfig server, PublishConfig config) {
    return false;
  }

  private String myExcludeMask = "";

  public void setStopOnFirstError(boolean stopOnFirstError) {
  }

  public void setCreateEmptyDirectories(boolean createEmptyDirectories) {
  }

  public void setOverwriteAll(boolean overwriteAll) {
  }

  public void setPromptOnLocalOverwrite(boolean promptOnLocalOverwrite) {
  }

  public void setDeleteMissingItems(boolean deleteMissingItems) {
  }

  public void setPathMappings(String serverId, java.util.List<DeploymentPathMapping> mappings) {
  }

  public String getExcludeMask() {
    return myExcludeMask;
  }

  public void setExcludeMask(String excludeMask) {
    myExcludeMask = excludeMask;
  }
}

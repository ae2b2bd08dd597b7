// Stand-in for the host: the settings of a remote GlassFish server.
package com.intellij.javaee.oss.glassfish.server;

public class GlassfishRemoteModel extends GlassfishServerModel {
  public String CLUSTER_NAME;

  public String getAdminServerHost() {
    return null;
  }

  public int getAdminServerPort() {
    return 0;
  }

  public boolean isDeployOnCluster() {
    return false;
  }

  public boolean isUploadWithGlassfish() {
    return false;
  }

  public String prepareDeployment(String sourcePath, boolean force) throws Exception {
    return sourcePath;
  }
}

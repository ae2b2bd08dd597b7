/*
 * Common admin server for GlassFish 3 and later. It loads the agent class that a subclass names
 * from the glassfish3 specifics jar. Calls to start are redirected to a remote model's admin host
 * and port. Init parameters carry the security flag and, unless deploying to a cluster, the
 * virtual server. For each deployment it derives a name and a set of deploy parameters from the
 * server model and the deployment model. Both the server model and the deployment model are cast
 * to GlassFish-specific types, and the code depends on those casts holding.
 */
package com.intellij.javaee.oss.glassfish.admin;

import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.oss.admin.JavaeeAdminStartCallback;
import com.intellij.javaee.oss.admin.JavaeeAgentAdminServerBase;
import com.intellij.javaee.oss.agent.AgentProxyFactory;
import com.intellij.javaee.oss.agent.ParametersMap;
import com.intellij.javaee.oss.glassfish.server.GlassfishExtensions;
import com.intellij.javaee.oss.glassfish.server.GlassfishRemoteModel;
import com.intellij.javaee.oss.glassfish.server.GlassfishServerModel;
import com.intellij.javaee.oss.server.JavaeeDeploymentModelWithContext;
import com.intellij.javaee.oss.server.JavaeeDeploymentProvider;
import com.intellij.javaee.oss.server.JavaeeServerInstanceImpl;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.packaging.artifacts.Artifact;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Glassfish3AdminServerBase extends JavaeeAgentAdminServerBase {
  private static final String SPECIFICS_MODULE_NAME = "idea-glassfish-srv3";
  private static final String SPECIFICS_JAR_PATH = "specifics/glassfish3-specifics.jar";
  /**
   * Sent to the agent as "is.secured" in the init parameters.
   */
  private final boolean mySecured;
  /**
   * Used by start and setupInitParameters. setupDeployParameters reads the deployment's own server
   * model instead.
   */
  private final GlassfishServerModel myServerModel;
  /**
   * When true, every deployment sends specify.name as true. When false, only deployments without
   * an artifact do.
   */
  private final boolean mySpecifyName;

  protected Glassfish3AdminServerBase(final AgentProxyFactory agentProxyFactory, List<File> libraries, final String agentClassName,
                                      boolean secured, GlassfishServerModel serverModel, boolean specifyName) throws Exception {
    super(agentProxyFactory, libraries, Collections.<File>emptyList(),
          SPECIFICS_MODULE_NAME, SPECIFICS_JAR_PATH, agentClassName);
    mySecured = secured;
    myServerModel = serverModel;
    mySpecifyName = specifyName;
  }

  @Override
  public void start(String host, int port, String username, String password, JavaeeAdminStartCallback callback) throws Exception {
    // For remote servers the host and port passed in are ignored in favour of the model's admin
    // server address.
    if (myServerModel instanceof GlassfishRemoteModel) {
      GlassfishRemoteModel model = (GlassfishRemoteModel)myServerModel;
      host = model.getAdminServerHost();
      port = model.getAdminServerPort();
    }
    super.start(host, port, username, password, callback);
  }

  @Override
  @NotNull
  protected String getDeploymentName(DeploymentModel deployment, File source) {
    // A name defined by the facet wins over anything derived from the file.
    String appName = JavaeeDeploymentProvider.getFacetDefinedDeploymentName(deployment);
    if (appName != null) {
      return appName;
    }

    String sourceFilename = source.getName();
    final Artifact artifact = deployment.getArtifact();
    // The extension is stripped only when it is valid for the artifact's type. For example,
    // "shop.war" from a web artifact gives "shop", while a name with an unrecognized extension, or
    // any source without an artifact, is kept whole.
    if (artifact != null && GlassfishExtensions.getInstance().isValidExtension(artifact.getArtifactType(), FileUtilRt.getExtension(sourceFilename))) {
      return FileUtil.getNameWithoutExtension(sourceFilename);
    }
    return sourceFilename;
  }

  @Override
  protected void setupInitParameters(final ParametersMap initParameters) {
    initParameters.put("is.secured", Boolean.toString(mySecured));
    // A cluster target means no single virtual server applies, so the virtual.server entry is left
    // out of the parameters entirely.
    boolean cluster = myServerModel instanceof GlassfishRemoteModel &&
                      ((GlassfishRemoteModel)myServerModel).isDeployOnCluster();
    if (!cluster) {
      initParameters.put("virtual.server", myServerModel.getVirtualServer());
    }
  }

  @Override
  protected void setupDeployParameters(DeploymentModel deployment, File source, final ParametersMap deployParameters) throws Exception {
    // Throws ClassCastException unless the deployment's server model is a GlassfishServerModel.
    // The same applies to the cast of the deployment itself below.
    GlassfishServerModel serverModel = (GlassfishServerModel)deployment.getCommonModel().getServerModel();
    String sourcePath = source.getAbsolutePath();
    boolean useGlassfishUpload = false;
    if (serverModel instanceof GlassfishRemoteModel) {
      GlassfishRemoteModel remoteServerModel = (GlassfishRemoteModel)serverModel;
      if (remoteServerModel.isDeployOnCluster()) {
        deployParameters.put("deploy.target", remoteServerModel.CLUSTER_NAME);
      }
      // With GlassFish upload, the upload flag becomes true only for a remote deployment, and the
      // source path stays local. Otherwise prepareDeployment supplies the path that the agent will
      // deploy from.
      if (remoteServerModel.isUploadWithGlassfish()) {
        useGlassfishUpload = JavaeeServerInstanceImpl.isRemote(deployment);
      } else {
        sourcePath = remoteServerModel.prepareDeployment(sourcePath, false);
      }
    }
    // For a non-remote server model, upload stays false and the source is the local absolute path.
    deployParameters.put("use.glassfish.upload", Boolean.toString(useGlassfishUpload));
    deployParameters.put("keep.sessions", Boolean.toString(serverModel.PRESERVE));
    deployParameters.put("compatibility", Boolean.toString(serverModel.COMPATIBILITY));
    final JavaeeDeploymentModelWithContext glassfishDeployment = (JavaeeDeploymentModelWithContext)deployment;
    deployParameters.put("is.default.context.root", Boolean.toString(glassfishDeployment.isDefaultContextRoot()));
    deployParameters.put("context.root", glassfishDeployment.getContextRoot());
    deployParameters.put("source.path", sourcePath);
    // A deployment without an artifact always gets an explicit name, whatever the constructor flag
    // says.
    boolean specifyName = mySpecifyName || deployment.getArtifact() == null;
    deployParameters.put("specify.name", Boolean.toString(specifyName));
  }
}

/*
 * Admin server for GlassFish 2 that drives deployment through the Glassfish2Agent loaded from the
 * glassfish2 specifics jar. It names each deployment after its source file or directory. It sends
 * the agent one deploy flag that says whether a context root must be supplied. That flag is true
 * only for remote deployments whose first web descriptor found in the artifact's facets leaves the
 * context root empty.
 */
package com.intellij.javaee.oss.glassfish.admin;

import com.intellij.javaee.artifact.JavaeeArtifactUtil;
import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.facet.JavaeeFacet;
import com.intellij.javaee.oss.admin.JavaeeAgentAdminServerBase;
import com.intellij.javaee.oss.agent.AgentProxyFactory;
import com.intellij.javaee.oss.agent.ParametersMap;
import com.intellij.javaee.oss.glassfish.GlassfishUtil;
import com.intellij.javaee.oss.glassfish.model.GlassfishWebRoot;
import com.intellij.javaee.oss.server.JavaeeServerInstanceImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.packaging.artifacts.Artifact;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Glassfish2AdminServerImpl extends JavaeeAgentAdminServerBase {
  private static final String SPECIFICS_MODULE_NAME = "idea-glassfish-srv2";
  private static final String SPECIFICS_JAR_PATH = "specifics/glassfish2-specifics.jar";
  public Glassfish2AdminServerImpl(final AgentProxyFactory agentProxyFactory, List<File> libraries) throws Exception {
    super(
      agentProxyFactory, libraries, Collections.<File>emptyList(),
      SPECIFICS_MODULE_NAME, SPECIFICS_JAR_PATH, "com.intellij.javaee.oss.glassfish.agent.Glassfish2Agent"
    );
  }

  /**
   * A directory keeps its whole name, while a file loses its extension. For example, an archive
   * "shop.war" becomes "shop", but an exploded directory "shop.war" stays "shop.war".
   */
  @NotNull
  @Override
  protected String getDeploymentName(DeploymentModel deployment, File source) {
    final String name = source.isDirectory() ? source.getName() : FileUtil.getNameWithoutExtension(source);
    return name;
  }

  @Override
  protected void setupDeployParameters(DeploymentModel deployment, File source, final ParametersMap deployParameters) {
    // The Boolean is sent as the string "true" or "false", because the parameters map carries
    // strings.
    deployParameters.put("need.context.root", isNeedContextRoot(deployment).toString());
  }

  /**
   * Starts at false and returns false for local deployments, for deployments without an artifact,
   * and when no included facet has a GlassFish web descriptor. A Ref holds the result because the
   * anonymous Runnable cannot assign a local variable.
   */
  private static Boolean isNeedContextRoot(DeploymentModel deployment) {
    final Ref<Boolean> resultRef = new Ref<Boolean>(false);
    if (JavaeeServerInstanceImpl.isRemote(deployment)) {
      final Project project = deployment.getCommonModel().getProject();
      final Artifact artifact = deployment.getArtifact();
      if (artifact != null) {
        for (JavaeeFacet facet : JavaeeArtifactUtil.getInstance().getFacetsIncludedInArtifact(project, artifact, null)) {
          final GlassfishWebRoot web = GlassfishUtil.getWebRoot(facet);
          if (web != null) {
            // The web descriptor's context-root value is read inside a read action, since
            // descriptor model elements are read under the application read lock.
            ApplicationManager.getApplication().runReadAction(new Runnable() {
              public void run() {
                if (StringUtil.isEmpty(web.getContextRoot().getValue())) {
                  resultRef.set(true);
                }
              }
            });
            // Only the first facet with a web descriptor decides the result, whether or not its
            // context root turned out to be empty.
            break;
          }
        }
      }
    }
    return resultRef.get();
  }
}

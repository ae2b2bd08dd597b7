/*
 * Exercises the GlassFish admin server implementations for versions 2, 3 and 3.1 by giving them
 * stub models and reading back the deployment names and parameter maps they produce. Two helpers
 * build the stubs. The common helper wraps a server model in a CommonModel that has no project or
 * deployment settings. The deployment helper adds a fixed context root on top of that, and a null
 * root counts as the default one. Each test makes one setup call and then compares the keys and
 * values left in a ParametersMap.
 */
package com.intellij.javaee.oss.glassfish.admin;

import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.deployment.DeploymentSettings;
import com.intellij.javaee.oss.agent.ParametersMap;
import com.intellij.javaee.oss.glassfish.server.GlassfishRemoteModel;
import com.intellij.javaee.oss.glassfish.server.GlassfishServerModel;
import com.intellij.javaee.oss.server.JavaeeDeploymentModelWithContext;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.javaee.run.configuration.ServerModel;
import com.intellij.openapi.project.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class GlassfishAdminServersTest {
  /**
   * The anonymous CommonModel answers only the server model, and its project and deployment
   * settings are null, so each path tried here has to run without them.
   */
  private static CommonModel common(ServerModel serverModel) {
    return new CommonModel() {
      @Override public Project getProject() { return null; }
      @Override public ServerModel getServerModel() { return serverModel; }
      @Override public DeploymentSettings getDeploymentSettings() { return null; }
    };
  }

  private static JavaeeDeploymentModelWithContext deployment(ServerModel serverModel, String contextRoot) {
    return new JavaeeDeploymentModelWithContext(common(serverModel), null) {
      // A null context root also means "use the default", and the cluster test relies on that to
      // get is.default.context.root set to "true".
      @Override public boolean isDefaultContextRoot() { return contextRoot == null; }
      @Override public String getContextRoot() { return contextRoot; }
    };
  }

  @Test
  void glassfish2NamesArchivesWithoutExtensionAndLocalDeploymentsNeedNoContextRoot(@TempDir File dir) throws Exception {
    Glassfish2AdminServerImpl server = new Glassfish2AdminServerImpl(null, List.of());
    // For a path that does not exist yet, the version 2 server drops the ".war" extension; once
    // the same path is made a directory, the full name "app.war" is kept.
    assertEquals("app", server.getDeploymentName(null, new File(dir, "app.war")));
    File exploded = new File(dir, "app.war");
    assertTrue(exploded.mkdir());
    assertEquals("app.war", server.getDeploymentName(null, exploded));
    ParametersMap parameters = new ParametersMap();
    server.setupDeployParameters(new DeploymentModel(common(null), null), exploded, parameters);
    // An exploded directory deployed through a plain DeploymentModel yields exactly one entry, so
    // no source path, name or context root is sent.
    assertEquals(Map.of("need.context.root", "false"), parameters);
  }

  @Test
  void glassfish3KeepsTheFileNameWhenNoArtifactSaysOtherwise() throws Exception {
    Glassfish3AdminServerImpl server = new Glassfish3AdminServerImpl(null, List.of(), false, new GlassfishServerModel());
    // Unlike version 2, version 3 keeps the extension when the deployment model has no artifact
    // that names the deployment.
    assertEquals("app.war", server.getDeploymentName(new DeploymentModel(common(null), null), new File("/tmp/app.war")));
  }

  @Test
  void initParametersSendTheVirtualServerUnlessDeployingOnACluster() throws Exception {
    GlassfishServerModel local = new GlassfishServerModel() {
      @Override public String getVirtualServer() { return "server"; }
    };
    ParametersMap init = new ParametersMap();
    // A secured local server puts both is.secured and the model's virtual server into the init
    // parameters.
    new Glassfish31AdminServerImpl(null, List.of(), true, local, false).setupInitParameters(init);
    assertEquals(Map.of("is.secured", "true", "virtual.server", "server"), init);

    GlassfishRemoteModel cluster = new GlassfishRemoteModel() {
      @Override public boolean isDeployOnCluster() { return true; }
    };
    // The map is cleared so the second assertion sees only what the cluster setup writes.
    init.clear();
    new Glassfish3AdminServerImpl(null, List.of(), false, cluster).setupInitParameters(init);
    // A remote model deploying on a cluster gets only the security flag, with no virtual.server
    // entry.
    assertEquals(Map.of("is.secured", "false"), init);
  }

  @Test
  void deployParametersOfALocalServer() throws Exception {
    GlassfishServerModel model = new GlassfishServerModel();
    // Setting PRESERVE to true shows up as keep.sessions "true" in the deploy parameters.
    model.PRESERVE = true;
    ParametersMap parameters = new ParametersMap();
    File source = new File("/tmp/app.war");
    new Glassfish31AdminServerImpl(null, List.of(), false, model, false).setupDeployParameters(deployment(model, "/shop"), source, parameters);
    assertEquals("false", parameters.get("use.glassfish.upload"));
    assertEquals("true", parameters.get("keep.sessions"));
    assertEquals("false", parameters.get("compatibility"));
    assertEquals("false", parameters.get("is.default.context.root"));
    assertEquals("/shop", parameters.get("context.root"));
    // The source path is the absolute path of the local file when no remote staging is involved.
    assertEquals(source.getAbsolutePath(), parameters.get("source.path"));
    // No artifact: a name is always sent.
    assertEquals("true", parameters.get("specify.name"));
    // Without a cluster, no deploy.target key is written at all.
    assertFalse(parameters.containsKey("deploy.target"));
  }

  @Test
  void remoteClusterDeploymentTargetsTheClusterAndUsesThePreparedPath() throws Exception {
    GlassfishRemoteModel model = new GlassfishRemoteModel() {
      @Override public boolean isDeployOnCluster() { return true; }
      // The path returned by prepareDeployment, not the local file path, is what ends up in
      // source.path.
      @Override public String prepareDeployment(String sourcePath, boolean force) { return "/remote/staging/app.war"; }
    };
    model.CLUSTER_NAME = "cluster1";
    ParametersMap parameters = new ParametersMap();
    new Glassfish3AdminServerImpl(null, List.of(), false, model).setupDeployParameters(deployment(model, null), new File("/tmp/app.war"), parameters);
    // CLUSTER_NAME becomes the deploy target when the model deploys on a cluster.
    assertEquals("cluster1", parameters.get("deploy.target"));
    assertEquals("/remote/staging/app.war", parameters.get("source.path"));
    assertEquals("true", parameters.get("is.default.context.root"));
  }
}

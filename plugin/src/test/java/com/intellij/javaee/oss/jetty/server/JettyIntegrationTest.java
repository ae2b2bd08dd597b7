/*
 * Checks the Jetty integration inside a running IDE environment. The areas covered are the
 * integration instance and its registered run configuration type, template name parsing, the files
 * a valid Jetty home needs, the single context deployment method, and a local run configuration
 * that starts a real java process. The run configuration type is fetched from the
 * "com.intellij.configurationType" extension point, so these tests depend on the plugin being
 * registered. Context deployment writes an XML file into the local model's session contexts
 * folder, and undeploy removes it again. The launched process is destroyed as soon as its handler
 * is available, since only its command line is compared.
 */
package com.intellij.javaee.oss.jetty.server;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.javaee.deployment.DeploymentMethod;
import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.deployment.DeploymentSettings;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.javaee.run.configuration.ServerModel;
import com.intellij.javaee.run.configuration.ServerRunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.javaee.oss.descriptor.JavaeeWebDescriptor;
import com.intellij.javaee.oss.jetty.model.JettyWebRootElement;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JettyIntegrationTest {
  private static JettyIntegration integration() {
    // getInstance is cast down so the tests can reach JettyIntegration's own methods; the cast
    // fails if a different integration is registered.
    return (JettyIntegration)JettyIntegration.getInstance();
  }

  @Test
  void integrationAndRunConfigurationTypeAreJoined() {
    assertNotNull(JettyIntegration.getInstance());
    assertInstanceOf(JavaeeWebDescriptor.class, integration().getDescriptorsManager().getItem(JettyWebRootElement.class));
    // The type is looked up by its class among all registered configuration types, and
    // findExtensionOrFail throws if it is absent.
    JettyConfiguration type = ExtensionPointName.<ConfigurationType>create("com.intellij.configurationType").findExtensionOrFail(JettyConfiguration.class);
    assertEquals("JettyConfiguration", type.getId());
    assertTrue(type.isJavaStartupPolicy());
    assertInstanceOf(JettyStartupPolicy.class, type.createJavaStartupPolicy());
    // Only the Java startup policy is provided, and asking for the plain startup policy throws.
    assertThrows(UnsupportedOperationException.class, type::createStartupPolicy);
    assertInstanceOf(JettyLocalModel.class, type.createLocalModel());
    assertInstanceOf(JettyRemoteModel.class, type.createRemoteModel());
  }

  @Test
  void templateNameAndVersion() {
    JettyIntegration jetty = integration();
    // Template names of the form name_major_minor.xml yield "major.minor" as the version, so
    // "jetty-web_7_0.xml" gives "7.0" and the name part "jetty-web".
    assertEquals("7.0", jetty.getVersionFromTemplate("jetty-web_7_0.xml"));
    assertEquals("6.1", jetty.getVersionFromTemplate("jetty-web_6_1.xml"));
    assertEquals("jetty-web", jetty.getNameFromTemplate("jetty-web_7_0.xml"));
    // Names that do not match are returned unchanged, including a two-digit major version.
    assertEquals("jetty-web.xml", jetty.getVersionFromTemplate("jetty-web.xml"));
    assertEquals("jetty-web_10_0.xml", jetty.getVersionFromTemplate("jetty-web_10_0.xml"));
    assertEquals("jetty-web.xml", jetty.getNameFromTemplate("jetty-web.xml"));
  }

  @Test
  void serverHomeNeedsStartJarAndJettyScript(@TempDir File home) throws Exception {
    JettyIntegration jetty = integration();
    assertTrue(new File(home, "start.jar").createNewFile());
    // A home with start.jar but no bin/jetty.sh is refused, so both files are required; once they
    // exist, the check passes even with a null version.
    assertThrows(Exception.class, () -> jetty.checkValidServerHome(home.getPath(), "9.4"));
    assertTrue(new File(home, "bin").mkdir());
    assertTrue(new File(home, "bin/jetty.sh").createNewFile());
    jetty.checkValidServerHome(home.getPath(), null);

    List<File> locations = new ArrayList<>();
    jetty.addLibraryLocations(home.getPath(), locations);
    // The only library location added is the home's lib folder, whether or not it exists.
    assertEquals(List.of(new File(home, "lib")), locations);
  }

  @Test
  void contextDeploymentIsTheOnlyMethod() {
    // Both values of the legacy flag give the same answer: the default method alone.
    for (boolean legacy : new boolean[]{false, true}) {
      DeploymentMethod[] methods = integration().getDeploymentProvider(legacy).getAvailableMethods();
      assertArrayEquals(new DeploymentMethod[]{JettyIntegration.DEFAULT_DEPLOYMENT_METHOD}, methods);
    }
    JettyContextDeploymentMethod method = (JettyContextDeploymentMethod)JettyIntegration.DEFAULT_DEPLOYMENT_METHOD;
    // The method reports exactly two remote target names, in the order CONTEXT, STAGING.
    assertEquals(List.of("CONTEXT", "STAGING"), new ArrayList<>(method.getRequiredRemoteTargetNames()));
    // A source this method never deployed cannot be undeployed.
    assertFalse(method.undeploy(null, new File("/tmp/never-deployed.war"), new JettyLocalModel()));
  }

  @Test
  void deployingAContextWritesItsFileIntoTheContextsFolderOfTheModel(@TempDir File dir) throws Exception {
    JettyConfiguration type = ExtensionPointName.<ConfigurationType>create("com.intellij.configurationType").findExtensionOrFail(JettyConfiguration.class);
    JettyLocalModel local = (JettyLocalModel)type.createLocalModel();
    // The stub hands back the same local model the type created, so the deployment writes into
    // that model's contexts folder.
    CommonModel common = new CommonModel() {
      @Override public Project getProject() { return ProjectManager.getInstance().getDefaultProject(); }
      @Override public ServerModel getServerModel() { return local; }
      @Override public DeploymentSettings getDeploymentSettings() { return null; }
    };
    DeploymentModel deployment = integration().createNewDeploymentModel(common, () -> true);
    JettyContextDeploymentMethod method = (JettyContextDeploymentMethod)JettyIntegration.DEFAULT_DEPLOYMENT_METHOD;
    File war = new File(dir, "app.war");
    // The war file is never created, yet deploy still returns true, because only its path goes
    // into the context file.
    assertTrue(method.deploy(deployment, war, local));
    // The context file is named after the war without its extension, so app.war gives app.xml; the
    // context path "/app" follows the same rule.
    String context = Files.readString(new File(local.getSessionTemporalContextsFolder(), "app.xml").toPath());
    assertTrue(context.contains("<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"http://www.eclipse.org/jetty/configure.dtd\">"), context);
    // The file must end with the Configure element for a WebAppContext, where contextPath is set
    // before war and war holds the absolute path.
    assertTrue(context.endsWith("<Configure class=\"org.eclipse.jetty.webapp.WebAppContext\"><Set name=\"contextPath\">/app</Set>"
                                + "<Set name=\"war\">" + war.getAbsolutePath() + "</Set></Configure>"), context);
    // Undeploying the same source returns true and deletes app.xml, the counterpart of the earlier
    // false result for an unknown source.
    assertTrue(method.undeploy(deployment, war, local));
    assertFalse(new File(local.getSessionTemporalContextsFolder(), "app.xml").exists());
  }

  /** A local Jetty run configuration made by the registered type starts Jetty from its home, once the integration accepts the home. */
  @Test
  void aLocalRunConfigurationStartsTheStartupPolicysCommandLineForAValidHome(@TempDir File home) throws Exception {
    JettyConfiguration type = ExtensionPointName.<ConfigurationType>create("com.intellij.configurationType").findExtensionOrFail(JettyConfiguration.class);
    // The order of factories matters: index 0 yields a local model and index 1 a remote one.
    ConfigurationFactory[] factories = type.getConfigurationFactories();
    Project project = ProjectManager.getInstance().getDefaultProject();
    assertInstanceOf(JettyRemoteModel.class, ((CommonModel)factories[1].createTemplateConfiguration(project)).getServerModel());
    ServerRunConfiguration local = (ServerRunConfiguration)factories[0].createTemplateConfiguration(project);
    assertInstanceOf(JettyLocalModel.class, local.getServerModel());
    ExecutionEnvironment environment = new ExecutionEnvironment(() -> local);
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();

    // a folder without Jetty's start.jar is refused
    local.setServerHome(home.getPath());
    // With an empty home, getState throws before any process starts, and the message names
    // start.jar.
    ExecutionException refused = assertThrows(ExecutionException.class, () -> local.getState(executor, environment));
    assertTrue(refused.getMessage().contains("start.jar"), refused.getMessage());

    assertTrue(new File(home, "start.jar").createNewFile());
    assertTrue(new File(home, "bin").mkdir());
    assertTrue(new File(home, "bin/jetty.sh").createNewFile());
    // The state is executed with a runner that overrides nothing, and the handler it returns is an
    // OSProcessHandler.
    ExecutionResult result = local.getState(executor, environment).execute(executor, new ProgramRunner() { });
    OSProcessHandler handler = (OSProcessHandler)result.getProcessHandler();
    // The process is destroyed at once, since only its command line is checked afterwards.
    handler.destroyProcess();
    // The expected command joins four parts with single spaces: the current JVM's bin/java,
    // -Djetty.home set to the home, "-jar", then the home's start.jar. For a home of /h, that
    // gives ".../bin/java -Djetty.home=/h -jar /h/start.jar".
    assertEquals(String.join(" ", new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djetty.home=" + home.getPath(), "-jar",
                             new File(home, "start.jar").getPath()),
                 handler.getCommandLine());
  }
}

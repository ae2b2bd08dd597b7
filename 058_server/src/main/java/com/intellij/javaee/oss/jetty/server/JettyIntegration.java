/*
 * Describes Jetty as an application server integration: its display name and icon, the jetty-web
 * descriptor type, and how a server home is checked. It also sets where libraries are searched and
 * how template file names map to a name and a version. It offers a single deployment method, the
 * context-file based one. It creates the Jetty deployment model, the context settings editor, the
 * server helper and the server editor. getInstance looks up the registered instance through
 * AppServerIntegrationsManager rather than constructing one.
 */
package com.intellij.javaee.oss.jetty.server;

import com.intellij.javaee.appServerIntegrations.ApplicationServerPersistentDataEditor;
import com.intellij.javaee.deployment.DeploymentMethod;
import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.deployment.DeploymentProvider;
import com.intellij.javaee.deployment.DeploymentSource;
import com.intellij.javaee.facet.JavaeeFacet;
import com.intellij.javaee.openapi.ex.AppServerIntegrationsManager;
import com.intellij.javaee.oss.descriptor.JavaeeDescriptorsManager;
import com.intellij.javaee.oss.descriptor.JavaeeWebDescriptor;
import com.intellij.javaee.oss.jetty.JettyBundle;
import com.intellij.javaee.oss.jetty.JettyIcons;
import com.intellij.javaee.oss.jetty.JettyUtil;
import com.intellij.javaee.oss.jetty.model.JettyWebRootElement;
import com.intellij.javaee.oss.server.JavaeeDeploymentModelContextEditor;
import com.intellij.javaee.oss.server.JavaeeDeploymentProvider;
import com.intellij.javaee.oss.server.JavaeeIntegration;
import com.intellij.javaee.oss.server.JavaeePersistentData;
import com.intellij.javaee.oss.server.JavaeeServerHelper;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.util.Function;

import java.io.File;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JettyIntegration extends JavaeeIntegration {
  @NonNls
  private static final String LIB_FOLDER = "lib";
  /**
   * One shared instance serves as both the default and the only available deployment method, so
   * its source-to-context-file map is shared by every deployment made through this class.
   */
  private static JettyDeploymentMethod CONTEXT_DEPLOYMENT_METHOD = new JettyContextDeploymentMethod();

  public static JettyDeploymentMethod DEFAULT_DEPLOYMENT_METHOD = CONTEXT_DEPLOYMENT_METHOD;

  private static DeploymentMethod[] ourDeploymentMethods = {CONTEXT_DEPLOYMENT_METHOD};

  public static JavaeeIntegration getInstance() {
    return AppServerIntegrationsManager.getInstance().getIntegration(JettyIntegration.class);
  }

  @NotNull
  public String getName() {
    return JettyBundle.getText("JettyIntegration.name");
  }

  @NotNull
  public Icon getIcon() {
    return JettyIcons.getInstance().getIcon("/resources/jetty16x16.png");
  }

  @NotNull
  public Icon getBigIcon() {
    return JettyIcons.getInstance().getIcon("/resources/jetty16x16.png");
  }

  protected void collectDescriptors(final JavaeeDescriptorsManager descriptorsManager) {
    // Registers JettyWebRootElement as the root of the "jetty-web" web descriptor;
    // JettyContextDeploymentMethod looks the descriptor up by this class to find a template.
    descriptorsManager.addItem(JavaeeWebDescriptor.class, JettyWebRootElement.class, "jetty-web");
  }

  @Nullable
  @NonNls
  public String getNameFromTemplate(String templateFileName) {
    // Takes the text before the first underscore, e.g. "jetty-web_6_1.xml" gives "jetty-web"; a
    // name without underscores comes back whole.
    return templateFileName.split("_")[0];
  }

  @Nullable
  @NonNls
  public String getVersionFromTemplate(String templateFileName) {
    // Where the name has the form word_digit_char.xml, that part is replaced by the digit and char
    // joined with a dot, e.g. "jetty-web_6_1.xml" gives "6.1"; text that does not match is
    // returned as is, not null.
    return templateFileName.replaceAll("[\\w-]+_(\\d)_(.)\\.xml", "$1.$2");
  }

  @NotNull
  public String getServerVersion(JavaeePersistentData persistentData) throws Exception {
    final String s = JettyServerVersionConfig.get(persistentData);
    return s;
  }

  public void checkValidServerHome(String serverRootFolder, String version) throws Exception {
    // The server root is checked for start.jar and bin/jetty.sh.
    checkFile(serverRootFolder, "start.jar");
    checkFile(serverRootFolder, "bin/jetty.sh");
  }

  protected void addLibraryLocations(String libPath, List<File> locations) {
    // Libraries are looked up only in the lib folder under the given path.
    locations.add(new File(libPath, LIB_FOLDER));
  }

  protected boolean allLibrariesFound(Collection<String> classes, Function<String, String> classToLocationPathMap) {
    return allLibrariesExceptEjbFound(classes, classToLocationPathMap);
  }
  
  public DeploymentProvider getDeploymentProvider(boolean forLegacyDeployment) {
    // A new provider is created on each call, but it always offers the same static methods array
    // whatever forLegacyDeployment is.
    return new JavaeeDeploymentProvider() {
      public DeploymentMethod[] getAvailableMethods() {
        return ourDeploymentMethods;
      }
    };
  }

  public SettingsEditor<DeploymentModel> createAdditionalDeploymentSettingsEditor(final CommonModel commonModel, final DeploymentSource deploymentSource) {
    // The raw cast adapts the context editor to SettingsEditor<DeploymentModel>; the editor gets a
    // factory that builds a fresh JettyDeploymentModel for the given common model and source.
    return (SettingsEditor)new JavaeeDeploymentModelContextEditor(() -> createNewDeploymentModel(commonModel, deploymentSource),
                                                                  JettyBundle.getText("JettyIntegration.contextEditorCaption"));
  }

  public DeploymentModel createNewDeploymentModel(CommonModel commonModel, DeploymentSource deploymentSource) {
    // JettyContextDeploymentMethod casts deployment models to JettyDeploymentModel, so models
    // passed to it must come from this factory.
    return new JettyDeploymentModel(commonModel, deploymentSource);
  }

  protected JavaeeServerHelper createServerHelper() {
    return new JettyServerHelper();
  }

  public ApplicationServerPersistentDataEditor createNewServerEditor() {
    return new JettyPersistentDataEditor();
  }

  @Nullable
  public String getContextRoot(JavaeeFacet facet) {
    return JettyUtil.getContextRoot(facet);
  }

}

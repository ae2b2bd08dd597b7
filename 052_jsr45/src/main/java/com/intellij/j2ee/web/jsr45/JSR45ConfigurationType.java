/*
 * Defines a run configuration type whose templates are built by the shared J2EE configuration
 * factory, supplying a fresh JSR45 model and startup policy plus the singleton server manager. Its
 * title, description and icon come from the message bundle and built-in icons.
 */
package com.intellij.j2ee.web.jsr45;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.icons.AllIcons;
import com.intellij.javaee.appServerIntegrations.AppServerIntegration;
import com.intellij.javaee.run.configuration.J2EEConfigurationFactory;
import com.intellij.javaee.run.configuration.J2EEConfigurationType;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSR45ConfigurationType extends J2EEConfigurationType {
  /**
   * Each template gets new model and policy objects, while the server manager is the same
   * singleton that getIntegration returns.
   */
  protected RunConfiguration createJ2EEConfigurationTemplate(final ConfigurationFactory factory, final Project project, final boolean isLocal) {
    return J2EEConfigurationFactory.getInstance().createJ2EERunConfiguration(
        factory,
        project,
        new JSR45Model(),
        JSR45ServerManager.getInstance(),
        isLocal,
        new JSR45StartupPolicy()
    );
  }

  @Nullable
  public AppServerIntegration getIntegration() {
    return JSR45ServerManager.getInstance();
  }

  public String getDisplayName() {
    return Jsr45DebugBundle.message("jsr45.run.configuration.title");
  }

  public String getConfigurationTypeDescription() {
    return Jsr45DebugBundle.message("jsr45.run.configuration.description");
  }

  public Icon getIcon() {
    return AllIcons.Nodes.Jsr45;
  }

  @NotNull
  public String getId() {
    // The id is a constant string, separate from the localized display name, so translations never
    // change it.
    return "#com.intellij.j2ee.web.jsr45.JSR45ConfigurationFactory";
  }
}

// Stand-in for the host: adds tabs to the deployment server settings form (registered as extensions).
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.function.Supplier;

/**
 * Each default is a no-op: items compare equal, nothing is modified or bold, no actions are added.
 */
public interface DeploymentConfigurableTabProvider {
  ExtensionPointName<DeploymentConfigurableTabProvider> EP_NAME =
    ExtensionPointName.create("com.jetbrains.plugins.webDeployment.deploymentConfigurableTabProvider");

  DeploymentConfigurableTab createTab(Project project, DeploymentConfigurableForm form, SharedDataHolder holder);

  default void copyData(Project project, SettingsDeployable from, SettingsDeployable to, SharedDataHolder holder) {
  }

  default boolean dataIsEqual(Project project, SettingsDeployable o1, SettingsDeployable o2, SharedDataHolder holder) {
    return true;
  }

  default boolean isNonServerDataModified(Project project, SharedDataHolder holder) {
    return false;
  }

  default void apply(Project project, List<SettingsDeployable> items, SharedDataHolder holder) throws ConfigurationException {
  }

  default void reset(Project project, SharedDataHolder holder) {
  }

  default void onItemCreated(Project project, SettingsDeployable item, List<SettingsDeployable> items, SharedDataHolder holder) {
  }

  default void onItemDeleted(Project project, SettingsDeployable item, List<SettingsDeployable> items, SharedDataHolder holder) {
  }

  default void createActions(boolean fromPopup, Project project, List<AnAction> actions, Supplier<SettingsDeployable> selection,
                             Runnable treeUpdater, SharedDataHolder holder) {
  }

  default boolean isDisplayInBold(Project project, SettingsDeployable item, SharedDataHolder holder) {
    return false;
  }
}

// Stand-in for the host: one tab of a deployment server's settings form.
package com.jetbrains.plugins.webDeployment.ui.config;

public interface DeploymentConfigurableTab {
  int getWeight();

  /** Told when the tab changes how its server is shown in the list. */
  interface ItemPresentationChangeListener {
    void presentationChanged(Boolean shouldDisplayInBold);
  }
}

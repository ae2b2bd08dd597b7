// Stand-in for the host: the settings form of one deployment server (its tabs; headless: no components).
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Headless form: an empty panel, never modified, nothing applied; tab-change and presentation
 * listeners are dropped.
 */
public abstract class DeploymentConfigurableForm implements UnnamedConfigurable, Disposable {
  private final List<DeploymentConfigurableTab> myTabs = new ArrayList<>();
  private final List<ChangeListener> myListeners = new ArrayList<>();
  private int mySelectedTabIndex;
  private boolean mySetUp;

  protected DeploymentConfigurableForm(SettingsDeployable item, Project project) {
  }

  protected abstract void setUpComponent();

  @Override
  public JComponent createComponent() {
    if (!mySetUp) {
      mySetUp = true;
      setUpComponent();
    }
    return new JPanel();
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
  }

  public void applyTo(SettingsDeployable item) throws ConfigurationException {
  }

  protected void addTab(DeploymentConfigurableTab tab) {
    myTabs.add(tab);
  }

  protected void addTabChangeListener(ChangeListener listener) {
  }

  public int getSelectedTabIndex() {
    return mySelectedTabIndex;
  }

  public void setSelectedTabIndex(int index) {
    mySelectedTabIndex = index;
  }

  protected void addItemPresentationChangeListener(DeploymentConfigurableTab.ItemPresentationChangeListener listener, Disposable parent) {
  }

  /**
   * The parent is ignored, so the listener stays after disposal.
   */
  protected void addListener(ChangeListener listener, Disposable parent) {
    myListeners.add(listener);
  }

  public void fireChanged() {
    for (ChangeListener listener : myListeners) listener.stateChanged(new javax.swing.event.ChangeEvent(this));
  }

  @Override
  public void dispose() {
  }
}

// Stand-in for the host: the settings page base of cloud servers.
package com.intellij.remoteServer.util;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.remoteServer.RemoteServerConfigurable;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.ServerConfiguration;

import java.util.Objects;

/**
 * isModified always answers false here, so the page never counts as edited, whereas a platform
 * Configurable reports unsaved changes in its form.
 */
public abstract class CloudConfigurableBase<SC extends ServerConfiguration> extends RemoteServerConfigurable {
  protected final ServerType<SC> myCloudType;
  protected final SC myConfiguration;

  protected CloudConfigurableBase(ServerType<SC> cloudType, SC configuration) {
    myCloudType = cloudType;
    myConfiguration = configuration;
  }

  protected abstract void applyCoreTo(SC configuration) throws ConfigurationException;

  protected boolean isCoreConfigEqual(SC configuration1, SC configuration2) {
    return Objects.equals(configuration1.getClass(), configuration2.getClass());
  }

  @Override
  public void apply() throws ConfigurationException {
    applyCoreTo(myConfiguration);
  }

  @Override
  public boolean isModified() {
    return false;
  }

  protected abstract javax.swing.JComponent getMainPanel();

  @Override
  public javax.swing.JComponent createComponent() {
    return getMainPanel();
  }
}

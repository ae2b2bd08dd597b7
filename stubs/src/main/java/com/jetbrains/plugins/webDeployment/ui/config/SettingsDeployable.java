// Stand-in for the host: a deployment server as the settings page edits it.
package com.jetbrains.plugins.webDeployment.ui.config;

import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.jetbrains.annotations.Nullable;

/**
 * Id and name are copied from the server once; setters change only this copy.
 */
public class SettingsDeployable implements Cloneable {
  private final WebServerConfig myServer;
  private String myId;
  private String myName;

  private SettingsDeployable(WebServerConfig server) {
    myServer = server;
    myId = server.getId();
    myName = server.getName();
  }

  public static @Nullable SettingsDeployable create(@Nullable WebServerConfig server) {
    return server == null ? null : new SettingsDeployable(server);
  }

  @Override
  public SettingsDeployable clone() {
    try {
      return (SettingsDeployable)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getId() {
    return myId;
  }

  public void setId(String id) {
    myId = id;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  /**
   * Always false here, whatever the server's level.
   */
  public boolean isProjectLevel() {
    return false;
  }

  public WebServerConfig computeWebServerConfig() {
    return myServer;
  }

  public int compareTo(SettingsDeployable other, PublishConfig config) {
    return myName.compareToIgnoreCase(other.myName);
  }
}

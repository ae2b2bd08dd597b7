// Stand-in for the host: the Ruby plug-in's remote debug run configuration.
package org.jetbrains.plugins.ruby.ruby.run.configuration.remote;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.openapi.project.Project;

public class RubyRemoteDebugConfiguration implements RubyRemoteDebugConfigurationParams {
  private String myRemoteHost;
  private int myPort;
  private int myDispatcherPort;
  private String myLocalRoot;
  private String myRemoteRoot;

  public RubyRemoteDebugConfiguration(Project project, ConfigurationFactory factory) {
  }

  @Override
  public void setRemoteHost(String remoteHost) {
    myRemoteHost = remoteHost;
  }

  @Override
  public void setPort(int port) {
    myPort = port;
  }

  @Override
  public void setDispatcherPort(int dispatcherPort) {
    myDispatcherPort = dispatcherPort;
  }

  @Override
  public void setLocalRoot(String localRoot) {
    myLocalRoot = localRoot;
  }

  @Override
  public void setRemoteRoot(String remoteRoot) {
    myRemoteRoot = remoteRoot;
  }
}

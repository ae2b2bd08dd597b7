// Stand-in for the host: where the Ruby debugger engine connects for remote debugging and how paths map.
package org.jetbrains.plugins.ruby.ruby.run.configuration.remote;

public interface RubyRemoteDebugConfigurationParams {
  void setRemoteHost(String remoteHost);

  void setPort(int port);

  void setDispatcherPort(int dispatcherPort);

  void setLocalRoot(String localRoot);

  void setRemoteRoot(String remoteRoot);
}

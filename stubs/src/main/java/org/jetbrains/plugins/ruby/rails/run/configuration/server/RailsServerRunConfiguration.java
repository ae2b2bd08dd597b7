// Stand-in for the host: the Ruby plug-in's Rails server run configuration.
package org.jetbrains.plugins.ruby.rails.run.configuration.server;

import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;

/**
 * Port and environment are unchecked strings defaulting to 3000 and development.
 */
public class RailsServerRunConfiguration extends AbstractRubyRunConfiguration<Object> {
  private String myPort = "3000";
  private String myRailsEnvironmentType = "development";

  public String getPort() {
    return myPort;
  }

  public void setPort(String port) {
    myPort = port;
  }

  public String getRailsEnvironmentType() {
    return myRailsEnvironmentType;
  }

  public void setRailsEnvironmentType(String railsEnvironmentType) {
    myRailsEnvironmentType = railsEnvironmentType;
  }
}

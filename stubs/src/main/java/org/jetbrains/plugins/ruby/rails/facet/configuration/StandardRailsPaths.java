// Stand-in for the host: the standard directory layout of a Rails application (Ruby plug-in).
package org.jetbrains.plugins.ruby.rails.facet.configuration;

import org.jetbrains.annotations.NotNull;

public class StandardRailsPaths {
  private final String myRootUrl;

  public StandardRailsPaths(@NotNull String rootUrl) {
    myRootUrl = rootUrl;
  }

  /** app/channels: the Ruby channel classes. */
  public @NotNull String getChannelsRootURL() {
    return myRootUrl + "/app/channels";
  }

  /** app/assets/javascripts/channels: the JavaScript or CoffeeScript channel clients. */
  public @NotNull String getChannelClientsRootURL() {
    return myRootUrl + "/app/assets/javascripts/channels";
  }
}

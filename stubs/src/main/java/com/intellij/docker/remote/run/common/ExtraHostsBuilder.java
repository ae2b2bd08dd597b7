// Stand-in for the host: collects the extra host entries of a container.
package com.intellij.docker.remote.run.common;

import java.util.ArrayList;
import java.util.List;

public class ExtraHostsBuilder {
  private final List<String> myHosts = new ArrayList<>();

  public static ExtraHostsBuilder builder() {
    return new ExtraHostsBuilder();
  }

  public ExtraHostsBuilder addExtraHosts(List<String> hosts) {
    myHosts.addAll(hosts);
    return this;
  }

  public String[] build() {
    return myHosts.toArray(new String[0]);
  }
}

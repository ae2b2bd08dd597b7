// Stand-in for the host: the known Cloud Foundry providers (the list is not here).
package com.intellij.javaee.cloudfoundry;

public enum CFProvider {
  ;

  public CFVersion getVersion() {
    return CFVersion.V2;
  }

  public String getApiUrl() {
    return "";
  }
}

// Stand-in for the host: identifies an external build system.
package com.intellij.openapi.externalSystem.model;

public class ProjectSystemId {
  private final String myId;

  public ProjectSystemId(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }
}

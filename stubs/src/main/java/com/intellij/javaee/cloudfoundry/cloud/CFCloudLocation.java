// Stand-in for the host: the Cloud Foundry V1 instance kinds.
package com.intellij.javaee.cloudfoundry.cloud;

import java.util.List;

public final class CFCloudLocation {
  public static final CFCloudLocation GLOBAL = new CFCloudLocation("global");
  public static final CFCloudLocation MICRO_OFFLINE = new CFCloudLocation("micro-offline");
  public static final CFCloudLocation LOCAL = new CFCloudLocation("local");
  public static final List<CFCloudLocation> LOCATIONS = List.of(GLOBAL, MICRO_OFFLINE, LOCAL);

  private final String myId;

  private CFCloudLocation(String id) {
    myId = id;
  }

  public String getId() {
    return myId;
  }

  public static CFCloudLocation findById(String id) {
    for (CFCloudLocation location : LOCATIONS) {
      if (location.myId.equals(id)) {
        return location;
      }
    }
    return GLOBAL;
  }

  @Override
  public String toString() {
    return myId;
  }
}

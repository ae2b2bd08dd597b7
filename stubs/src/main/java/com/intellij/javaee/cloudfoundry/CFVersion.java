// Stand-in for the host: the Cloud Foundry API versions.
package com.intellij.javaee.cloudfoundry;

public enum CFVersion {
  V1, V2
}

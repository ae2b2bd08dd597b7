// Stand-in for the host: a server-specific descriptor kind known to an integration.
package com.intellij.javaee.oss.descriptor;

import com.intellij.util.descriptors.ConfigFileMetaData;

public class JavaeeDescriptor {
  private final ConfigFileMetaData myMetaData = new ConfigFileMetaData();

  public ConfigFileMetaData getMetaData() {
    return myMetaData;
  }
}

// Stand-in for the host: the kinds of standard Java EE descriptors.
package com.intellij.javaee;

import com.intellij.util.descriptors.ConfigFileMetaData;

public class DeploymentDescriptorsConstants {
  public static final ConfigFileMetaData WEB_XML_META_DATA = new ConfigFileMetaData();
}

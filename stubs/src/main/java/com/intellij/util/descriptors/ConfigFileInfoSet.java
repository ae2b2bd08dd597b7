// Stand-in for the host: the descriptor files configured for a facet.
package com.intellij.util.descriptors;

public interface ConfigFileInfoSet {
  void addConfigFile(ConfigFileMetaData metaData, String url);
}

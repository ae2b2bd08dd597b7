// Stand-in for the host: the descriptor files of a facet.
package com.intellij.util.descriptors;

public interface ConfigFileContainer {
  ConfigFile getConfigFile(ConfigFileMetaData metaData);

  ConfigFileInfoSet getConfiguration();
}

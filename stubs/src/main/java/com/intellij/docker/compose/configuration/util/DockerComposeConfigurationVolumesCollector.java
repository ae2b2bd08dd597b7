// Stand-in for the host: collects the host paths that compose files mount (none are read here).
package com.intellij.docker.compose.configuration.util;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class DockerComposeConfigurationVolumesCollector {
  public void collect(List<String> configurationFiles) throws IOException {
  }

  public List<String> getCollectedPaths() {
    return Collections.emptyList();
  }

  public List<CollectedPath> getCollectedRawPaths() {
    return Collections.emptyList();
  }

  public interface CollectedPath {
    String getPath();

    String getSource();
  }
}

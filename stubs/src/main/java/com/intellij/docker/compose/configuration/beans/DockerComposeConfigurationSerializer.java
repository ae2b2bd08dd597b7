// Stand-in for the host: writes a compose configuration as YAML (writes nothing here).
package com.intellij.docker.compose.configuration.beans;

import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;

import java.io.IOException;
import java.io.Writer;

public class DockerComposeConfigurationSerializer {
  public static DockerComposeConfigurationSerializer newInstance() {
    return new DockerComposeConfigurationSerializer();
  }

  public void serialize(Writer writer, DockerComposeConfiguration configuration) throws IOException {
  }
}

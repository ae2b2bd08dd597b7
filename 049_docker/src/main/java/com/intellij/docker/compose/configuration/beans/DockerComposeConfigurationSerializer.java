package com.intellij.docker.compose.configuration.beans;

import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes a built compose configuration as a YAML file, in block style.
 */
public class DockerComposeConfigurationSerializer {
  public static DockerComposeConfigurationSerializer newInstance() {
    return new DockerComposeConfigurationSerializer();
  }

  /** The configuration is one that a DockerComposeConfigurationBuilder built. */
  public void serialize(Writer writer, DockerComposeConfiguration configuration) throws IOException {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    new Yaml(options).dump(((DockerComposeConfigurationBuilder.Built)configuration).getContent(), writer);
    writer.flush();
  }
}

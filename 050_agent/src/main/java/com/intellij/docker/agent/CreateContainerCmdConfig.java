package com.intellij.docker.agent;

import com.github.dockerjava.core.command.CreateContainerCmdImpl;

/**
 * The settings of a container creation, read through the getters of the command; it is never
 * executed itself. Subclasses such as {@link CreateContainerCmdInspection} supply the values.
 */
public class CreateContainerCmdConfig extends CreateContainerCmdImpl {
  public CreateContainerCmdConfig() {
    // The base command requires an execution and an image name; these settings are only read.
    super(command -> {
      throw new UnsupportedOperationException("Container settings are not executed");
    }, null, "");
  }
}

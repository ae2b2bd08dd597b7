/*
 * Lets callers reach the optional "AS name" stage declaration of a FROM instruction.
 */
package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;

import org.jetbrains.annotations.Nullable;

/**
 * The FROM instruction of a Dockerfile.
 */
public interface DockerFileFromCommand extends DockerPsiCommand {
  /**
   * May be null, so callers must check it before reading a stage name.
   */
  @Nullable
  DockerFileFromStageDeclaration getFromStageDeclaration();
}

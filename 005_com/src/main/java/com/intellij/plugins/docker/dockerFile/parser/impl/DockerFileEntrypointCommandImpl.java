/*
 * Wraps the syntax node of an ENTRYPOINT instruction; the parser definition maps
 * ENTRYPOINT_COMMAND to this constructor, and it adds nothing to the shared base.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileEntrypointCommand;

/**
 * PSI node of the instruction's grammar rule.
 */
public class DockerFileEntrypointCommandImpl extends DockerPsiCompositeElementImpl implements DockerFileEntrypointCommand {
  public DockerFileEntrypointCommandImpl(ASTNode node) {
    super(node);
  }
}

/*
 * Wraps the syntax node of an ENV instruction; the parser definition maps ENV_COMMAND to this
 * constructor, and it adds nothing to the base.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileEnvCommand;

/**
 * PSI node of the instruction's grammar rule.
 */
public class DockerFileEnvCommandImpl extends DockerPsiCompositeElementImpl implements DockerFileEnvCommand {
  public DockerFileEnvCommandImpl(ASTNode node) {
    super(node);
  }
}

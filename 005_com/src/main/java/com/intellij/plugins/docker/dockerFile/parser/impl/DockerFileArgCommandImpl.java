/*
 * Wraps the syntax node of an ARG instruction; the parser definition maps ARG_COMMAND to this
 * constructor, and it adds nothing to the base.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileArgCommand;

/**
 * PSI node of the instruction's grammar rule.
 */
public class DockerFileArgCommandImpl extends DockerPsiCompositeElementImpl implements DockerFileArgCommand {
  public DockerFileArgCommandImpl(ASTNode node) {
    super(node);
  }
}

/*
 * Wraps the syntax node of an EXPOSE instruction; the parser definition maps EXPOSE_COMMAND to
 * this constructor, and it adds nothing to the base.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileExposeCommand;

/**
 * PSI node of the instruction's grammar rule.
 */
public class DockerFileExposeCommandImpl extends DockerPsiCompositeElementImpl implements DockerFileExposeCommand {
  public DockerFileExposeCommandImpl(ASTNode node) {
    super(node);
  }
}

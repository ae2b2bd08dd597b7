/*
 * Wraps the AST node of a parsed RUN instruction as a PSI element; it adds nothing beyond its base
 * class and the instruction's marker interface.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRunCommand;

/**
 * PSI node of the instruction's grammar rule.
 */
public class DockerFileRunCommandImpl extends DockerPsiCompositeElementImpl implements DockerFileRunCommand {
  public DockerFileRunCommandImpl(ASTNode node) {
    super(node);
  }
}

/*
 * Wraps the AST node of a parsed WORKDIR instruction as a PSI element; it adds nothing beyond its
 * base class and the instruction's marker interface.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileWorkdirCommand;

/**
 * PSI node of the instruction's grammar rule.
 */
public class DockerFileWorkdirCommandImpl extends DockerPsiCompositeElementImpl implements DockerFileWorkdirCommand {
  public DockerFileWorkdirCommandImpl(ASTNode node) {
    super(node);
  }
}

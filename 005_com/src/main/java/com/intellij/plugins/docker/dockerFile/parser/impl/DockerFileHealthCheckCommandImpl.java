/*
 * Wraps the AST node of a parsed HEALTHCHECK instruction as a PSI element; it adds nothing beyond
 * its base class and the instruction's marker interface.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileHealthCheckCommand;

/**
 * PSI node of the instruction's grammar rule.
 */
public class DockerFileHealthCheckCommandImpl extends DockerPsiCompositeElementImpl implements DockerFileHealthCheckCommand {
  public DockerFileHealthCheckCommandImpl(ASTNode node) {
    super(node);
  }
}

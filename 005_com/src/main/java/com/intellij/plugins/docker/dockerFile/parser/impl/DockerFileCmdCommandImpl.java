/*
 * Wraps the syntax node of a CMD instruction; the parser definition maps CMD_COMMAND to this
 * constructor, and it adds nothing to the base.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileCmdCommand;

/**
 * PSI node of the instruction's grammar rule.
 */
public class DockerFileCmdCommandImpl extends DockerPsiCompositeElementImpl implements DockerFileCmdCommand {
  public DockerFileCmdCommandImpl(ASTNode node) {
    super(node);
  }
}

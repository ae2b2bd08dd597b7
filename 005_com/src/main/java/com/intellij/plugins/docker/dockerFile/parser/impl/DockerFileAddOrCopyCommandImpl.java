/*
 * Wraps the syntax node of an ADD or COPY instruction; the parser definition maps
 * ADD_OR_COPY_COMMAND to this constructor, and it adds nothing to the shared base.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileAddOrCopyCommand;

/**
 * PSI node of the instruction's grammar rule.
 */
public class DockerFileAddOrCopyCommandImpl extends DockerPsiCompositeElementImpl implements DockerFileAddOrCopyCommand {
  public DockerFileAddOrCopyCommandImpl(ASTNode node) {
    super(node);
  }
}

/*
 * Built by the parser definition for FROM_COMMAND nodes; it adds a lookup of the instruction's
 * stage declaration to the shared wrapper.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileFromCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileFromStageDeclaration;

import org.jetbrains.annotations.Nullable;

/**
 * PSI node of a FROM instruction.
 */
public class DockerFileFromCommandImpl extends DockerPsiCompositeElementImpl implements DockerFileFromCommand {
  public DockerFileFromCommandImpl(ASTNode node) {
    super(node);
  }

  /**
   * findChildByClass returns the first direct child of that class, or null when the FROM has no AS
   * part.
   */
  @Override
  @Nullable
  public DockerFileFromStageDeclaration getFromStageDeclaration() {
    return findChildByClass(DockerFileFromStageDeclaration.class);
  }
}

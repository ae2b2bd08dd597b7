package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileFromStageDeclaration;

/**
 * PSI node of the "AS name" part of a FROM instruction.
 */
public class DockerFileFromStageDeclarationImpl extends DockerPsiCompositeElementImpl implements DockerFileFromStageDeclaration {
  public DockerFileFromStageDeclarationImpl(ASTNode node) {
    super(node);
  }

  @Override
  public boolean isDeclarationForName(String name) {
    // The name is the identifier after AS. Stage names are compared without case, as Docker compares them.
    ASTNode identifier = getNode().getLastChildNode();
    return identifier != getNode().getFirstChildNode() && identifier.getElementType() == DockerTokenTypes.IDENTIFIER &&
           identifier.getText().equalsIgnoreCase(name);
  }
}

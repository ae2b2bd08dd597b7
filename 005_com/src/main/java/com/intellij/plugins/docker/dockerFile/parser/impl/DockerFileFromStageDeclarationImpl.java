package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.DockerParserUtil;
import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileFromStageDeclaration;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;

/**
 * PSI node of the "AS name" part of a FROM instruction.
 */
public class DockerFileFromStageDeclarationImpl extends DockerPsiCompositeElementImpl implements DockerFileFromStageDeclaration {
  public DockerFileFromStageDeclarationImpl(ASTNode node) {
    super(node);
  }

  @Override
  public boolean isDeclarationForName(String name) {
    // Stage names are compared without case, as Docker compares them.
    return name.equalsIgnoreCase(getName());
  }

  @Override
  public String getName() {
    // The name is the identifier after AS.
    ASTNode identifier = getNode().getLastChildNode();
    return identifier != getNode().getFirstChildNode() && identifier.getElementType() == DockerTokenTypes.IDENTIFIER ? identifier.getText() : null;
  }

  @Override
  public PsiElement setName(String name) {
    getNode().replaceChild(getNode().getLastChildNode(), DockerParserUtil.createNewIdentifier(name).getNode());
    return this;
  }

  /** The stage's uses are the --from options of its own Dockerfile. */
  @Override
  public SearchScope getUseScope() {
    return new LocalSearchScope(getContainingFile());
  }
}

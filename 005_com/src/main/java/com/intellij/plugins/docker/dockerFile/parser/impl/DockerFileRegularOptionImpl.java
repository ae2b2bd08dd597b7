package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRegularOption;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRegularValue;

import org.jetbrains.annotations.Nullable;

/**
 * PSI node of an instruction option such as "--from=builder".
 */
public class DockerFileRegularOptionImpl extends DockerPsiCompositeElementImpl implements DockerFileRegularOption {
  public DockerFileRegularOptionImpl(ASTNode node) {
    super(node);
  }

  @Override
  @Nullable
  public DockerFileRegularValue getRegularValue() {
    return findChildByClass(DockerFileRegularValue.class);
  }
}

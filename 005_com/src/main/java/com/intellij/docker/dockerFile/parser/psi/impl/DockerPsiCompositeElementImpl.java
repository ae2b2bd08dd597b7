package com.intellij.docker.dockerFile.parser.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the Dockerfile PSI elements built on a syntax tree node.
 */
public class DockerPsiCompositeElementImpl extends ASTWrapperPsiElement {
  public DockerPsiCompositeElementImpl(@NotNull ASTNode node) {
    super(node);
  }
}

package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.psi.PsiElement;

/**
 * The "AS name" part of a FROM instruction.
 */
public interface DockerFileFromStageDeclaration extends PsiElement {
  boolean isDeclarationForName(String name);
}

package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.psi.PsiNamedElement;

/**
 * The "AS name" part of a FROM instruction.
 */
public interface DockerFileFromStageDeclaration extends PsiNamedElement {
  boolean isDeclarationForName(String name);
}

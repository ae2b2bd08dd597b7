// Stand-in for the host: builds Dockerfile PSI from text (no PSI factory here).
package com.intellij.docker.dockerFile.parser;

import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

public final class DockerParserUtil {
  private DockerParserUtil() {
  }

  public static PsiElement createNewIdentifier(String name) {
    throw new IncorrectOperationException("Cannot create Dockerfile PSI here");
  }
}

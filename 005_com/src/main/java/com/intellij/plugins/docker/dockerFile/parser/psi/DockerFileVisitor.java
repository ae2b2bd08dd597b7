/*
 * Base visitor for Dockerfile PSI; visiting an ONBUILD node falls back to the generic visitElement
 * unless a subclass overrides it.
 */
package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Visits Dockerfile PSI.
 */
public class DockerFileVisitor extends PsiElementVisitor {
  public void visitOnbuildCommand(@NotNull DockerFileOnbuildCommand o) {
    visitElement(o);
  }
}

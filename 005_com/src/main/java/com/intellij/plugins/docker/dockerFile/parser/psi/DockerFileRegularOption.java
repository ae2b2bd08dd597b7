package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * An instruction option such as "--from=builder".
 */
public interface DockerFileRegularOption extends PsiElement {
  @Nullable
  DockerFileRegularValue getRegularValue();
}

package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.psi.PsiElement;

/**
 * The value of an instruction option.
 */
public interface DockerFileRegularValue extends PsiElement {
}

/*
 * Wraps the AST node of an instruction option's value as a PSI element; it adds nothing beyond its
 * base class and its marker interface.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRegularValue;

/**
 * PSI node of the value of an instruction option.
 */
public class DockerFileRegularValueImpl extends DockerPsiCompositeElementImpl implements DockerFileRegularValue {
  public DockerFileRegularValueImpl(ASTNode node) {
    super(node);
  }
}

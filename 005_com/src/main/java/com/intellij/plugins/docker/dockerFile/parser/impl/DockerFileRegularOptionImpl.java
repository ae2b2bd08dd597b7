/*
 * Gives the PSI node of an instruction option access to its value child. For a `--from` option
 * inside ADD or COPY, it also gives one reference to a build stage. getReference is derived from
 * getReferences, so the two agree on when a reference exists.
 */
package com.intellij.plugins.docker.dockerFile.parser.impl;

import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiCompositeElementImpl;
import com.intellij.docker.dockerFile.parser.psi.impl.DockerPsiStageReferenceImpl;
import com.intellij.lang.ASTNode;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileAddOrCopyCommand;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRegularOption;
import com.intellij.plugins.docker.dockerFile.parser.psi.DockerFileRegularValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;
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

  /** The "--from" option of an ADD or COPY refers to the stage its value names (or numbers). */
  @Override
  public PsiReference @NotNull [] getReferences() {
    final PsiElement name = findChildByType(DockerTokenTypes.IDENTIFIER);
    // All four checks must pass: an identifier child spelled exactly "from" (case-sensitive), a
    // value child to resolve, and an ADD or COPY parent. For example, "--from=builder" under COPY
    // yields one stage reference, while the same option under RUN yields none.
    if (name == null || !"from".equals(name.getText()) || getRegularValue() == null || !(getParent() instanceof DockerFileAddOrCopyCommand)) {
      return PsiReference.EMPTY_ARRAY;
    }
    return new PsiReference[]{new DockerPsiStageReferenceImpl(this)};
  }

  @Override
  @Nullable
  public PsiReference getReference() {
    // Takes the first entry of getReferences, or null when that array is empty.
    final PsiReference[] references = getReferences();
    return references.length == 0 ? null : references[0];
  }
}

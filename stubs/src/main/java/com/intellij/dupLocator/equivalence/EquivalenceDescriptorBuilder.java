// Stand-in for the host: collects the parts of an element the duplicate finder compares.
package com.intellij.dupLocator.equivalence;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * Every method ignores its argument and returns this, so all descriptors built here are alike.
 */
public class EquivalenceDescriptorBuilder implements EquivalenceDescriptor {
  public EquivalenceDescriptorBuilder element(@Nullable PsiElement element) {
    return this;
  }

  public EquivalenceDescriptorBuilder children(@Nullable PsiElement element) {
    return this;
  }

  public EquivalenceDescriptorBuilder childrenOptionally(@Nullable PsiElement element) {
    return this;
  }

  public EquivalenceDescriptorBuilder optionally(@Nullable PsiElement element) {
    return this;
  }

  public EquivalenceDescriptorBuilder optionallyInPattern(@Nullable PsiElement element) {
    return this;
  }

  public EquivalenceDescriptorBuilder inAnyOrder(PsiElement @Nullable [] elements) {
    return this;
  }

  public EquivalenceDescriptorBuilder codeBlock(PsiElement @Nullable [] statements) {
    return this;
  }

  public EquivalenceDescriptorBuilder constant(@Nullable Object constant) {
    return this;
  }
}

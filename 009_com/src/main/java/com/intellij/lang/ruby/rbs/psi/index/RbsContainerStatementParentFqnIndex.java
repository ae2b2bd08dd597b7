/*
 * A single shared stub index whose string keys map to stub-based PSI elements, so one key can hold
 * statements of several kinds. The base class does the lookup, using the key and the element class
 * given here.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Instance-level statements of classes, modules and interfaces by the normalized FQN of their container.
 */
public final class RbsContainerStatementParentFqnIndex extends RbsStubIndex<RbsStubBasedPsiElement> {
  /**
   * The id string is what tells this index apart from the others, so it must be unique.
   */
  private static final StubIndexKey<String, RbsStubBasedPsiElement> KEY = StubIndexKey.createIndexKey("rbs.container.statement.parent.fqn");
  private static final RbsContainerStatementParentFqnIndex INSTANCE = new RbsContainerStatementParentFqnIndex();

  public static @NotNull RbsContainerStatementParentFqnIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsStubBasedPsiElement> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsStubBasedPsiElement> getPsiClass() {
    // The general stub-based element type, so a caller has to check each result's actual kind.
    return RbsStubBasedPsiElement.class;
  }
}

/*
 * Registers a stub index whose keys are the normalized name of a container and whose values are
 * the singleton-level statements inside it. It hands the `RbsStubIndex` base its key and element
 * class, and is reached through one static instance.
 */
package com.intellij.lang.ruby.rbs.psi.index;

import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

/**
 * Singleton-level statements ({@code self.} members and {@code extend} calls) by the normalized FQN of their container.
 */
public final class RbsSingletonStatementParentFqnIndex extends RbsStubIndex<RbsStubBasedPsiElement> {
  private static final StubIndexKey<String, RbsStubBasedPsiElement> KEY = StubIndexKey.createIndexKey("rbs.singleton.statement.parent.fqn");
  private static final RbsSingletonStatementParentFqnIndex INSTANCE = new RbsSingletonStatementParentFqnIndex();

  public static @NotNull RbsSingletonStatementParentFqnIndex getInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull StubIndexKey<String, RbsStubBasedPsiElement> getKey() {
    return KEY;
  }

  @Override
  @NotNull
  Class<RbsStubBasedPsiElement> getPsiClass() {
    // Values are typed only as the common stub-based base class, because `self.` members and
    // `extend` calls are different PSI kinds sharing this one index; callers must check the
    // concrete type themselves.
    return RbsStubBasedPsiElement.class;
  }
}

// Stand-in for the host: receives the index keys of a stub.
package com.intellij.psi.stubs;

import org.jetbrains.annotations.NotNull;

public interface IndexSink {
  <Psi extends com.intellij.psi.PsiElement, K> void occurrence(@NotNull StubIndexKey<K, Psi> indexKey, @NotNull K value);
}

package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub;
import com.intellij.psi.stubs.IStubElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of elements that define implicit elements: their indexing data comes from the stub, or is calculated from the tree.
 */
public class JSImplicitElementProviderImpl<T extends JSImplicitElementProviderStub<?>> extends JSStubElementImpl<T>
  implements JSImplicitElementProvider {
  public JSImplicitElementProviderImpl(@NotNull ASTNode node) {
    super(node);
  }

  @SuppressWarnings("unchecked")
  public JSImplicitElementProviderImpl(@NotNull JSImplicitElementProviderStub<?> stub, @NotNull IStubElementType type) {
    super((T)stub, type);
  }

  @SuppressWarnings("unchecked")
  public JSImplicitElementProviderImpl(@NotNull JSImplicitElementProviderStub<?> stub, @NotNull com.intellij.psi.tree.IElementType type) {
    super((T)stub, type);
  }

  /** The implicit elements, type definitions and base types this element declares, null if none. */
  @Nullable
  public JSElementIndexingData getIndexingData() {
    T stub = getGreenStub();
    if (stub != null) return stub.getIndexingData();
    JSElementIndexingData data = calculateIndexingData();
    return data == null || data.isEmpty() ? null : data;
  }

  /** The indexing data read from the tree; subclasses that declare something override it. */
  @Nullable
  protected JSElementIndexingData calculateIndexingData() {
    return null;
  }
}

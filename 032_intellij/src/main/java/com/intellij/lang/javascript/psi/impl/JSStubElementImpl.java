package com.intellij.lang.javascript.psi.impl;

import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;

import org.jetbrains.annotations.NotNull;

/** The base of JavaScript elements built either over a stub or over a syntax-tree node. */
public class JSStubElementImpl<T extends StubElement> extends StubBasedPsiElementBase<T> implements JSElement {
  public JSStubElementImpl(@NotNull ASTNode node) {
    super(node);
  }

  public JSStubElementImpl(@NotNull T stub, @NotNull IStubElementType type) {
    super(stub, type);
  }

  public JSStubElementImpl(@NotNull T stub, @NotNull com.intellij.psi.tree.IElementType type) {
    super(stub, type);
  }

  /** The dialect of the element: that of the stub element, block or embedded content above it, else its file's. */
  @Override
  public @NotNull com.intellij.lang.Language getLanguage() {
    return com.intellij.lang.javascript.DialectDetector.calculateJSLanguage(this);
  }

  /** The icon with the element's modifier marks laid over it; the base icon when there are none to lay. */
  public static javax.swing.Icon blendFlags(javax.swing.Icon icon, boolean isFunction, boolean isStatic) {
    return icon;
  }

  /** A value kept on an element while its file's stubs are being built. */
  public static final class StubBuildCachedValue<T> {
  }

  /**
   * The element's value cached under the key, computed by the provider from the parameter. The stub-build key keeps it for
   * the span of a stub build; the stand-in host marks no such span, so the cached value manager answers.
   */
  public static <T, P> T getCachedValueStubBuildOptimized(@NotNull com.intellij.psi.PsiElement element,
                                                          @NotNull com.intellij.openapi.util.Key<com.intellij.psi.util.ParameterizedCachedValue<T, P>> key,
                                                          @NotNull com.intellij.openapi.util.Key<StubBuildCachedValue<T>> stubBuildKey,
                                                          @NotNull com.intellij.psi.util.ParameterizedCachedValueProvider<T, P> provider,
                                                          P parameter) {
    return com.intellij.psi.util.CachedValuesManager.getManager(element.getProject()).getParameterizedCachedValue(element, key, provider, false, parameter);
  }

  /** Drops what the element caches from its subtree; elements that cache something override it. */
  public void clearCaches() {
  }
}

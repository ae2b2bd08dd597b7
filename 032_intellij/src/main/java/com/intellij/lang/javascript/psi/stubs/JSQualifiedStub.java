package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSQualifiedName;
import org.jetbrains.annotations.Nullable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;

/** The stub of an element with a qualified name. */
public interface JSQualifiedStub<T extends PsiElement> extends StubElement<T> {

  @Nullable
  JSQualifiedName getNamespace();

  boolean isNamespaceExplicitlyDeclared();

  @Nullable
  String getQualifiedName();
}

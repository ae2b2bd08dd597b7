// Stand-in for the host: a Java package.
package com.intellij.psi;

public interface PsiPackage extends PsiElement {

  default @org.jetbrains.annotations.Nullable String getName() {
    return null;
  }

  default @org.jetbrains.annotations.NotNull String getQualifiedName() {
    return "";
  }
}

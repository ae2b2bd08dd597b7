// Stand-in for the host: a named definition in SQL code (SQL language engine).
package com.intellij.sql.psi;

public interface SqlDefinition extends SqlElement, com.intellij.database.model.DasObject {
  @Override
  default @org.jetbrains.annotations.NotNull String getName() {
    return "";
  }

  @Override
  default @org.jetbrains.annotations.NotNull com.intellij.database.model.ObjectKind getKind() {
    return com.intellij.database.model.ObjectKind.NONE;
  }

  @Override
  default @org.jetbrains.annotations.Nullable com.intellij.database.model.DasObject getDasParent() {
    return null;
  }

  /** The identifier that names the definition, if any. */
  default @org.jetbrains.annotations.Nullable com.intellij.psi.PsiElement getNameElement() {
    return null;
  }

}

/*
 * The base for JavaScript type objects, keeping the source a type was built from. Both type-text
 * getters call the subclass's getTypeText with a chosen format. The scope, ECMA, TypeScript and
 * explicit-declaration queries all read that source and answer null or false when it is missing.
 * setSourceIfNull sends a visitor through accept, so it assigns a source only to types that have
 * none yet.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class JSTypeBaseImpl implements JSType {
  /**
   * May stay null, and setSourceIfNull can fill it in later, so every reader here checks it for
   * null first.
   */
  private JSTypeSource mySource;

  protected JSTypeBaseImpl(JSTypeSource source) {
    mySource = source;
  }

  @NotNull
  public String getTypeText() {
    String typeText = getTypeText(TypeTextFormat.SIMPLE);
    return typeText;
  }

  @NotNull
  public String getResolvedTypeText() {
    String aTypeText = getTypeText(TypeTextFormat.RESOLVED);
    return aTypeText;
  }

  @Nullable
  public JSTypeSource getSource() {
    return mySource;
  }

  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeBaseImpl(this);
  }

  /**
   * Has no nested types, so there is nothing to visit.
   */
  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {}

  public void setSourceIfNull(final JSTypeSource source) {
    final JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSTypeBaseImpl(JSType type) {
        // An existing source is never replaced, so the first source set wins.
        if (((JSTypeBaseImpl)type).mySource == null) {
          ((JSTypeBaseImpl)type).mySource = source;
        }
        super.visitJSTypeBaseImpl(type);
      }
    };
    accept(visitor);
  }

  @Nullable
  public PsiFile getScope() {
    return mySource == null ? null : mySource.getScope();
  }

  public boolean isEcma() {
    return mySource != null && mySource.isEcma();
  }

  public boolean isTypeScript() {
    return mySource != null && mySource.getLanguage() == JSTypeSource.SourceLanguage.TS;
  }

  public boolean isExplicitlyDeclared() {
    return mySource != null && mySource.isExplicitlyDeclared();
  }
}

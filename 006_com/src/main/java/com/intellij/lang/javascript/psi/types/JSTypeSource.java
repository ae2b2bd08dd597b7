package com.intellij.lang.javascript.psi.types;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;

/**
 * Where a type comes from: its file, its element, the language of its source and whether it was
 * written out explicitly.
 */
public class JSTypeSource {
  public enum SourceLanguage {JS, TS, AS}

  public static final JSTypeSource EMPTY = new JSTypeSource(null, null, SourceLanguage.JS, false);
  public static final JSTypeSource EMPTY_TS = new JSTypeSource(null, null, SourceLanguage.TS, false);
  public static final JSTypeSource EXPLICITLY_DECLARED = new JSTypeSource(null, null, SourceLanguage.JS, true);
  public static final JSTypeSource EMPTY_TS_EXPLICITLY_DECLARED = new JSTypeSource(null, null, SourceLanguage.TS, true);

  private final @Nullable PsiFile myScope;
  private final @Nullable PsiElement mySourceElement;
  private final SourceLanguage myLanguage;
  private final boolean myExplicitlyDeclared;

  public JSTypeSource(@Nullable PsiFile scope, @Nullable PsiElement sourceElement, SourceLanguage language, boolean explicitlyDeclared) {
    myScope = scope;
    mySourceElement = sourceElement;
    myLanguage = language;
    myExplicitlyDeclared = explicitlyDeclared;
  }

  public @Nullable PsiFile getScope() {
    return myScope;
  }

  public @Nullable PsiElement getSourceElement() {
    return mySourceElement;
  }

  public SourceLanguage getLanguage() {
    return myLanguage;
  }

  public boolean isExplicitlyDeclared() {
    return myExplicitlyDeclared;
  }

  /**
   * A type written out in the source is strict: it is taken as declared, not guessed.
   */
  public boolean isStrict() {
    return myExplicitlyDeclared;
  }

  public boolean isTypeScript() {
    return myLanguage == SourceLanguage.TS;
  }

  public boolean isJavaScript() {
    return myLanguage == SourceLanguage.JS;
  }

  /**
   * JavaScript and ActionScript, as against TypeScript, whose types are structural and whose primitives print in lower case.
   */
  public boolean isEcma() {
    return myLanguage != SourceLanguage.TS;
  }
}

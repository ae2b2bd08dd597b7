package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeSourceFactory {
  @NotNull
  public static JSTypeSource createTypeSource(@NotNull PsiElement scope) {
    // Delegates with explicitlyDeclared false.
    return createTypeSource(scope, false);
  }

  @NotNull
  public static JSTypeSource createTypeSource(@Nullable PsiElement scope, boolean explicitlyDeclared) {
    // A null scope gives a null file, which is passed on to the dialect lookup as is.
    final PsiFile file = scope != null ? scope.getContainingFile() : null;
    return new JSTypeSource(file, scope, sourceFileLanguage(file), explicitlyDeclared);
  }

  /**
   * A source that is strict (the type is known exactly) and perhaps explicitly declared. The source
   * keeps one flag, which isStrict answers, so a strict source counts as declared.
   */
  @NotNull
  public static JSTypeSource createTypeSource(@Nullable PsiElement scope, boolean strict, boolean explicitlyDeclared) {
    return createTypeSource(scope, strict || explicitlyDeclared);
  }

  /**
   * Reuses the scope, source element and language of the given source and changes only the
   * explicitly-declared flag.
   */
  public static JSTypeSource copyTypeSource(JSTypeSource source, boolean explicitlyDeclared) {
    return new JSTypeSource(source.getScope(), source.getSourceElement(), source.getLanguage(), explicitlyDeclared);
  }
  
  /** Reuses the scope, language and explicitly-declared flag of the given source and changes only the source element. */
  public static JSTypeSource copyTypeSource(JSTypeSource source, @Nullable PsiElement sourceElement) {
    return new JSTypeSource(source.getScope(), sourceElement, source.getLanguage(), source.isExplicitlyDeclared());
  }

  /**
   * Reuses the scope, source element and explicitly-declared flag of the given source and changes only the language.
   */
  public static JSTypeSource copyTypeSource(JSTypeSource source, JSTypeSource.SourceLanguage language) {
    return new JSTypeSource(source.getScope(), source.getSourceElement(), language, source.isExplicitlyDeclared());
  }

  @NotNull
  public static JSTypeSource.SourceLanguage getSourceLanguage(@NotNull PsiElement element) {
    return sourceFileLanguage(element.getContainingFile());
  }

  @NotNull
  public static JSTypeSource.SourceLanguage sourceFileLanguage(final PsiFile file) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfFile(file);
    // Files with no detected dialect are treated as plain JS.
    final JSTypeSource.SourceLanguage result = dialect != null ? ofDialectOptionsHolder(dialect) : JSTypeSource.SourceLanguage.JS;
    return result;
  }

  @NotNull
  private static JSTypeSource.SourceLanguage ofDialectOptionsHolder(@NotNull DialectOptionHolder dialect) {
    JSTypeSource.SourceLanguage result;
    // ECMA_4 maps to AS, TS and TSX both map to TS, and every other dialect falls back to JS.
    switch (dialect) {
      case ECMA_4: result = JSTypeSource.SourceLanguage.AS; break;
      case TSX:
      case TS: result = JSTypeSource.SourceLanguage.TS; break;
      default: result = JSTypeSource.SourceLanguage.JS; break;
    }

    return result;
  }
}

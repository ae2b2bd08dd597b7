/*
 * The "any" type for JavaScript, TypeScript and ActionScript. Six shared instances are created
 * once, one for each language and each strictness. The factory methods choose among them either
 * from the dialect of a PSI context or from a language value. Its text is "any" for TypeScript and
 * "*" otherwise. Every type can be assigned to it, and every JSAnyType counts as equivalent to it.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnyType extends JSSimpleTypeBaseImpl implements JSNamespace {
  @NotNull
  private final JSTypeSource.SourceLanguage myLanguage;

  private static final JSAnyType ourTSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.TS, true);
  private static final JSAnyType ourTSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.TS, false);
  private static final JSAnyType ourJSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.JS, true);
  private static final JSAnyType ourJSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.JS, false);
  private static final JSAnyType ourASDeclared = new JSAnyType(JSTypeSource.SourceLanguage.AS, true);
  private static final JSAnyType ourASEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.AS, false);

  protected JSAnyType(@NotNull JSTypeSource.SourceLanguage language, boolean isStrict) {
    // The source has no element or scope, only the language and strictness.
    super(new JSTypeSource(null, null, language, isStrict));
    myLanguage = language;
  }

  @NotNull
  public static JSAnyType get(@NotNull final JSTypeSource source) {
    // Uses isStrict, while getByTypeSource passes isExplicitlyDeclared for the same parameter.
    return get(source.getSourceElement(), source.isStrict());
  }

  @NotNull
  public static JSAnyType get(@Nullable final PsiElement context, boolean isStrict) {
    // TypeScript is checked before ActionScript, and a null context or any other dialect falls
    // through to the JavaScript instances; for example, get(null, true) returns ourJSDeclared.
    if (context != null && DialectDetector.isTypeScript(context)) {
      return isStrict ? ourTSDeclared : ourTSEvaluated;
    }
    if (context != null && DialectDetector.isActionScript(context)) {
      return isStrict ? ourASDeclared : ourASEvaluated;
    }
    return isStrict ? ourJSDeclared : ourJSEvaluated;
  }

  public static JSAnyType getByTypeSource(@NotNull JSTypeSource source) {
    return get(source.getSourceElement(), source.isExplicitlyDeclared());
  }

  @NotNull
  public static JSAnyType getWithLanguage(final JSTypeSource.SourceLanguage language, boolean isExplicitlyDeclared) {
    // A null language or JS falls through to the JavaScript instances.
    if (language == JSTypeSource.SourceLanguage.TS) {
      return isExplicitlyDeclared ? ourTSDeclared : ourTSEvaluated;
    }
    if (language == JSTypeSource.SourceLanguage.AS) {
      return isExplicitlyDeclared ? ourASDeclared : ourASEvaluated;
    }
    return isExplicitlyDeclared ? ourJSDeclared : ourJSEvaluated;
  }

  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // Only the language decides the text, so the JS and AS instances both print "*" whatever their
    // strictness.
    return myLanguage == JSTypeSource.SourceLanguage.TS ? "any" : "*";
  }

  protected int resolvedHashCodeImpl() {
    return hashCode();
  }

  /**
   * There are no nested types to visit.
   */
  public void accept(JSRecursiveTypeVisitor typeProcessor) {
  }

  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @Nullable ProcessingContext context) {
    // Any type is directly assignable to "any".
    return true;
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, final @Nullable ProcessingContext context, final boolean allowResolve) {
    // Language and strictness are ignored, so the TypeScript declared instance is equivalent to
    // the JavaScript evaluated one.
    return type instanceof JSAnyType;
  }

  @NotNull
  protected JSAnyType copyWithNewSource(@NotNull JSTypeSource newSource) {
    // Returns a shared instance instead of copying, keeping only the new source's language and
    // strictness and dropping its element.
    return getWithLanguage(newSource.getLanguage(), newSource.isStrict());
  }

  @Nullable
  @Override
  public JSQualifiedName getQualifiedName() {
    return null;
  }

  @Override
  public boolean isDeclaration() {
    return false;
  }
}

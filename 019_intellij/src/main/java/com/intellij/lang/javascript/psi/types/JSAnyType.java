/*
 * Represents the untyped any type as six shared instances, one for each source language
 * (TypeScript, ActionScript, JavaScript) crossed with declared or evaluated origin. Callers pick
 * an instance through get, which inspects the dialect of a PSI context, or through
 * getWithLanguage. copyWithNewSource also routes back to these instances, so no new object is
 * made. Because instances are shared, their source is never changed after creation, and every
 * JSAnyType counts as equivalent to every other.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnyType extends JSSimpleTypeBaseImpl {
  private final JSTypeSource.SourceLanguage myLanguage;

  private static final JSAnyType ourTSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.TS, true);
  private static final JSAnyType ourTSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.TS, false);
  private static final JSAnyType ourJSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.JS, true);
  private static final JSAnyType ourJSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.JS, false);
  private static final JSAnyType ourASDeclared = new JSAnyType(JSTypeSource.SourceLanguage.AS, true);
  private static final JSAnyType ourASEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.AS, false);

  protected JSAnyType(JSTypeSource.SourceLanguage language, boolean explicitDeclared) {
    super(new JSTypeSource(null, null, language, explicitDeclared));
    myLanguage = language;
  }

  @NotNull
  public static JSAnyType get(@Nullable PsiElement context, boolean explicitDeclared) {
    // TypeScript is checked before ActionScript; a null context or any other dialect falls through
    // to the JavaScript instances.
    if (context != null && DialectDetector.isTypeScript(context)) {
      return explicitDeclared ? ourTSDeclared : ourTSEvaluated;
    }
    if (context != null && DialectDetector.isActionScript(context)) {
      return explicitDeclared ? ourASDeclared : ourASEvaluated;
    }
    return explicitDeclared ? ourJSDeclared : ourJSEvaluated;
  }
  
  @NotNull
  public static JSAnyType getWithLanguage(JSTypeSource.SourceLanguage language, boolean explicitDeclared) {
    // Any language other than TS or AS, including null, maps to the JavaScript instances.
    if (language == JSTypeSource.SourceLanguage.TS) return explicitDeclared ? ourTSDeclared : ourTSEvaluated;
    if (language == JSTypeSource.SourceLanguage.AS) return explicitDeclared ? ourASDeclared : ourASEvaluated;
    return explicitDeclared ? ourJSDeclared : ourJSEvaluated;
  }

  @NotNull
  @Override
  public String getTypeText(JSType.TypeTextFormat format) {
    // The format is ignored: TypeScript prints any, every other language prints *.
    return myLanguage == JSTypeSource.SourceLanguage.TS ? "any" : "*";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @Nullable final ProcessingContext context) {
    // Every type can be assigned to this type.
    return true;
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor typeProcessor) {
  }

  @Override
  public void setSourceIfEmpty(@NotNull final JSTypeSource source) {
    // ignored: instances are shared
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, @Nullable final ProcessingContext context, final boolean allowResolve) {
    // Language and declared origin are ignored, so for example the TS declared instance equals the
    // JS evaluated one.
    if (type instanceof JSAnyType) return true;
    return false;
  }

  @NotNull
  @Override
  protected JSAnyType copyWithNewSource(@NotNull final JSTypeSource source) {
    // Returns the shared instance matching the new source's language and explicit flag; any other
    // detail of that source is dropped.
    return getWithLanguage(source.getLanguage(), source.isExplicitlyDeclared());
  }
}

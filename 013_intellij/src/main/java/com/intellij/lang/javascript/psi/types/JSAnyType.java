/*
 * Represents the untyped "any" type through six shared instances, one for each source language
 * (TS, JS, AS) and for each value of the declared-versus-evaluated flag. The factories choose an
 * instance from a PSI element's dialect or from a language value. A null element, or any other
 * language, falls back to the JS pair. Every type is assignable to this type, and it is equivalent
 * to every other JSAnyType, so the six instances differ only in their source and in their printed
 * text.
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

  /**
   * These instances are built once and every factory returns one of them, so copyWithNewSource
   * hands back a shared instance as well.
   */
  private static final JSAnyType ourTSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.TS, true);
  private static final JSAnyType ourTSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.TS, false);
  private static final JSAnyType ourJSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.JS, true);
  private static final JSAnyType ourJSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.JS, false);
  private static final JSAnyType ourASDeclared = new JSAnyType(JSTypeSource.SourceLanguage.AS, true);
  private static final JSAnyType ourASEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.AS, false);

  /**
   * The source has no element or scope, only the language and the flag; copyWithNewSource reads
   * the flag back through isStrict.
   */
  protected JSAnyType(JSTypeSource.SourceLanguage language, boolean strict) {
    super(new JSTypeSource(null, null, language, strict));
    myLanguage = language;
  }

  @NotNull
  public static JSAnyType get(@Nullable PsiElement element, boolean explicit) {
    // TypeScript is tested before ActionScript, so an element that matches both gets the TS
    // instance; a null element skips both checks and gets a JS instance.
    if (element != null && DialectDetector.isTypeScript(element)) {
      JSAnyType ts = explicit ? ourTSDeclared : ourTSEvaluated;

      return ts;
    }

    if (element != null && DialectDetector.isActionScript(element)) {
      JSAnyType as = explicit ? ourASDeclared : ourASEvaluated;

      return as;
    }

    JSAnyType js = explicit ? ourJSDeclared : ourJSEvaluated;

    return js;
  }

  /**
   * With no source element the stored language decides; with an element, its dialect decides and
   * the source's language is ignored.
   */
  public static JSAnyType getByTypeSource(@NotNull JSTypeSource typeSource) {
    PsiElement element = typeSource.getSourceElement();
    if (element == null) {
      return getWithLanguage(typeSource.getLanguage(), typeSource.isExplicitlyDeclared());
    }
    return get(element, typeSource.isExplicitlyDeclared());
  }

  @NotNull
  public static JSAnyType getWithLanguage(JSTypeSource.SourceLanguage language, boolean explicit) {
    if (language == JSTypeSource.SourceLanguage.TS) {
      JSAnyType ts = explicit ? ourTSDeclared : ourTSEvaluated;

      return ts;
    }

    if (language == JSTypeSource.SourceLanguage.AS) {
      JSAnyType as = explicit ? ourASDeclared : ourASEvaluated;

      return as;
    }

    JSAnyType js = explicit ? ourJSDeclared : ourJSEvaluated;

    return js;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // Only TS prints "any"; JS and AS both print "*".
    String text = myLanguage == JSTypeSource.SourceLanguage.TS ? "any" : "*";

    return text;
  }

  @NotNull
  @Override
  public String getTypeId() {
    // The id is built from hashCode(), so it follows the instance's hash rather than any content.
    String typeId = "#any#" + hashCode();

    return typeId;
  }

  /**
   * There are no child types to visit.
   */
  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
  }

  /**
   * This is left empty, so the shared instances keep their fixed sources.
   */
  @Override
  public void setSourceIfEmpty(@NotNull JSTypeSource source) {
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType,
                                                 @Nullable final ProcessingContext context) {
    // Every type is accepted.
    return true;
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, @Nullable final ProcessingContext context, boolean allowResolve) {
    // Language and flag are not compared, so the TS declared instance is equivalent to the JS
    // evaluated one.
    return type instanceof JSAnyType;
  }

  @Override
  @NotNull
  protected JSAnyType copyWithNewSource(@NotNull JSTypeSource newSource) {
    JSAnyType newAnyType = getWithLanguage(newSource.getLanguage(), newSource.isStrict());
    return newAnyType;
  }
}

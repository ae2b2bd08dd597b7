/*
 * Represents the "any" type as six shared instances, one for each pairing of source language (TS,
 * JS, AS) with declared or evaluated. get picks an instance from the dialect of a context element.
 * copyWithNewSource goes through get, so no instance beyond these six is ever made. The type
 * accepts assignment from any type, is equivalent only to itself, has no children to visit, and
 * ignores requests to set its source.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSAnyType extends JSSimpleTypeBaseImpl {
  /**
   * Kept beside the source so getTypeText can choose its spelling from the language alone.
   */
  private final JSTypeSource.SourceLanguage myLanguage;

  private static final JSAnyType ourTSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.TS, true);
  private static final JSAnyType ourTSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.TS, false);

  private static final JSAnyType ourJSDeclared = new JSAnyType(JSTypeSource.SourceLanguage.JS, true);
  private static final JSAnyType ourJSEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.JS, false);

  private static final JSAnyType ourASDeclared = new JSAnyType(JSTypeSource.SourceLanguage.AS, true);
  private static final JSAnyType ourASEvaluated = new JSAnyType(JSTypeSource.SourceLanguage.AS, false);

  /**
   * Private, so the six static fields are the only instances. The source has no scope element and
   * carries only the language and whether the type was explicitly declared.
   */
  private JSAnyType(JSTypeSource.SourceLanguage language, boolean explicitlyDeclared) {
    super(new JSTypeSource(null, null, language, explicitlyDeclared));
    myLanguage = language;
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // TypeScript prints "any"; JS and AS print "*". The format argument is not consulted.
    String s = myLanguage == JSTypeSource.SourceLanguage.TS ? "any" : "*";
    if (s == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSAnyType", "getTypeText"));
    }
    return s;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor typeProcessor) {
  }

  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType elementType, @Nullable ProcessingContext processingContext) {
    // Returns true for every argument, null included, which is what lets any value be assigned to
    // an "any" type.
    return true;
  }

  @Override
  public boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext context) {
    // Identity comparison; because each language and declared pairing is one instance, TS declared
    // any and TS evaluated any are not equivalent to each other.
    return type == this;
  }

  @Override
  @NotNull
  public JSAnyType copyWithNewSource(@NotNull JSTypeSource source) {
    if (source == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "source", "com/intellij/lang/javascript/psi/types/JSAnyType", "copyWithNewSource"));
    }
    // Only the new source's scope, used for the dialect, and its explicit-declaration flag matter;
    // everything else in it is dropped, and a shared instance is returned rather than a copy that
    // carries the source.
    JSAnyType get = get(source.getScope(), source.isExplicitlyDeclared());
    if (get == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSAnyType", "copyWithNewSource"));
    }
    return get;
  }

  @NotNull
  public static JSAnyType get(@Nullable PsiElement context, boolean explicitlyDeclared) {
    // TypeScript is tested before ActionScript; a null context, or one in neither dialect, falls
    // through to the JS instances.
    if (context != null && DialectDetector.isTypeScript(context)) {
      JSAnyType type = explicitlyDeclared ? ourTSDeclared : ourTSEvaluated;
      if (type == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSAnyType", "get"));
      }
      return type;
    } else if (context != null && DialectDetector.isActionScript(context)) {
      JSAnyType type = explicitlyDeclared ? ourASDeclared : ourASEvaluated;
      if (type == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSAnyType", "get"));
      }
      return type;
    } else {
      JSAnyType type = explicitlyDeclared ? ourJSDeclared : ourJSEvaluated;
      if (type == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSAnyType", "get"));
      }
      return type;
    }
  }

  @Override
  public void setSourceIfEmpty(JSTypeSource source) {
    // nothing
  }
}

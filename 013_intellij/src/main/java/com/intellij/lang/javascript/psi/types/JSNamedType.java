/*
 * Turns a type string into a JSType and holds the static, instance or prototype context of named
 * types. Every createType overload fills in defaults and ends in the five-argument form. That form
 * first catches the any type, ActionScript Vector specialisations and quote escapes. It then peels
 * trailing markers into flags: widened, then function, then context. Special names are matched
 * before a plain JSTypeImpl is built. The copy methods rebuild a type by passing its own text back
 * through createType.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public abstract class JSNamedType extends JSSimpleTypeBaseImpl {

  /**
   * Marker suffixes that createType strips from the end of a type string, each setting a flag or a
   * context.
   */
  private static final String PROTOTYPE_SUFFIX = ".prototype";
  protected static final String STATIC_SUFFIX = "^s";
  private static final String PROTOTYPE_CONSTRUCTOR_SUFFIX = ".prototype.constructor";
  public static final char QUOTE_ESCAPE_MARK = 'q';
  /**
   * The two-character sequence "^q"; createType turns each one back into a double quote.
   */
  public static final String QUOTE_ESCAPE = "^" + Character.toString(QUOTE_ESCAPE_MARK);

  static final String FUNCTION_TYPE_SUFFIX = "^f";
  static final String WIDENED_SUFFIX = "^w";

  private final JSTypeContext myContext;

  protected JSNamedType(@NotNull JSTypeSource source, @NotNull JSTypeContext jsTypeContext) {
    super(source);
    myContext = jsTypeContext;
  }

  /**
   * Builds a type marked as explicitly declared at the given element, in instance context.
   */
  public static JSType createExplicitlyDeclaredType(@NotNull String typeString,
                                                    PsiElement sourceElement) {
    return createType(typeString, JSTypeSourceFactory.createTypeSource(sourceElement, true), JSContext.INSTANCE);
  }

  @NotNull
  public static JSType createType(@NotNull String typeString,
                                  @NotNull JSTypeSource source,
                                  @NotNull JSContext staticOrInstance) {
    return createType(typeString, source, JSTypeContext.fromJSContext(staticOrInstance));
  }

  @NotNull
  public static JSType createType(@NotNull String typeString,
                                  @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext jsContext) {
    return createType(typeString, source, jsContext, false);
  }

  @NotNull
  public static JSType createType(@NotNull String typeString,
                                  @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext jsContext,
                                  boolean functionType) {
    return createType(typeString, source, jsContext, functionType, true);
  }

  /**
   * The suffixes are removed in a fixed order: widened, then function, then context. So
   * "Foo^s^f^w" gives a widened function type Foo in static context. With "Foo^w^f", only "^f" is
   * removed and the name keeps "^w".
   */
  @NotNull
  public static JSType createType(@NotNull String typeString,
                                  @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext jsContext,
                                  boolean functionType,
                                  boolean fromJSDoc) {
    // "*" always means any; "any" means any only when the source language is TypeScript.
    if ("*".equals(typeString) || source.getLanguage() == JSTypeSource.SourceLanguage.TS && "any".equals(typeString)) return JSAnyType.get(source.getScope(), true);

    PsiFile scope = source.getScope();
    // When the scope is not its own original file, the source is rebuilt against the original file
    // so the type refers to that file.
    if (scope != null && scope != scope.getOriginalFile()) {
      source = new JSTypeSource(scope.getOriginalFile(), source.getSourceElement(), source.getLanguage(), source.isStrict(), source.isExplicitlyDeclared());
    }

    // In ActionScript, the four Vector$ names become a generic Vector with a fixed element type.
    // For example, "Vector$double" gives Vector of Number.
    if (source.getLanguage() == JSTypeSource.SourceLanguage.AS) {

      JSType parameter = null;
      if ("Vector$object".equals(typeString)) parameter = JSNamedType.createType("Object", source, JSContext.INSTANCE);
      if ("Vector$int".equals(typeString)) parameter = JSNamedType.createType("int", source, JSContext.INSTANCE);
      if ("Vector$uint".equals(typeString)) parameter = JSNamedType.createType("uint", source, JSContext.INSTANCE);
      if ("Vector$double".equals(typeString)) parameter = JSNamedType.createType("Number", source, JSContext.INSTANCE);

      if (parameter != null) {
        return new JSGenericTypeImpl(source, JSNamedType.createType("Vector", source, jsContext), parameter);
      }
    }

    boolean widened = false;

    typeString = StringUtil.replace(typeString, QUOTE_ESCAPE, "\"");

    if (typeString.endsWith(WIDENED_SUFFIX)) {
      typeString = typeString.substring(0, typeString.length() - WIDENED_SUFFIX.length());
      widened = true;
    }

    if (typeString.endsWith(FUNCTION_TYPE_SUFFIX)) {
      typeString = typeString.substring(0, typeString.length() - FUNCTION_TYPE_SUFFIX.length());
      functionType = true;
    }

    if (typeString.endsWith(STATIC_SUFFIX)) {
      typeString = typeString.substring(0, typeString.length() - STATIC_SUFFIX.length());
      jsContext = JSTypeContext.STATIC;
    }
    else if (typeString.endsWith(PROTOTYPE_SUFFIX)) {
      typeString = typeString.substring(0, typeString.length() - PROTOTYPE_SUFFIX.length());
      jsContext = JSTypeContext.PROTOTYPE;
    }
    else if (typeString.endsWith(PROTOTYPE_CONSTRUCTOR_SUFFIX)) {
      typeString = typeString.substring(0, typeString.length() - PROTOTYPE_CONSTRUCTOR_SUFFIX.length());
      jsContext = JSTypeContext.STATIC;
    }

    // In plain JS, a type whose source element is a function item and whose context is static or
    // prototype is treated as a function type.
    if (source.getLanguage() == JSTypeSource.SourceLanguage.JS
        && source.getSourceElement() instanceof JSFunctionItem
        && jsContext != JSTypeContext.INSTANCE) functionType = true;

    // Special names get their dedicated type and never fall through to JSTypeImpl.
    JSType type = JSSpecialNamedTypeImpl.getSpecialType(typeString, source, jsContext, fromJSDoc);
    if (type != null) return type;

    return new JSTypeImpl(typeString, source, jsContext, functionType, widened);
  }

  @NotNull
  public JSContext isStaticOrInstance() {
    return myContext.toJSContext();
  }

  @NotNull
  public JSTypeContext getTypeContext() {
    return myContext;
  }

  @NotNull
  public static String appendStaticSuffix(@NotNull String type) {
    return type + STATIC_SUFFIX;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Rebuilds from the full type text, so any context suffix in that text is parsed again.
    return createType(getTypeText(), source, isStaticOrInstance());
  }

  @NotNull
  public JSType copyWithJSContext(@NotNull JSContext jsContext) {
    // Returns this same instance when the context already matches; otherwise the type is rebuilt
    // from its simple text.
    if (isStaticOrInstance() == jsContext) return this;
    return createType(getTypeText(TypeTextFormat.SIMPLE), getSource(), jsContext);
  }

  @NotNull
  @Override
  public String getTypeId() {
    return getTypeIdStringForNamedType();
  }

  @NotNull
  protected String getTypeIdStringForNamedType() {
    // The "static#" prefix keeps the static and instance types of one name apart. For example,
    // "static#Foo" differs from "Foo".
    return (JSTypeContext.STATIC == getTypeContext() ? "static#" : "") + getResolvedTypeText();
  }
}

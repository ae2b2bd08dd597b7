/*
 * Turns textual type names and qualified names into JSType and JSNamespace objects for JavaScript,
 * TypeScript and ActionScript sources. A chain of createType overloads fills in defaults and ends
 * in one method. That method first catches special names such as any, unknown and ActionScript
 * vector aliases, then removes a marker or suffix to pick the type context, and builds an import,
 * special or plain named type. The createNamespace overloads also fill in defaults and end in one
 * method, which parses the qualified name through createType and keeps the result only when it is
 * a namespace. The remaining helpers derive the qualified name and context from an element, a
 * namepath or an enum member before calling these paths.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless holder of static factory methods; its constants are package-visible so other classes
 * in this package can share the same markers.
 */
public class JSNamedTypeFactory {

  /**
   * Last character of QUOTE_ESCAPE; kept separate so code that scans for the escape can match this
   * character alone.
   */
  static final char QUOTE_ESCAPE_MARK = 'q';

  /**
   * Two-character marker that stands for a double quote inside a type string; createType swaps
   * each occurrence back to a real quote before any suffix is examined.
   */
  static final String QUOTE_ESCAPE = '\1' + Character.toString(QUOTE_ESCAPE_MARK);

  /**
   * Suffixes that createType strips to choose the prototype or static context of the remaining
   * name.
   */
  private static final String PROTOTYPE_SUFFIX = ".prototype";
  private static final String PROTOTYPE_CONSTRUCTOR_SUFFIX = ".prototype.constructor";

  /**
   * Trailing marker on a type string that createType removes, and whose presence makes the built
   * type count as inferred.
   */
  static final String FUNCTION_TYPE_SUFFIX = "\1f";

  /**
   * Uses the element to build a type source with the explicitly-declared flag set to true, and
   * uses the instance context.
   */
  @NotNull
  public static JSType createExplicitlyDeclaredType(@NotNull String typeString, @Nullable PsiElement element) {
    return createType(typeString, JSTypeSourceFactory.createTypeSource(element, true), JSContext.INSTANCE);
  }

  /**
   * Converts the legacy JSContext to a JSTypeContext and delegates.
   */
  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source,
                                  @NotNull JSContext staticOrInstance) {
    return createType(typeString, source, JSTypeContext.fromJSContext(staticOrInstance));
  }

  /**
   * Defaults to a resolvable, non-inferred type.
   */
  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext typeContext) {
    return createType(typeString, source, typeContext, true);
  }

  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext typeContext, boolean resolveable) {
    return createType(typeString, source, typeContext, resolveable, false);
  }

  /**
   * Both operands of the || are tested in order: "*" always gives an any type, but "any" does so
   * only for TypeScript sources or when the source element is a type declaration; in plain JS,
   * "any" falls through and becomes an ordinary named type.
   */
  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext typeContext, boolean resolveable, boolean inferred) {
    if ("*".equals(typeString) || "any".equals(typeString) &&
                                  (source.getLanguage() == JSTypeSource.SourceLanguage.TS ||
                                   source.getSourceElement() instanceof JSTypeDeclaration)) {
      return JSAnyType.getWithLanguage(source.getLanguage(), true);
    }
    // Read before the source may be replaced below, so it still refers to the original scope.
    PsiFile scope = source.getScope();

    if (source.getLanguage() == JSTypeSource.SourceLanguage.TS && "unknown".equals(typeString)) {
      return JSUnknownType.TS_INSTANCE;
    }

    if (scope != null) {
      final PsiFile originalFile = scope.getOriginalFile();
      // When the scope is a copy of a file, the source is rebuilt on the copy's original file,
      // keeping the element, language and strictness, so the type is tied to the real file.
      if (scope != originalFile) {
        source = new JSTypeSource(originalFile, source.getSourceElement(), source.getLanguage(), source.isStrict());
      }
    }
    // ActionScript vector aliases become a generic Vector type, for example "Vector$double" gives
    // Vector with a Number argument; any other string keeps going.
    if (source.getLanguage() == JSTypeSource.SourceLanguage.AS) {
      JSType arg = null;
      if ("Vector$object".equals(typeString)) {
        arg = createType("Object", source, JSContext.INSTANCE);
      }
      if ("Vector$int".equals(typeString)) {
        arg = createType("int", source, JSContext.INSTANCE);
      }
      if ("Vector$uint".equals(typeString)) {
        arg = createType("uint", source, JSContext.INSTANCE);
      }
      if ("Vector$double".equals(typeString)) {
        arg = createType("Number", source, JSContext.INSTANCE);
      }
      if (arg != null) {
        JSType vector = createType("Vector", source, typeContext);
        return new JSGenericTypeImpl(source, vector, arg);
      }
    }

    // Undone before the suffix checks so an escaped quote can never be mistaken for part of a
    // suffix.
    typeString = StringUtil.replace(typeString, QUOTE_ESCAPE, "\"");

    // Only the first matching branch runs, so at most one marker is removed; for example
    // "Foo.prototype" becomes "Foo" in PROTOTYPE context, "Foo#" becomes "Foo" in INSTANCE and
    // "Foo." becomes "Foo" in STATIC.
    if (typeString.endsWith(FUNCTION_TYPE_SUFFIX)) {
      typeString = typeString.substring(0, typeString.length() - FUNCTION_TYPE_SUFFIX.length());
      inferred = true;
    }
    else if (typeString.endsWith(PROTOTYPE_SUFFIX)) {
      typeString = typeString.substring(0, typeString.length() - PROTOTYPE_SUFFIX.length());
      typeContext = JSTypeContext.PROTOTYPE;
    }
    else if (typeString.endsWith(PROTOTYPE_CONSTRUCTOR_SUFFIX)) {
      typeString = typeString.substring(0, typeString.length() - PROTOTYPE_CONSTRUCTOR_SUFFIX.length());
      typeContext = JSTypeContext.STATIC;
    }
    else if (typeString.endsWith(".")) {
      typeString = typeString.substring(0, typeString.length() - 1);

      typeContext = JSTypeContext.STATIC;
    }
    else if (typeString.endsWith("#")) {
      typeString = typeString.substring(0, typeString.length() - 1);

      typeContext = JSTypeContext.INSTANCE;
    }

    // A JS function item that is referenced in any context other than instance is marked as
    // inferred.
    if (source.getLanguage() == JSTypeSource.SourceLanguage.JS && source.getSourceElement() instanceof JSFunctionItem) {
      if (typeContext != JSTypeContext.INSTANCE) {
        inferred = true;
      }
    }

    // For example "typeof import('m')" becomes "import('m')" in STATIC context, so the next check
    // turns it into an import type for the module object.
    if (typeString.startsWith("typeof import(")) {
      typeContext = JSTypeContext.STATIC;
      typeString = typeString.substring("typeof ".length());
    }

    if (typeString.startsWith("import(")) {
      return new JSImportType(typeString, source, typeContext);
    }

    // Special names are resolved first; any other string becomes a plain named type with the
    // context and inferred flag worked out above.
    JSType specialType = JSSpecialNamedTypeImpl.getSpecialType(typeString, source, typeContext, resolveable);

    return specialType != null ? specialType : new JSTypeImpl(typeString, source, typeContext, inferred);
  }

  /**
   * Each overload below adds one default (not strict, explicitly declared, not local, not
   * inferred) and passes the call on.
   */
  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext,
                                            @Nullable PsiElement scope) {
    return createNamespace(qualifiedName, jsContext, scope, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext, @Nullable PsiElement scope,
                                            boolean strict) {
    return createNamespace(qualifiedName, jsContext, scope, strict, true);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext, @Nullable PsiElement scope,
                                            boolean strictRequested,
                                            boolean explicitlyDeclared) {
    return createNamespace(qualifiedName, jsContext, scope, strictRequested, explicitlyDeclared, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext, @Nullable PsiElement scope,
                                            boolean strictRequested,
                                            boolean explicitlyDeclared, boolean isLocal) {
    return createNamespace(qualifiedName, jsContext, scope, strictRequested, explicitlyDeclared, isLocal, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext, @Nullable PsiElement scope,
                                            boolean strictRequested,
                                            boolean explicitlyDeclared, boolean isLocal, boolean inferred) {
    // The scope element and strictness give the type source, and the legacy context plus the
    // explicit flag give the type context.
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(scope, strictRequested);
    JSTypeContext typeContext = JSTypeContext.fromJSContext(jsContext, explicitlyDeclared);
    return createNamespace(qualifiedName, typeSource, typeContext, isLocal, inferred);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName,
                                            @NotNull JSTypeSource source,
                                            @NotNull JSTypeContext typeContext,
                                            boolean isLocal) {
    return createNamespace(qualifiedName, source, typeContext, isLocal, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedNameDescriptor,
                                            @NotNull JSTypeSource source,
                                            @NotNull JSTypeContext typeContext,
                                            boolean isLocal,
                                            boolean inferred) {
    // A missing name means the global namespace; local names skip parsing and are kept as a local
    // named type.
    if (qualifiedNameDescriptor == null) return new JSTopLevelNamespace(source, isLocal, typeContext.toJSContext());
    if (isLocal) {
      return new JSLocalNamedType(qualifiedNameDescriptor, source, typeContext);
    }
    String typeString = qualifiedNameDescriptor.getQualifiedName();

    // Built as non-resolvable, because the result serves as a namespace rather than as a type
    // reference.
    JSType type = createType(typeString, source, typeContext, false, inferred);
    // A generic result, such as an ActionScript vector alias, is reduced to its base type.
    if (type instanceof JSGenericTypeImpl) {
      type = ((JSGenericTypeImpl)type).getType();
    }
    // Any result that is not a namespace is replaced by an any type, built on a copy of the source
    // made with the false flag.
    JSNamespace namespace = type instanceof JSNamespace ? (JSNamespace)type : JSAnyType.get((JSTypeSourceFactory.copyTypeSource(source, false)));
    return namespace;
  }

  @Nullable
  public static JSNamespace buildProvidedNamespace(@NotNull JSElementBase element, boolean strictRequested) {
    return buildProvidedNamespace(element, strictRequested, null);
  }

  /**
   * Returns null when the element has no name. Otherwise it nests the element's name under its own
   * namespace.
   */
  @Nullable
  public static JSNamespace buildProvidedNamespace(@NotNull JSElementBase element, boolean strictRequested, @Nullable Set<PsiElement> visited) {
    String name = element.getName();
    if (StringUtil.isEmpty(name)) {
      return null;
    }

    final JSNamespace ns;
    // The visited set is passed on only for definition expressions, which calculate their
    // namespace from it; any other element reports its namespace directly.
    if (visited != null && element instanceof JSDefinitionExpressionImpl) {
      ns = ((JSDefinitionExpressionImpl)element).calculateSymbolNamespace(visited);
    } else {
      ns = element.getJSNamespace();
    }

    JSQualifiedName qName;
    JSContext jsContext;
    // A member named "prototype" stands for instances of its owner, so the owner's name is reused
    // in INSTANCE context; any other name, such as "bar" under "foo", gives the static namespace
    // "foo.bar".
    if ("prototype".equals(name)) {
      qName = ns.getQualifiedName();
      jsContext = JSContext.INSTANCE;
    }
    else {
      qName = JSQualifiedNameImpl.create(name, ns.getQualifiedName());
      jsContext = JSContext.STATIC;
    }
    // Strict only when the namespace source is strict, strictness was requested and the namespace
    // is not local; locality is carried over.
    return createNamespace(qName, jsContext, (element instanceof PsiElement) ? (PsiElement)element : null,
                           ns.isSourceStrict() && strictRequested && !ns.isLocal(), true, ns.isLocal());
  }

  /**
   * Builds JSNamespace instance represented by {@code element}.
   */
  public static JSNamespace buildJSNamespace(@NotNull final JSElementBase element) {
    return createNamespace(element.getNamespace(), element.getJSContext(),
                           (element instanceof PsiElement ? (PsiElement)element : null),
                           element.isNamespaceExplicitlyDeclared());
  }

  /**
   * Namepaths default to STATIC; "Foo.prototype" and "Foo#" both give "Foo" in INSTANCE context,
   * because the removed length, 9 + 1, equals that of ".prototype".
   */
  @NotNull
  public static JSNamespace fromNamepath(@NotNull String namepath, boolean explicitlyDeclared) {
    JSContext context = JSContext.STATIC;
    if (namepath.endsWith(".prototype")) {
      namepath = namepath.substring(0, namepath.length() - "prototype".length() - 1);
      context = JSContext.INSTANCE;
    }
    else if (namepath.endsWith("#")) {
      namepath = namepath.substring(0, namepath.length() - 1);
      context = JSContext.INSTANCE;
    }
    // No scope element is supplied, so the namespace is built without a source element.
    JSQualifiedName qName = JSQualifiedNameImpl.fromNamepath(namepath);
    return createNamespace(qName, context, null, explicitlyDeclared);
  }

  @NotNull
  public static JSNamespace copyWithJSContext(@NotNull JSNamespace namespace, @NotNull JSContext jsContext) {
    // Only named types can carry a different context; any other namespace is returned as it is.
    return namespace instanceof JSNamedType ? ((JSNamedType)namespace).copyWithJSContext(jsContext) : namespace;
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(JSResolvableType enumType, @NotNull JSFieldVariable jsVariable) {
    return createEnumLiteralType(enumType.getTypeText(), jsVariable, enumType.getSource());
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(String enumName, JSFieldVariable enumField, JSTypeSource typeSource) {
    return createEnumLiteralType(enumName, enumField.getName(), typeSource);
  }

  /**
   * For example, enum "Color" and field "Red" give the non-resolvable instance type "Color.Red".
   */
  @NotNull
  public static JSTypeImpl createEnumLiteralType(String enumName, String fieldName, JSTypeSource typeSource) {
    return (JSTypeImpl)createType(enumName + "." + fieldName, typeSource, JSTypeContext.INSTANCE, false);
  }

  @NotNull
  public static JSType createFunctionType(@NotNull JSTypeSource source) {
    // ActionScript uses its named function type for the scope; every other language gets a
    // function type that accepts any parameters and has a null third argument.
    if (source.getLanguage() == JSTypeSource.SourceLanguage.AS) {
      return createType(JSTypeUtils.getFunctionTypeName(source.getScope(), false), source, JSTypeContext.INSTANCE);
    }
    return new JSFunctionTypeImpl(source, JSFunctionTypeImpl.ANY_PARAMETERS, null);
  }
}

package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFieldVariable;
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

public class JSNamedTypeFactory {
  static final char QUOTE_ESCAPE_MARK = 'q';
  // Escaped quote, can be safely restored back to "\""
  static final String QUOTE_ESCAPE = '\u0001' + Character.toString(QUOTE_ESCAPE_MARK);

  private static final String PROTOTYPE_SUFFIX = ".prototype";
  private static final String PROTOTYPE_CONSTRUCTOR_SUFFIX = PROTOTYPE_SUFFIX + ".constructor";
  static final String FUNCTION_TYPE_SUFFIX = "\u0001f";

  @NotNull
  public static JSType createExplicitlyDeclaredType(@NotNull String typeString, @Nullable PsiElement element) {
    JSTypeSource jsTypeSource = JSTypeSourceFactory.createTypeSource(element, true);
    return createType(typeString, jsTypeSource, JSContext.INSTANCE);
  }

  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source, @NotNull JSContext staticOrInstance) {
    return createType(typeString, source, JSTypeContext.fromJSContext(staticOrInstance));
  }

  @NotNull
  public static JSType createType(@NotNull String typeString,
                                  @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext typeContext) {
    return createType(typeString, source, typeContext, true);
  }

  @NotNull
  public static JSType createType(@NotNull String typeString,
                                  @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext typeContext,
                                  boolean fromJSDoc) {
    String trimmedType = typeString;
    if ("*".equals(trimmedType) ||
        ("any".equals(trimmedType) && (source.getLanguage() != JSTypeSource.SourceLanguage.AS ||
                                       source.getSourceElement() instanceof JSTypeDeclaration))
    ) {
      return JSAnyType.getWithLanguage(source.getLanguage(), true);
    }

    PsiFile scope = source.getScope();
    if (source.getLanguage() == JSTypeSource.SourceLanguage.TS && "unknown".equals(trimmedType)) {
      return JSUnknownType.TS_INSTANCE;
    }

    if (scope != null && scope != scope.getOriginalFile()) {
      source = new JSTypeSource(scope.getOriginalFile(), source.getSourceElement(), source.getLanguage(), source.isStrict());
    }

    if (source.getLanguage() == JSTypeSource.SourceLanguage.AS) {
      JSType genericArgument = null;
      if ("Vector$object".equals(trimmedType)) {
        genericArgument = createType("Object", source, JSContext.INSTANCE);
      }

      if ("Vector$int".equals(trimmedType)) {
        genericArgument = createType("int", source, JSContext.INSTANCE);
      }

      if ("Vector$uint".equals(trimmedType)) {
        genericArgument = createType("uint", source, JSContext.INSTANCE);
      }

      if ("Vector$double".equals(trimmedType)) {
        genericArgument = createType("Number", source, JSContext.INSTANCE);
      }

      if (genericArgument != null) {
        return new JSGenericTypeImpl(source, createType("Vector", source, typeContext), genericArgument);
      }
    }

    trimmedType = StringUtil.replace(trimmedType, QUOTE_ESCAPE, "\"");

    if (trimmedType.endsWith(FUNCTION_TYPE_SUFFIX)) {
      trimmedType = trimmedType.substring(0, trimmedType.length() - FUNCTION_TYPE_SUFFIX.length());
    }
    else if (trimmedType.endsWith(PROTOTYPE_SUFFIX)) {
      trimmedType = trimmedType.substring(0, trimmedType.length() - PROTOTYPE_SUFFIX.length());
      typeContext = JSTypeContext.PROTOTYPE;
    }
    else if (trimmedType.endsWith(PROTOTYPE_CONSTRUCTOR_SUFFIX)) {
      trimmedType = trimmedType.substring(0, trimmedType.length() - PROTOTYPE_CONSTRUCTOR_SUFFIX.length());
      typeContext = JSTypeContext.STATIC; // We erase prototype context whenever we mean constructor
    }
    else if (trimmedType.endsWith(".")) {
      trimmedType = trimmedType.substring(0, trimmedType.length() - 1);
      typeContext = JSTypeContext.STATIC;
    }
    else if (trimmedType.endsWith("#")) {
      trimmedType = trimmedType.substring(0, trimmedType.length() - 1);
      typeContext = JSTypeContext.INSTANCE;
    }

    if (trimmedType.startsWith("typeof import(")) {
      typeContext = JSTypeContext.STATIC;
      trimmedType = trimmedType.substring("typeof ".length());
    }

    if (trimmedType.startsWith("import(")) {
      return new JSImportType(trimmedType, source, typeContext);
    }

    JSType specialType = JSSpecialNamedTypeImpl.getSpecialType(trimmedType, source, typeContext, fromJSDoc);
    return specialType != null ? specialType : new JSTypeImpl(trimmedType, source, typeContext);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName,
                                            @NotNull JSContext jsContext,
                                            @Nullable PsiElement source) {
    return createNamespace(qualifiedName, jsContext, source, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName,
                                            @NotNull JSContext jsContext,
                                            @Nullable PsiElement source,
                                            boolean strict) {
    return createNamespace(qualifiedName, jsContext, source, strict, true);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName,
                                            @NotNull JSContext jsContext,
                                            @Nullable PsiElement source,
                                            boolean strict,
                                            boolean isDeclaration) {
    return createNamespace(qualifiedName, jsContext, source, strict, isDeclaration, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName,
                                            @NotNull JSContext jsContext,
                                            @Nullable PsiElement source,
                                            boolean strict,
                                            boolean isDeclaration,
                                            boolean isLocal) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, strict);
    JSTypeContext typeContext = JSTypeContext.fromJSContext(jsContext, isDeclaration);
    return createNamespace(qualifiedName, typeSource, typeContext, isLocal);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName,
                                            @NotNull JSTypeSource typeSource,
                                            @NotNull JSTypeContext typeContext,
                                            boolean isLocal) {
    if (qualifiedName == null) {
      return new JSTopLevelNamespace(typeSource, isLocal, typeContext.toJSContext());
    }
    if (isLocal) {
      return new JSLocalNamedType(qualifiedName, typeSource, typeContext);
    }

    String namespaceType = qualifiedName.getQualifiedName();
    JSType type = createType(namespaceType, typeSource, typeContext, false);
    if (type instanceof JSGenericTypeImpl) {
      type = ((JSGenericTypeImpl)type).getType();
    }
    JSNamespace namespace = type instanceof JSNamespace
                            ? (JSNamespace)type
                            : JSAnyType.get(JSTypeSourceFactory.copyTypeSource(typeSource, false));
    return namespace;
  }

  @Nullable
  public static JSNamespace buildProvidedNamespace(@NotNull JSElementBase element, boolean isStrict) {
    return buildProvidedNamespace(element, isStrict, null);
  }

  @Nullable
  public static JSNamespace buildProvidedNamespace(@NotNull JSElementBase element,
                                                   boolean isStrict,
                                                   @Nullable Set<PsiElement> visited) {
    String name = element.getName();
    if (StringUtil.isEmpty(name)) {
      return null;
    }

     JSNamespace ns =
      visited != null && element instanceof JSDefinitionExpressionImpl ?
      ((JSDefinitionExpressionImpl)element).calculateSymbolNamespace(visited) : element.getJSNamespace();
    JSContext newContext;
    JSQualifiedName newName;
    if ("prototype".equals(name)) {
      newName = ns.getQualifiedName();
      newContext = JSContext.INSTANCE;
    } else {
      newName = JSQualifiedNameImpl.create(name, ns.getQualifiedName());
      newContext = JSContext.STATIC;
    }
    return createNamespace(newName, newContext, element instanceof PsiElement ? (PsiElement)element : null,
                           ns.isSourceStrict() && isStrict && !ns.isLocal(), true, ns.isLocal());
  }

  public static JSNamespace buildJSNamespace(@NotNull JSElementBase element) {
    return createNamespace(element.getNamespace(), element.getJSContext(),
                           element instanceof PsiElement ? (PsiElement)element : null,
                           element.isNamespaceExplicitlyDeclared());
  }

  @NotNull
  public static JSNamespace fromNamepath(@NotNull String namepath, boolean isExplicitlyDeclared) {
    JSContext context = JSContext.STATIC;
    if (namepath.endsWith(PROTOTYPE_SUFFIX)) {
      namepath = namepath.substring(0, namepath.length() - "prototype".length() - 1);
      context = JSContext.INSTANCE;
    }
    else if (namepath.endsWith("#")) {
      namepath = namepath.substring(0, namepath.length() - 1);
      context = JSContext.INSTANCE;
    }

    return createNamespace(JSQualifiedNameImpl.fromNamepath(namepath), context, null, isExplicitlyDeclared);
  }

  @NotNull
  public static JSNamespace copyWithJSContext(@NotNull JSNamespace namespace, @NotNull JSContext jsContext) {
    JSNamespace copied = namespace instanceof JSNamedType ? ((JSNamedType)namespace).copyWithJSContext(jsContext) : namespace;
    return copied;
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(JSResolvableType enumType, @NotNull JSFieldVariable jsVariable) {
    return createEnumLiteralType(enumType.getTypeText(), jsVariable, enumType.getSource());
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(String typeString, JSFieldVariable jsVariable, JSTypeSource source) {
    return createEnumLiteralType(typeString, jsVariable.getName(), source);
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(String typeString, String name, JSTypeSource source) {
    return (JSTypeImpl)createType(typeString + "." + name, source, JSTypeContext.INSTANCE, false);
  }

  @NotNull
  public static JSType createFunctionType(@NotNull JSTypeSource source) {
    return source.getLanguage() == JSTypeSource.SourceLanguage.AS ?
           JSNamedTypeFactory.createType(JSTypeUtils.getFunctionTypeName(source.getScope(), false), source, JSTypeContext.INSTANCE) :
           new JSFunctionTypeImpl(source, JSFunctionTypeImpl.ANY_PARAMETERS, null);
  }
}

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

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNamedTypeFactory {
  static final char QUOTE_ESCAPE_MARK = 'q';
  static final String QUOTE_ESCAPE = '\u0001' + Character.toString(QUOTE_ESCAPE_MARK);


  private static final String PROTOTYPE_SUFFIX = ".prototype";
  private static final String PROTOTYPE_CONSTRUCTOR_SUFFIX = ".prototype.constructor";

  @NotNull
  public static JSType createExplicitlyDeclaredType(@NotNull String typeString, @Nullable PsiElement element) {
    return createType(typeString, JSTypeSourceFactory.createTypeSource(element, true), JSContext.INSTANCE);
  }

  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source, @NotNull JSContext staticOrInstance) {
    return createType(typeString, source, JSTypeContext.fromJSContext(staticOrInstance));
  }

  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source, @NotNull JSTypeContext typeContext) {
    return createType(typeString, source, typeContext, true);
  }

  @NotNull
  public static JSType createType(@NotNull String typeString, @NotNull JSTypeSource source,
                                  @NotNull JSTypeContext typeContext, boolean isFromJSDoc) {
    if ("*".equals(typeString) ||
        "any".equals(typeString) &&
        (source.getLanguage() != JSTypeSource.SourceLanguage.AS || (source.getSourceElement() instanceof JSTypeDeclaration))) {

      return JSAnyType.getWithLanguage(source.getLanguage(), true);
    }

    if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
      if ("unknown".equals(typeString)) {
        return JSUnknownType.TS_INSTANCE;
      }
    }
    if (source.getLanguage() == JSTypeSource.SourceLanguage.AS) {
      JSType genericArgument = null;

      if ("Vector$object".equals(typeString)) {
        genericArgument = JSNamedTypeFactory.createType("Object", source, JSContext.INSTANCE);
      }

      if ("Vector$int".equals(typeString)) {
        genericArgument = JSNamedTypeFactory.createType("int", source, JSContext.INSTANCE);
      }

      if ("Vector$uint".equals(typeString)) {
        genericArgument = JSNamedTypeFactory.createType("uint", source, JSContext.INSTANCE);
      }

      if ("Vector$double".equals(typeString)) {
        genericArgument = JSNamedTypeFactory.createType("Number", source, JSContext.INSTANCE);
      }

      if (genericArgument != null) {
        return new JSGenericTypeImpl(source, JSNamedTypeFactory.createType("Vector", source, typeContext), genericArgument);
      }
    }

    // restore escaped quotes
    typeString = StringUtil.replace(typeString, JSNamedTypeFactory.QUOTE_ESCAPE, "\"");

    if (typeString.endsWith(PROTOTYPE_SUFFIX)) {
      typeString = typeString.substring(0, typeString.length() - PROTOTYPE_SUFFIX.length());
      typeContext = JSTypeContext.PROTOTYPE;
    }
    else if (typeString.endsWith(PROTOTYPE_CONSTRUCTOR_SUFFIX)) {
      typeString = typeString.substring(0, typeString.length() - PROTOTYPE_CONSTRUCTOR_SUFFIX.length());
      typeContext = JSTypeContext.STATIC;
    }
    else if (typeString.endsWith(".")) {
      // JSDoc 3 static
      typeString = typeString.substring(0, typeString.length() - 1);
      typeContext = JSTypeContext.STATIC;
    }
    else if (typeString.endsWith("#")) {
      // JSDoc 3 instance
      typeString = typeString.substring(0, typeString.length() - 1);
      typeContext = JSTypeContext.INSTANCE;
    }

    if (typeString.startsWith("typeof import(")) {
      typeContext = JSTypeContext.STATIC;
      typeString = typeString.substring("typeof ".length());
    }

    if (typeString.startsWith("import(")) {
      return new JSImportType(typeString, source, typeContext);
    }

    JSType primitiveType = JSSpecialNamedTypeImpl.getSpecialType(typeString, source, typeContext, isFromJSDoc);
    return primitiveType != null ? primitiveType : new JSTypeImpl(typeString, source, typeContext);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext,
                                            @Nullable PsiElement source) {
    return createNamespace(qualifiedName, jsContext, source, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext,
                                            @Nullable PsiElement source, boolean isStrict) {
    return createNamespace(qualifiedName, jsContext, source, isStrict, true);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext,
                                            @Nullable PsiElement source, boolean isStrict, boolean isDeclaration) {
    return createNamespace(qualifiedName, jsContext, source, isStrict, isDeclaration, false);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSContext jsContext,
                                            @Nullable PsiElement source, boolean isStrict, boolean isDeclaration, boolean isLocal) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, isStrict);
    final JSTypeContext typeContext = JSTypeContext.fromJSContext(jsContext, isDeclaration);

    return createNamespace(qualifiedName, typeSource, typeContext, isLocal);
  }

  @NotNull
  public static JSNamespace createNamespace(@Nullable JSQualifiedName qualifiedName, @NotNull JSTypeSource typeSource,
                                            @NotNull JSTypeContext typeContext, boolean isLocal) {
    if (qualifiedName == null) {
      return new JSTopLevelNamespace(typeSource, isLocal, typeContext.toJSContext());
    }
    else {
      if (isLocal) {
        return new JSLocalNamedType(qualifiedName, typeSource, typeContext);
      }

      String typeString = qualifiedName.getQualifiedName();

      JSType type = JSNamedTypeFactory.createType(typeString, typeSource, typeContext, false);
      if (type instanceof JSGenericTypeImpl) {
        type = ((JSGenericTypeImpl)type).getType();
      }

      final JSNamespace namespace;
      if (type instanceof JSNamespace) {
        namespace = (JSNamespace)type;
      }
      else {
        namespace = JSAnyType.get(JSTypeSourceFactory.copyTypeSource(typeSource, false));
      }

      assert namespace != null;

      return namespace;
    }
  }

  @Nullable
  public static JSNamespace buildProvidedNamespace(@NotNull JSElementBase element, boolean isStrict) {
    return buildProvidedNamespace(element, isStrict, null);
  }

  @Nullable
  public static JSNamespace buildProvidedNamespace(@NotNull JSElementBase element, boolean isStrict, boolean forcedLocal) {
    return buildProvidedNamespace(element, isStrict, forcedLocal, null);
  }

  @Nullable
  public static JSNamespace buildProvidedNamespace(@NotNull JSElementBase element, boolean isStrict, @Nullable Set<PsiElement> visited) {
    return buildProvidedNamespace(element, isStrict, false, visited);
  }

  @Nullable
  private static JSNamespace buildProvidedNamespace(@NotNull JSElementBase element, boolean isStrict, boolean forcedLocal,
                                                    @Nullable Set<PsiElement> visited) {
    final String name = element.getName();
    if (StringUtil.isEmpty(name)) {
      return null;
    }

    final JSNamespace ns = visited != null && element instanceof JSDefinitionExpressionImpl ? ((JSDefinitionExpressionImpl)element).calculateSymbolNamespace(visited) : element.getJSNamespace();

    final JSQualifiedName qName;
    final JSContext jsContext;

    if ("prototype".equals(name)) {
      qName = ns.getQualifiedName();
      jsContext = JSContext.INSTANCE;
    }
    else {
      qName = JSQualifiedNameImpl.create(name, ns.getQualifiedName());
      jsContext = JSContext.STATIC;
    }

    return createNamespace(qName, jsContext, !(element instanceof PsiElement) ? null : (PsiElement)element,
                           ns.isSourceStrict() && isStrict && !ns.isLocal(), true, forcedLocal || ns.isLocal());
  }

  public static JSNamespace buildJSNamespace(@NotNull JSElementBase element) {
    return createNamespace(element.getNamespace(), element.getJSContext(),
                           element instanceof PsiElement ? (PsiElement)element : null,
                           element.isNamespaceExplicitlyDeclared());
  }

  @NotNull
  public static JSNamespace fromNamepath(@NotNull String namepath, boolean isExplicitlyDeclared) {
    JSContext jsContext = JSContext.STATIC;
    if (namepath.endsWith(".prototype")) {
      namepath = namepath.substring(0, namepath.length() - "prototype".length() - 1);
      jsContext = JSContext.INSTANCE;
    }
    else if (namepath.endsWith("#")) {
      namepath = namepath.substring(0, namepath.length() - 1);
      jsContext = JSContext.INSTANCE;
    }

    return createNamespace(JSQualifiedNameImpl.fromNamepath(namepath), jsContext, null, isExplicitlyDeclared);
  }

  @NotNull
  public static JSNamespace copyWithJSContext(@NotNull JSNamespace namespace, @NotNull JSContext jsContext) {
    final JSNamespace namespace1 = namespace instanceof JSNamedType ? ((JSNamedType)namespace).copyWithJSContext(jsContext) : namespace;

    assert namespace1 != null;

    return namespace1;
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(final JSResolvableType enumType, @NotNull JSFieldVariable jsVariable) {
    return createEnumLiteralType(enumType.getTypeText(), jsVariable, enumType.getSource());
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(final String enumName, final JSFieldVariable enumField, final JSTypeSource typeSource) {
    return createEnumLiteralType(enumName, enumField.getName(), typeSource);
  }

  @NotNull
  public static JSTypeImpl createEnumLiteralType(final String enumName, final String fieldName, final JSTypeSource typeSource) {
    return (JSTypeImpl)createType(enumName + '.' + fieldName, typeSource, JSTypeContext.INSTANCE, false);
  }

  @NotNull
  public static JSType createFunctionType(@NotNull JSTypeSource source) {
    return source.getLanguage() == JSTypeSource.SourceLanguage.AS
           ? JSNamedTypeFactory.createType(JSTypeUtils.getFunctionTypeName(source.getScope(), false), source, JSTypeContext.INSTANCE)
           : new JSFunctionTypeImpl(source, JSFunctionTypeImpl.ANY_PARAMETERS, null);
  }
}

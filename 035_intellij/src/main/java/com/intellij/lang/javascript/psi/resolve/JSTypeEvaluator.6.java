package com.intellij.lang.javascript.psi.resolve;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSForInStringType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves elements and literals to types and hands each one to the type processor through addType
 * or addNamespace. Subclasses extend it through the protected hooks, which do nothing here.
 */
public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  @NotNull protected final JSTypeProcessorWrapper myTypeProcessor;
  protected final JSTypeEvaluationHelper myHelper;

  /**
   * The order of the branches matters. Merged TypeScript elements are tested before general
   * implicit elements, so a merged element that is also implicit takes the merged path. A class
   * with an instance context to apply is tested before the plain class case. The dialect hook runs
   * before the generic function and named-element fallbacks.
   */
  protected void addTypeFromElementResolveResult(@Nullable PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
    } else if (resolveResult instanceof JSImplicitElement) {
      JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
    } else if (resolveResult instanceof JSProperty) {
      addTypeFromProperty((JSProperty)resolveResult);
    } else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      processInstanceContextForClass((JSClass)resolveResult);
    } else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
    } else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
               resolveResult.getContext() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult.getContext());
    } else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    } else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;

      PsiElement resolveResultParent;
      // Only the loop variable itself gets the loop-derived type. Other definitions inside a
      // for-in statement use the definition expression.
      if ((resolveResultParent = resolveResult.getContext()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        parameterType = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }

      // A for-each loop whose collection yields no component types returns null, so the definition
      // expression is used as a fallback.
      if (parameterType == null) addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
    } else if (!addTypeFromDialectSpecificElements(resolveResult)) {
      if (resolveResult instanceof JSFunction) {
        processFunction((JSFunction)resolveResult);
      } else if (resolveResult instanceof JSNamedElement) {
        String name = getElementQName((JSNamedElement)resolveResult);
        // A named element without a qualified name adds nothing.
        if (name != null) {
          JSType jsType = JSNamedTypeFactory.createType(
            name,
            JSTypeSourceFactory.createTypeSource(resolveResult, false),
            JSContext.STATIC
          );
          addType(jsType, resolveResult);
        }
      } else if (resolveResult instanceof JSLiteralExpression) {
        addTypeFromLiteralExpression((JSExpression)resolveResult);
      } else if (resolveResult instanceof JsonElement) {
        applyContextAndProcessResolvedElement(resolveResult);
      } else if (resolveResult instanceof JSFile) {
        addTypeFromExternalModuleReferenceResolveResult(resolveResult);
      }
    }
  }

  /**
   * Local implicit elements charge their type to the parent element and return early, so no
   * namespace is recorded for them.
   */
  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    boolean typeAdded = false;
    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      PsiElement owner = resolveResult.getParent();
      JSType jsType = ((JSTypeOwner)resolveResult).getJSType();
      addType(jsType, owner);
      return;
    }

    String typeString = resolveResult.getTypeString();
    if (typeString != null) {
      JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);
      typeAdded = true;
    }
    JSNamespace namespace = JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult),
      JSContext.STATIC,
      resolveResult,
      resolveResult.isNamespaceExplicitlyDeclared()
    );
    // The namespace becomes the element's type only when no type string was found and the
    // element's kind provides a namespace. Otherwise it is recorded only as a namespace beside any
    // type.
    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      addType(namespace, resolveResult);
    } else {
      addNamespace(namespace, resolveResult);
    }
  }

  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    PsiElement explicitElement = resolveResult.getExplicitElement();
    JSType jsType = resolveResult.getJSType();
    // Optional members are widened with undefined.
    if (resolveResult.isOptional() && jsType != null) {
      jsType = TypeScriptTypeGuard.wrapWithUndefined(jsType, jsType.getSource());
    }
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // Generics are evaluated against the callee for a call, or against the new expression for an
    // instance creation with `new`.
    boolean inCall = (elementToApply instanceof JSApplyCallElement || elementToApply instanceof JSApplyInstanceContextElement &&
                                                                     ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null);
    if (inCall && explicitElement instanceof JSFunction) {
      JSExpression methodExpression =
        elementToApply instanceof JSApplyCallElement
        ? ((JSApplyCallElement)elementToApply).getMethodExpression()
        : ((JSApplyInstanceContextElement)elementToApply).getNewExpression();
      jsType = myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, explicitElement);
    }

    // Without an explicit element, the type is added with a null source.
    PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addType(jsType, source);
  }

  private void addTypeFromProperty(@NotNull JSProperty property) {
    boolean skipEvaluatingProps = false;
    boolean hasType = false;
    JSType jsType = property.getJSType();
    if (jsType != null) {
      addType(jsType, property);
      hasType = true;

      // A declared type that forbids new properties stops all initializer-based evaluation below,
      // including namespace building.
      skipEvaluatingProps = !JSTypeUtils.isNewPropertiesDefinitionAllowed(jsType, false);
    }

    if (!skipEvaluatingProps) {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();
      // Getters and setters never provide a namespace. Outside TypeScript, any other function or
      // object-literal initializer does.
      boolean providesNamespace = (functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty()) ||
                                  objectLiteralExpression != null;
      final boolean isTypeScript = DialectDetector.isTypeScript(property);
      if (!isTypeScript && providesNamespace) {
        JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(property);
        JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property, docComment != null && docComment.isClassExplicitly());
        if (type != null) addNamespace(type, property);
      }
      if (!hasType) {
        if (functionInitializer == null && objectLiteralExpression == null) {
          JSExpression value;
          // A plain value initializer is evaluated only for properties in the current file.
          if (isFromCurrentFile(property) && (value = property.getValue()) != null) evaluateTypes(value);
        } else if (functionInitializer != null) {
          processFunction(functionInitializer);
        } else {
          addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
        }
      }
    }
  }

  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element, boolean isStrict) {
    boolean isLocal = JSUseScopeProvider.getLexicalScope(element) != null;
    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedNamedElement(element);
    return JSNamedTypeFactory.createNamespace(qualifiedName, JSContext.STATIC, element, isStrict, true, isLocal);
  }

  /**
   * Hook for subclasses. It adds nothing here.
   */
  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
  }

  @Nullable
  private JSType addLoopVariable(@Nullable JSReferenceExpression expression, @NotNull PsiElement element, @Nullable JSForInStatement forInStatement) {
    if (forInStatement == null) return null;
    if (forInStatement.isForEach()) {
      List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
      for (JSType type: types) {
        addType(type, expression);
      }
      return ContainerUtil.getFirstItem(types);
    } else {
      JSType parameterType = new JSForInStringType(JSTypeSourceFactory.createTypeSource(element, true), JSTypeContext.INSTANCE);
      addType(parameterType, element);
      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);
    for (JSType type : types) {
      addType(type, rawqualifier);
    }
    // All component types are added, but one is returned only when there is exactly one.
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier,
                                                             @Nullable JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();

    JSTypeEvaluationResult result = getTypeEvaluationResultInContext(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();
    List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    final JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
    result.applyToProcessor(processor);
    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(processor.getType());
    // An index of -1 means no usable index. Only a non-negative integer literal within int range
    // sets it, so `a[2]` gives 2. Literals such as `a[-1]`, `a[1.5]` (a Double) or values above
    // Integer.MAX_VALUE leave it at -1.
    int index = -1;
    JSExpression indexExpression = null;
    if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
      if (indexExpression instanceof JSLiteralExpression && ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
        Object value = ((JSLiteralExpression)indexExpression).getValue();
        assert value instanceof Double || value instanceof Long || value instanceof BigInteger : indexExpression.getText();
        if (value instanceof Long && ((Long)value) >= 0 && ((Long)value) <= Integer.MAX_VALUE) {
          index = Math.toIntExact(((Long)value));
        } else if (value instanceof BigInteger && ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0
                   && ((BigInteger)value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0) {
          index = ((BigInteger)value).intValueExact();
        }
      }
    }
    boolean processed = false;
    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
      PsiElement source = element.getSource();
      if (source instanceof JsonFile) {
        JsonFile jsonFile = (JsonFile)source;
        // A JSON file is replaced by its top-level value. Tree loading is forced so this works
        // even where AST loading is otherwise filtered.
        source = AstLoadingFilter.forceAllowTreeLoading(jsonFile, jsonFile::getTopLevelValue);
      }
      if (source instanceof JSArrayLiteralExpression) {
        JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
        // An in-range literal index picks that one element. Otherwise only object-literal elements
        // contribute, and all other elements are ignored.
        if (index >= 0 && index < expressions.length) {
          addTypeFromElementResolveResult(expressions[index]);
          processed = true;
        }
        else {
          for (JSExpression expr : expressions) {
            if (expr instanceof JSObjectLiteralExpression) {
              addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expr, false);
              processed = true;
            }
          }
        }
      }
      else if (source instanceof JsonArray) {
        List<JsonValue> values = ((JsonArray)source).getValueList();
        if (index >= 0 && index < values.size()) {
          applyContextAndProcessResolvedElement(values.get(index));
          processed = true;
        }
      }
      else if (source instanceof JsonObject && indexExpression instanceof JSLiteralExpression) {
        String propertyName = ((JSLiteralExpression)indexExpression).getValueAsPropertyName();
        if (propertyName != null) {
          JsonProperty property = ((JsonObject)source).findProperty(propertyName);
          if (property != null) {
            applyContextAndProcessResolvedElement(property);
            processed = true;
          }
        }
      }
    }
    // The tuple element type is used only when no source above already produced a result.
    if (!processed && type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
      return Collections.singletonList(((JSTupleType)type).getTypeByIndex(index));
    }
    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);
    for (JSType jsType : types) {
      // When type is null, the any fallback is still returned but never added.
      if (type != null) {
        addType(jsType, rawqualifier);
      }
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);
    // Never returns an empty list. If there is no component type, the result is a single any type.
    return result.isEmpty() ? new SmartList<>(JSAnyType.get(rawqualifier, false)) : result;
  }

  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type == null) {
      return ContainerUtil.emptyList();
    }
    // Each union member is expanded separately, and the results are concatenated. A member that
    // cannot be indexed contributes any, so `string[] | number` yields [string, any].
    if (type instanceof JSUnionType) {
      ArrayList<JSType> result = new ArrayList<>();
      for (JSType typeOption : ((JSUnionType)type).getTypes()) {
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }

    else {
      JSTypeSource prevSource = type.getSource();
      type = JSTypeUtils.getIndexableComponentType(type);
      if (type == null) {
        return ContainerUtil.emptyList();
      }
      // The component stays strict only if both the indexed type and the component were strict.
      type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
      return Collections.singletonList(type);
    }
  }


  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawQualifier) {
    JSType type = getTypeFromConstant(rawQualifier);
    if (type != null) {
      addType(type, rawQualifier);
    }
    else {
      // When no constant type is found, the expression is recorded as unknown instead.
      myTypeProcessor.setUnknownElement(rawQualifier);
    }
  }

  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier) {
    // An empty expression counts as undefined.
    if (rawqualifier instanceof JSEmptyExpression) {
      return createConstantNamedType("undefined", rawqualifier);
    }

    String type = detectTypeByExpression(rawqualifier);

    // In ActionScript, a null literal is typed as any. Numeric literals without a '.' become int,
    // so "42" gives int while "4.2" keeps the detected number type.
    if (type == "null" && DialectDetector.isActionScript(rawqualifier)) {
      return JSAnyType.get(rawqualifier, false);
    }
    else if (type == "number" && DialectDetector.isActionScript(rawqualifier)) {
      String text = getConstantLiteralText(rawqualifier);
      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", rawqualifier);
      }
      else {
        return createConstantNamedType(type, rawqualifier);
      }
    }
    else if (type == "number" && isBigIntLiteral(rawqualifier)) {
      type = "bigint";
    }

    // XML types do not exist in TypeScript or JSX, so those literals end up with no type.
    if ((type == "XMLList" || type == "XML") &&
        (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier))) {
      type = null;
    }

    // String literals get literal types in every dialect. Numbers, booleans and bigints get them
    // only in TypeScript. Anything that fails the checks below falls through to the plain named
    // type.
    if (type == "string" ||
        DialectDetector.isTypeScript(rawqualifier) &&
        (type == "number" || type == "boolean" || type == "bigint")) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      // long plain-JS string literals get the general string type instead of a literal type
      if (type == "string" &&
          !DialectDetector.isTypeScript(rawqualifier) &&
          rawqualifier.getTextLength() > 4096
      ) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }
      // A missing literal text becomes "", which fails every following check, so the plain named
      // type is used.
      String literalText = getConstantLiteralText(rawqualifier);
      if (type == "string" && literalText != null) {
        return new JSStringLiteralTypeImpl(literalText, true, typeSource);
      }
      if (literalText == null) {
        literalText = "";
      }
      // Only the exact texts "true" and "false" produce a boolean literal type.
      if (type == "boolean" && ("true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }
      if (type == "number" && literalText.length() > 0) {
        // Numeric text that does not parse falls through to the plain named type.
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
        if (literal != null) {
          return new JSNumberLiteralTypeImpl(literal, true, typeSource, literalText);
        }
      }
      if (type == "bigint" && literalText.length() > 0) {
        BigInteger literal = JSNumberParser.tryParseBigInt(literalText);
        if (literal != null) {
          return new JSBigIntLiteralTypeImpl(literal, true, typeSource, literalText);
        }
      }
    }

    // A null type means the expression has no constant type.
    return type != null ? createConstantNamedType(type, rawqualifier) : null;
  }
}

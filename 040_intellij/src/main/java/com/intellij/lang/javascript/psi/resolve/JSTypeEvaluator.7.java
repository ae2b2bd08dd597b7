package com.intellij.lang.javascript.psi.resolve;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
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
import com.intellij.psi.tree.IElementType;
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
 * Evaluates types of references
 */
public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  @NotNull protected final JSTypeProcessorWrapper myTypeProcessor;
  protected final JSTypeEvaluationHelper myHelper;

  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    boolean typeAdded = false;
    // A local implicit element reports its type against its parent and skips the type-string and
    // namespace handling below.
    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      PsiElement owner = resolveResult.getParent();
      JSType jsType = ((JSTypeInfoOwner)resolveResult).getJSType();
      addType(jsType, owner);
      return;
    }

    String typeString = resolveResult.getTypeString();
    if (typeString != null) {
      JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);
      typeAdded = true;
    }

    // A static named type is built only when no type string was added and the element's kind
    // provides a namespace. In every other case, including one where a type string was added, a
    // namespace is registered.
    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      JSType jsType = JSNamedTypeFactory.createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {

      final JSNamespace namespace =
        JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult), JSContext.STATIC, resolveResult,
                                           resolveResult.isNamespaceExplicitlyDeclared());
      addNamespace(namespace, resolveResult);
    }
  }

  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    final PsiElement explicitElement = resolveResult.getExplicitElement();

    JSType jsType = resolveResult.getJSType();
    // An optional merged member may be absent, so its type is widened with undefined. A null type
    // stays null.
    if (resolveResult.isOptional()) {
      if (jsType != null) jsType = TypeScriptTypeGuard.wrapWithUndefined(jsType, jsType.getSource());
    }

    JSApplyContextElement element = myContext.peekJSElementToApply();
    // Generic arguments are resolved only while a call or a `new` expression is on the context
    // stack and the explicit element is a function.
    boolean inCall = element instanceof JSApplyCallElement ||
                  (element instanceof JSApplyInstanceContextElement && ((JSApplyInstanceContextElement) element).getNewExpression() != null);
    if (inCall && explicitElement instanceof JSFunction) {
      final JSExpression expr;
      if (element instanceof JSApplyCallElement) {
        expr = ((JSApplyCallElement) element).getMethodExpression();
      } else {
        expr = ((JSApplyInstanceContextElement) element).getNewExpression();
      }

      jsType = myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, expr, explicitElement);
    }

    // With no explicit element, the type is added without a source element.
    final PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addType(jsType, source);
  }

  private void addTypeFromProperty(@NotNull JSProperty property) {
    boolean skipEvaluatingProps = false;
    JSType jsType = property.getJSType();

    if (jsType != null) {
      addType(jsType, property);
      // A type that forbids new property definitions stops evaluation of the initializer's
      // members.
      skipEvaluatingProps = !JSTypeUtils.isNewPropertiesDefinitionAllowed(jsType, false);
    }

    if (!skipEvaluatingProps) {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression =
        property.getObjectLiteralExpressionInitializer();

      // Getters and setters do not provide a namespace. Plain function and object-literal
      // initializers do.
      boolean providesNamespace =
        (functionInitializer != null && !(functionInitializer.isGetProperty() || functionInitializer.isSetProperty())) ||
        objectLiteralExpression != null;

      boolean isTypeScript = DialectDetector.isTypeScript(property);

      // TypeScript properties never get a provided namespace here. A JSDoc that explicitly marks a
      // class makes the namespace strict.
      if (!isTypeScript && providesNamespace) {
        JSDocComment jsDoc = JSStubBasedPsiTreeUtil.findDocComment(property);
        boolean isStrict = jsDoc != null && jsDoc.isClassExplicitly();

        JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property, isStrict);
        if (type != null) addNamespace(type, property);
      }

      if (functionInitializer == null && objectLiteralExpression == null) {
        JSExpression value;
        // Other initializers are evaluated only for properties in the current file.
        if (isFromCurrentFile(property) && (value = property.getValue()) != null) {
          evaluateTypes(value);
        }
      }
      else {
        if (functionInitializer != null) {
          processFunction(functionInitializer);
        } else {
          addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
        }
      }
    }
  }

  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element, final boolean isStrict) {
    // The namespace counts as local when the element has a lexical scope.
    boolean isLocal = JSUseScopeProvider.getLexicalScope(element) != null;
    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedNamedElement(element);
    JSNamespace namespace = JSNamedTypeFactory.createNamespace(qualifiedName, JSContext.STATIC, element, isStrict, true, isLocal);
    return namespace;
  }

  protected void addTypeFromClassCandidate(@NotNull final JSClass resolveResult) {
    // no-op by default; subclasses may override
  }

  @Nullable
  private JSType addLoopVariable(@Nullable final JSReferenceExpression node, @NotNull PsiElement element, @Nullable JSForInStatement forInStatement) {
    if (forInStatement == null) return null;
    if (forInStatement.isForEach()) {
      List<JSType> commonTypes = getComponentTypeFromArrayExpression(node, forInStatement.getCollectionExpression());
      for (JSType commonType : commonTypes) {
        addType(commonType, node);
      }

      // For-each yields element types, and only the first is returned. Plain for-in yields string
      // keys.
      return ContainerUtil.getFirstItem(commonTypes);
    }
    else {
      final JSType parameterType = new JSForInStringType(JSTypeSourceFactory.createTypeSource(element, true), JSTypeContext.INSTANCE);
      addType(parameterType, element);

      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable JSExpression node, @Nullable JSExpression collectionExpression) {
    List<JSType> commonTypes = getComponentTypeFromArrayExpression(node, collectionExpression);

    for (JSType commonType : commonTypes) {
      addType(commonType, node);
    }

    // A type is returned only when exactly one component was found. Several types, or none, give
    // null, but all of them are still added.
    return commonTypes.size() == 1 ? ContainerUtil.getFirstItem(commonTypes) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable JSExpression node, @Nullable JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();
    JSTypeEvaluationResult evaluationResult = getTypeEvaluationResultInContext(collectionExpression);
    if (evaluationResult == null) return ContainerUtil.emptyList();

    final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> resultElements = evaluationResult.getResults();
    final JSSimpleTypeProcessor collector = new JSSimpleTypeProcessor();
    evaluationResult.applyToProcessor(collector);
    JSType collectedType = collector.getType();

    JSType type = collectedType;
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    int index = -1;
    JSExpression expr = null;

    if (node instanceof JSIndexedPropertyAccessExpression) {
      expr = ((JSIndexedPropertyAccessExpression)node).getIndexExpression();

      if (expr instanceof JSLiteralExpression && ((JSLiteralExpression)expr).isNumericLiteral()) {
        Object value = ((JSLiteralExpression)expr).getValue_2();
        // A numeric literal's value is expected to be a Double, Long or BigInteger.
        assert value instanceof Double || value instanceof Long || value instanceof BigInteger : expr.getText();
        // Only non-negative values that fit in an int become an index, e.g. 3 or 2147483647.
        // Doubles, negatives and larger values leave index at -1, which the branches below treat
        // as "no index".
        if (value instanceof Long && ((Long)value) >= 0 && ((Long)value) <= Integer.MAX_VALUE) {
          index = Math.toIntExact((Long)value);
        } else if (value instanceof BigInteger && ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0
        && ((BigInteger)value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0) {
          index = ((BigInteger)value).intValueExact();
        }
      }
    }

    boolean processed = false;

    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : resultElements) {
      PsiElement source = element.getSource();

      if (source instanceof JsonFile) {
        JsonFile jsonFile = (JsonFile)source;
        // A JSON file stands for its top-level value. AST loading is forced so that value can be
        // read.
        source = AstLoadingFilter.forceAllowTreeLoading(jsonFile, jsonFile::getTopLevelValue);
      }

      if (source instanceof JSArrayLiteralExpression) {
        final JSExpression[] resolveResults = ((JSArrayLiteralExpression)source).getExpressions();
        // With no usable index, or one past the end, only object-literal elements add types. Other
        // elements are skipped here and may end in the tuple or component fallback below.
        if (index < 0 || index >= resolveResults.length) {
          for (JSExpression singleResolveResult : resolveResults) {
            if (singleResolveResult instanceof JSObjectLiteralExpression) {
              addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)singleResolveResult, false);
              processed = true;
            }
          }
        } else {
          addTypeFromElementResolveResult(resolveResults[index]);
          processed = true;
        }
      }
      else if (source instanceof JsonArray) {
        List<JsonValue> values = ((JsonArray)source).getValueList();
        if (index >= 0 && index < values.size()) {
          applyContextAndProcessResolvedElement(values.get(index));
          processed = true;
        }
      } else if (source instanceof JsonObject && expr instanceof JSLiteralExpression) {
        String name = ((JSLiteralExpression)expr).getValueAsPropertyName();

        if (name != null) {
          JsonProperty property = ((JsonObject)source).findProperty(name);
          if (property != null) {
            applyContextAndProcessResolvedElement(property);
            processed = true;
          }
        }
      }
    }

    // The tuple element type is used only when no array, JSON array or JSON object source produced
    // a type. With no numeric index, index is -1 and is passed to hasTypeByIndex as it is.
    if (!processed && type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
      return Collections.singletonList( ((JSTupleType)type).getTypeByIndex(index));
    }

    return getComponentTypeFromProcessor(node, type);
  }

  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression node, @Nullable JSType type) {
    List<JSType> commonTypes = getComponentTypeFromProcessor(node, type);

    for (JSType commonType : commonTypes) {
      // When type is null, the list holds just the any fallback, which is not added but is still
      // returned as the single result.
      if (type != null) addType(commonType, node);
    }

    return commonTypes.size() == 1 ? ContainerUtil.getFirstItem(commonTypes) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression node, @Nullable JSType type) {
    final List<JSType> componentTypes = getComponentTypeWithExpandingComposite(node, type);
    // An empty component list becomes a single any type, so callers never get an empty list.
    return componentTypes.isEmpty() ? new SmartList<>(JSAnyType.get(node, false)) : componentTypes;
  }

  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression node, @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    if (type == null) {
      return ContainerUtil.emptyList();
    }
    else if (type instanceof JSUnionType) {
      ArrayList<JSType> variants = new ArrayList<>();

      // Each union member is expanded on its own. A member with no indexable component adds an any
      // entry, so the result can mix component types with any.
      for (JSType typeOption : ((JSUnionType)type).getTypes()) {
        final List<JSType> componentTypes = getComponentTypeFromProcessor(node, typeOption);
        variants.addAll(componentTypes);
      }
      return variants;
    }

    final JSTypeSource prevSource = type.getSource();
    type = JSTypeUtils.getIndexableComponentType(type);

    if (type == null) {
      return ContainerUtil.emptyList();
    }

    // The component stays strict only if both the original type's source and the component's
    // source are strict.
    type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());

    return Collections.singletonList(type);
  }

  protected void addTypeFromLiteralExpression(@NotNull JSExpression node) {
    final JSType constantType = getTypeFromConstant(node);
    if (constantType != null) {
      addType(constantType, node);
    }
    else {
      // No constant type means the node is recorded as unknown rather than typed.
      myTypeProcessor.setUnknownElement(node);
    }
  }

  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression node) {
    // An empty expression evaluates to undefined.
    if (node instanceof JSEmptyExpression) return createConstantNamedType("undefined", node);

    String type = detectTypeByExpression(node);

    // In ActionScript, null has the any type.
    if (type == "null" && DialectDetector.isActionScript(node)) {
      return JSAnyType.get(node, false);
    }
    else if (type == "number" && DialectDetector.isActionScript(node)) {
      // An ActionScript number without a dot is int: "42" gives int, while "4.2" keeps the number
      // type.
      final String text = getConstantLiteralText(node);

      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", node);
      }
      else {
        return createConstantNamedType(type, node);
      }
    }

    if (type == "number" && isBigIntLiteral(node)) {
      type = "bigint";
    }

    if ((type == "XMLList" || type == "XML") &&
        (DialectDetector.isTypeScript(node) || DialectDetector.isJSX(node))) {
      return null; // no XML constant types in TypeScript and JSX
    }

    // Literal types are made for strings in every dialect. Number, boolean and bigint literal
    // types are made only in TypeScript.
    if (type == "string" || (DialectDetector.isTypeScript(node) &&
                              (type == "number" || type == "boolean" || type == "bigint"))) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(node, true);
      // Outside TypeScript, a string literal longer than 4096 characters gets the plain string
      // type instead of a literal type. This keeps very large texts out of the type. TypeScript
      // always keeps the literal.
      if (type == "string" &&
          !DialectDetector.isTypeScript(node) &&
          node.getTextLength() > 4096) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }

      String literalText = getConstantLiteralText(node);

      if (type == "string" && literalText != null) {
        return new JSStringLiteralTypeImpl(literalText, true, typeSource);
      }

      // A missing literal text becomes empty, so the number and bigint checks below fail on length
      // and fall through to the named type.
      if (literalText == null) {
        literalText = "";
      }

      // Only the exact texts true and false give a boolean literal type.
      if (type == "boolean" && (
        "true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }

      if (type == "number" && literalText.length() > 0) {
        // If parsing fails, the named number type is returned instead.
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);

        if (literal != null) {
          return new JSNumberLiteralTypeImpl(literal.doubleValue(), true, typeSource, literalText);
        }
      }

      if (type == "bigint" && literalText.length() > 0) {
        BigInteger literal = JSNumberParser.tryParseBigInt(literalText);

        if (literal != null) {
          return new JSBigIntLiteralTypeImpl(literal, true, typeSource, literalText);
        }
      }
    }
    // No detected type gives null.
    return type != null ? createConstantNamedType(type, node) : null;
  }

  private static boolean isBigIntLiteral(@NotNull JSExpression node) {
    // A leading + or - is unwrapped so that -10n counts as a bigint literal. The dialect must also
    // support BigInt.
    if (node instanceof JSPrefixExpression) {
      IElementType sign = ((JSPrefixExpression)node).getOperationSign();

      if (sign == JSTokenTypes.PLUS || sign == JSTokenTypes.MINUS) {
        node = ((JSPrefixExpression)node).getExpression();
      }
    }
    return node instanceof JSLiteralExpression &&
           ((JSLiteralExpression)node).isBigInteger() &&
           DialectDetector.hasFeature(node, JSLanguageFeature.BIG_INT);
  }

  @NotNull
  private static JSType createConstantNamedType(@NotNull String type, @NotNull JSExpression node) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(node, true);
    final JSType jsType = JSNamedTypeFactory.createType(type, typeSource, JSContext.INSTANCE);
    return jsType;
  }
}

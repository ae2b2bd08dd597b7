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
 * Collects the types of an expression into myTypeProcessor. The add* methods push their results
 * there, while the get* methods only compute a result and leave the processor untouched.
 */
public class JSTypeEvaluator {
  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;
  protected final JSEvaluateContext myContext;
  protected final JSTypeEvaluationHelper myHelper;




  /**
   * Local implicit elements carry their own type, which is attributed to their parent. Other
   * elements use their declared type string. Then they get either a static named type or a static
   * namespace.
   */
  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    boolean typeAdded = false;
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

    // The named type is used only when no type string was added and the element provides a
    // namespace.
    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      JSTypeSource typeSource = JSTypeSourceFactory
        .createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      JSType jsType = JSNamedTypeFactory.createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {
      // This branch also runs after a type string was added, so such elements contribute both the
      // parsed type and a namespace.
      JSNamespace namespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult),
        JSContext.STATIC,
        resolveResult,
        resolveResult.isNamespaceExplicitlyDeclared());

      addNamespace(namespace, resolveResult);
    }
  }

  /**
   * Optional members get undefined added to their type. Inside a call or new expression, the
   * generics of a function are resolved against the callee expression.
   */
  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    PsiElement explicitElement = resolveResult.getExplicitElement();
    JSType jsType = resolveResult.getJSType();
    if (resolveResult.isOptional() && jsType != null) {
      jsType = TypeScriptTypeGuard.wrapWithUndefined(jsType, jsType.getSource());
    }
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // An instance context counts as a call only when it holds a new expression. Other instance
    // contexts leave generics unresolved.
    boolean inCall =
      elementToApply instanceof JSApplyCallElement ||
      elementToApply instanceof JSApplyInstanceContextElement && ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null;

    if (inCall && explicitElement instanceof JSFunction) {
      JSExpression methodExpression = elementToApply instanceof JSApplyCallElement ?
                                      ((JSApplyCallElement)elementToApply).getMethodExpression() :
                                      ((JSApplyInstanceContextElement)elementToApply).getNewExpression();

      jsType = myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, explicitElement);
    }

    // The type is attributed to the explicit element's parent, or to null when there is no
    // explicit element.
    PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addType(jsType, source);
  }

  /**
   * An explicit type is always added. Namespace building and initializer evaluation still run
   * unless that type forbids defining new properties.
   */
  private void addTypeFromProperty(@NotNull JSProperty property) {
    boolean skipEvaluatingProps = false;
    boolean hasType = false;

    JSType jsType = property.getJSType();

    if (jsType != null) {
      addType(jsType, property);
      hasType = true;

      skipEvaluatingProps = !JSTypeUtils.isNewPropertiesDefinitionAllowed(jsType, false);
    }

    if (!skipEvaluatingProps) {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();
      // Getters and setters never provide a namespace. Plain function initializers and object
      // literals do.
      boolean providesNamespace = functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty() ||
                                  objectLiteralExpression != null;

      boolean isTypeScript = DialectDetector.isTypeScript(property);
      // TypeScript properties never get a provided namespace here.
      if (!isTypeScript && providesNamespace) {
        JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(property);
        JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property, docComment != null && docComment.isClassExplicitly());

        if (type != null) {
          addNamespace(type, property);
        }
      }

      if (!hasType) {
        if (functionInitializer != null || objectLiteralExpression != null) {
          if (functionInitializer != null) {
            processFunction(functionInitializer);
          }
          else {
            addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
          }
        }
        else {
          JSExpression value;

          // Plain values are evaluated only for properties in the current file.
          if (isFromCurrentFile(property) && (value = property.getValue()) != null) {
            evaluateTypes(value);
          }
        }
      }
    }
  }
  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element, boolean isStrict) {
    // The namespace is marked local when the element has a lexical use scope.
    boolean isLocal = JSUseScopeProvider.getLexicalScope(element) != null;
    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedNamedElement(element);
    JSNamespace namespace = JSNamedTypeFactory.createNamespace(qualifiedName, JSContext.STATIC, element, isStrict, true, isLocal);
    return namespace;
  }

  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
    // no-op by default
  }

  /**
   * Returns null when there is no loop statement. A for-each loop adds every component type of the
   * collection and returns the first one. A for-in loop yields a string key type, which is
   * attributed to element rather than expression.
   */
  @Nullable
  private JSType addLoopVariable(@Nullable JSReferenceExpression expression, @NotNull PsiElement element, @Nullable JSForInStatement forInStatement) {
    if (forInStatement == null) return null;

    if (forInStatement.isForEach()) {
      List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());

      for (JSType type : types) {
        addType(type, expression);
      }
      return ContainerUtil.getFirstItem(types);
    }
    else {
      // for-in loop string, no other type evaluation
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
    // Every component is added, but one is returned only when exactly one was found.
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  /**
   * A non-negative integer index literal that fits in an int selects a single element from array
   * literals, JSON arrays or tuple types. A JSON object is indexed by the literal read as a
   * property name.
   */
  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier,
                                                                    @Nullable JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();

    JSTypeEvaluationResult result = getTypeEvaluationResultInContext(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();

    // extract components from elements
    List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
    result.applyToProcessor(processor);

    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(processor.getType());

    int index = -1;
    JSExpression indexExpression = null;
    if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();

      if (indexExpression instanceof JSLiteralExpression &&
          ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
        Object value = ((JSLiteralExpression)indexExpression).getValue();
        // A numeric literal's value is always one of these three representations.
        assert value instanceof Double || value instanceof Long || value instanceof BigInteger : indexExpression.getText();

        // Negative, fractional or too-large indices leave index at -1. For example, a[-1] and
        // a[1.5] fall back to whole-collection handling.
        if (value instanceof Long && (Long)value >= 0 && (Long)value <= Integer.MAX_VALUE) {
          index = Math.toIntExact((Long)value);
        }
        else if (value instanceof BigInteger && ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0 && ((BigInteger)value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0) {
          index = ((BigInteger)value).intValueExact();
        }
      }
    }

    boolean processed = false;
    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
      PsiElement source = element.getSource();
      if (source instanceof JsonFile) {
        JsonFile jsonFile = (JsonFile)source;
        // A JSON file is replaced by its top-level value. Loading its tree has to be explicitly
        // allowed here.
        source = AstLoadingFilter.forceAllowTreeLoading(jsonFile, jsonFile::getTopLevelValue);
      }

      if (source instanceof JSArrayLiteralExpression) {
        JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();

        // With no index or an out-of-range index, only object-literal elements contribute. Other
        // elements are ignored.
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

        // A JSON array contributes only when the index is in range.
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

    // The tuple element type is used only when no source element was processed.
    if (!processed && type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
      return Collections.singletonList(((JSTupleType)type).getTypeByIndex(index));
    }

    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);

    for (JSType jsType : types) {
      if (type != null) {
        addType(jsType, rawqualifier);
      }
    }

    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  // getTypeEvaluationResultInContext(type) -> SimpleTypeProcessor -> type ->  getComponentTypeFromProcessor
  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    // Never returns an empty list. When no component is found, the result falls back to the any
    // type.
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);
    return result.isEmpty() ? new SmartList<>(JSAnyType.get(rawqualifier, false)) : result;
  }

  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier,
                                                                             @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type == null) return ContainerUtil.emptyList();

    // Each union member is expanded on its own. A member with no component contributes any, so a
    // union of an array and a non-indexable type yields the element type plus any.
    if (type instanceof JSUnionType) {
      ArrayList<JSType> result = new ArrayList<>();
      for (JSType typeOption : ((JSUnionType)type).getTypes()) {
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }

    JSTypeSource prevSource = type.getSource();
    type = JSTypeUtils.getIndexableComponentType(type);
    if (type == null) return ContainerUtil.emptyList();
    // The component stays strict only if both the original type and the component are strict.
    type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
    return Collections.singletonList(type);
  }

  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      addType(type, rawqualifier);
    }
    else {
      // Unrecognized literals are reported as unknown rather than skipped.
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Maps a constant expression to its type, and an empty expression to undefined. Literal types
   * are built for strings in any dialect, but for number, boolean and bigint only in TypeScript.
   * Everything else becomes a named type or null.
   */
  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier) {
    if (rawqualifier instanceof JSEmptyExpression) {
      return createConstantNamedType("undefined", rawqualifier);
    }

    String type = detectTypeByExpression(rawqualifier);

    // These strings are compared by reference, so detectTypeByExpression must return these same
    // literal constants. In ActionScript, null has the any type.
    if (type == "null" && DialectDetector.isActionScript(rawqualifier)) {
      return JSAnyType.get(rawqualifier, false);
    }

    // ActionScript numbers without a decimal point become int, so 42 gives int and 4.2 gives
    // number. Unreadable literal text also gives number.
    if (type == "number" && DialectDetector.isActionScript(rawqualifier)) {
      String text = getConstantLiteralText(rawqualifier);

      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", rawqualifier);
      } else {
        return createConstantNamedType(type, rawqualifier);
      }
    }

    // A bigint literal becomes bigint only when the dialect supports BIG_INT.
    if (type == "number" && isBigIntLiteral(rawqualifier)) {
      type = "bigint";
    }

    // XML literals get no type in TypeScript or JSX, so the method returns null for them.
    if ((type == "XMLList" || type == "XML") &&
        (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier))) {
      type = null;
    }

    JSType jsType;

    if (type == "string" || DialectDetector.isTypeScript(rawqualifier) && (type == "number" || type == "boolean" || type == "bigint")) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);

      // do not compute large strings unless required
      if (type == "string" && !DialectDetector.isTypeScript(rawqualifier) && rawqualifier.getTextLength() > 4096) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }

      String literalText = getConstantLiteralText(rawqualifier);

      if (type == "string" && literalText != null) {
        return new JSStringLiteralTypeImpl(literalText, true, typeSource);
      }

      // Empty text fails the boolean, number and bigint checks, so it falls through to a named
      // type.
      if (literalText == null) literalText = "";
      if (type == "boolean" && ("true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }

      if (type == "number" && literalText.length() > 0) {
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
        // The literal type keeps the original text alongside the parsed value.
        if (literal != null) return new JSNumberLiteralTypeImpl(literal.doubleValue(), true, typeSource, literalText);
      }

      if (type == "bigint" && literalText.length() > 0) {
        BigInteger literal = JSNumberParser.tryParseBigInt(literalText);
        if (literal != null) return new JSBigIntLiteralTypeImpl(literal, true, typeSource, literalText);
      }
    }

    jsType = type != null ? createConstantNamedType(type, rawqualifier) : null;
    return jsType;
  }

  private static boolean isBigIntLiteral(@NotNull JSExpression rawqualifier) {
    // A single leading + or - is looked through, so -5n counts as a bigint literal.
    if (rawqualifier instanceof JSPrefixExpression) {
      IElementType sign = ((JSPrefixExpression)rawqualifier).getOperationSign();
      if (sign == JSTokenTypes.PLUS || sign == JSTokenTypes.MINUS) {
        rawqualifier = ((JSPrefixExpression)rawqualifier).getExpression();
      }
    }

    return rawqualifier instanceof JSLiteralExpression && ((JSLiteralExpression)rawqualifier).isBigInteger() &&
           DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT);
  }

  @NotNull
  private static JSType createConstantNamedType(@NotNull String name, @NotNull JSExpression rawqualifier) {
    // Constant types are always strict and in instance context.
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
    JSType type = JSNamedTypeFactory.createType(name, typeSource, JSContext.INSTANCE);
    return type;
  }
}

package com.intellij.lang.javascript.psi.resolve;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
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
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSForInStringType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;
  
  /**
   * Returns whether some type was contributed. The object-literal and named-element branches may
   * add types yet still return false. The first matching test wins, so narrower cases must stay
   * above broader ones. For example, JSClass under an instance context goes before plain JSClass,
   * constructors before dialect handling, and dialect handling before JSFunction and
   * JSNamedElement.
   */
  protected boolean addTypeFromElementResolveResult(@Nullable PsiElement resolveResult) {
    boolean hasSomeType = false;
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSProperty) {
      hasSomeType = addTypeFromProperty((JSProperty)resolveResult);
    }
    else if (resolveResult instanceof JSClass &&
             myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      hasSomeType = processInstanceContextForClass((JSClass)resolveResult);
    }
    else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
             resolveResult.getContext() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)((JSFunction)resolveResult).getContext());
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;
      PsiElement resolveResultParent;

      // A definition that is the for-in loop variable takes its type from the loop. A null result,
      // such as a for-each over a collection with no component types, falls back to the definition
      // expression itself.
      if ((resolveResultParent = resolveResult.getParent()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()
         ) {
        parameterType = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }

      if (parameterType == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }

      hasSomeType = true;
    }
    else if (addTypeFromDialectSpecificElements(resolveResult)) {
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction) {
      if (processFunction((JSFunction)resolveResult)) {
        hasSomeType = true;
      }
    }
    else if (resolveResult instanceof JSNamedElement) {
      String name = getElementQName((JSNamedElement)resolveResult);

      if (name != null) {
        // typename property ( Class, Namespace )
        JSType jsType = JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(resolveResult, false), JSContext.STATIC);
        addType(jsType, resolveResult);
      }
    }
    else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression((JSExpression)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JsonElement) {
      applyContextAndProcessResolvedElement(resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolveResult);
      hasSomeType = true;
    }
    return hasSomeType;
  }
  
  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    boolean typeAdded = false;
    // Local implicit elements report their owner as the source and return early, skipping both the
    // type string and the namespace.
    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      final PsiElement owner = resolveResult.getParent();
      final JSType jsType = ((JSLocalImplicitElementImpl)resolveResult).getJSType();
      addType(jsType, owner);
      return;
    }
    final String typeString = resolveResult.getTypeString();
    if (typeString != null) {
      final JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);
      typeAdded = true;
    }

    // When a type string was already added, the else branch still runs, so a typed implicit
    // element also gets a namespace added.
    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      JSType jsType = JSNamedTypeFactory.createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {
      final JSNamespace namespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult),
        JSContext.STATIC,
        resolveResult,
        resolveResult.isNamespaceExplicitlyDeclared()
      );
      addNamespace(namespace, resolveResult);
    }
  }
  
  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    final PsiElement explicitElement = resolveResult.getExplicitElement();
    JSType jsType = resolveResult.getJSType();
    // need to process generics for functions
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // Generics are evaluated only for a call, or for a new expression, whose explicit element is a
    // function.
    boolean inCall = elementToApply instanceof JSApplyCallElement ||
                             (elementToApply instanceof JSApplyInstanceContextElement &&
                              ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null);

    if (inCall && explicitElement instanceof JSFunction) {
      JSExpression methodExpression = elementToApply instanceof JSApplyCallElement
                                      ? ((JSApplyCallElement)elementToApply).getMethodExpression()
                                      : ((JSApplyInstanceContextElement)elementToApply).getNewExpression();

      jsType = JSDialectSpecificHandlersFactory.forElement(methodExpression).getGenericTypeEvaluator()
        .evaluateGenerics(jsType, methodExpression, explicitElement);
    }
    // The source is the explicit element's parent, or null when there is no explicit element.
    PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addType(jsType, source);
  }

  private boolean addTypeFromProperty(@NotNull JSProperty property) {
    boolean typeAdded = false;
    boolean skipEvaluatingProps = false;
    final JSType jsType = property.getType();
    if (jsType != null) {
      addType(jsType, property);
      typeAdded = true;
      // A record type still lets the initializer be examined for more types. Any other declared
      // type ends evaluation here.
      skipEvaluatingProps = !(jsType instanceof JSRecordType);
    }
    else if (tryAddTypeFromInitializerReference(property)) {
      typeAdded = true;
      skipEvaluatingProps = true;
    }

    if (!skipEvaluatingProps) {
      final JSFunction functionInitializer = property.tryGetFunctionInitializer();
      final JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();
      // Getters and setters do not provide a namespace, but an object literal initializer always
      // does.
      boolean providesNamespace = functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty() ||
                                  objectLiteralExpression != null;
      boolean isTypeScript = DialectDetector.isTypeScript(property);
      // Namespaces from initializers are built only outside TypeScript. A doc comment marking a
      // class makes the namespace a class.
      if (!isTypeScript && providesNamespace) {
        final JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(property);
        JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property, docComment != null && docComment.isClassExplicitly());
        if (type != null) {
          addType(type, property);
          typeAdded = true;
        }
      }

      if (functionInitializer == null && objectLiteralExpression == null) {
        JSExpression value;
        // A plain value is evaluated only for the current file, and only to fill cached types. It
        // never marks a type as added.
        if (isFromCurrentFile(property) && (value = property.getValue()) != null) evaluateCachedTypes(value);
      }
      else if (functionInitializer != null) {
        typeAdded |= processFunction(functionInitializer);
      }
      else {
        addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
      }
    }

    return typeAdded;
  }

  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(
    @NotNull JSQualifiedNamedElement resolveResult,
    boolean isStrict){

    // The namespace counts as local when the element has a lexical scope.
    boolean isLocal = JSPsiImplUtils.getLexicalScope(resolveResult) != null;

    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult);
    JSNamespace namespace = JSNamedTypeFactory.createNamespace(
      qualifiedName,
      JSContext.STATIC,
      resolveResult,
      isStrict,
      true,
      isLocal
    );

    return namespace;
  }
  
  /**
   * Does nothing in this class.
   */
  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
    
  }

  @Nullable
  private JSType addLoopVariable(@Nullable JSReferenceExpression expression, @NotNull PsiElement element, @Nullable JSForInStatement forInStatement) {
    if (forInStatement == null) return null;
    if (forInStatement.isForEach()) {
      final List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
      for (JSType type : types) {
        addType(type, expression);
      }
      // Returns null for an empty list, which makes the caller fall back to the definition
      // expression.
      return ContainerUtil.getFirstItem(types);
    }
    else {
      // A plain for-in iterates keys, so the variable gets the for-in string type rather than the
      // element type.
      final JSType parameterType = new JSForInStringType(JSTypeSourceFactory.createTypeSource(element, true, false), JSTypeContext.INSTANCE);
      addType(parameterType, element);
      return parameterType;
    }
  }

  /**
   * Always false here, so resolution continues with the generic function and named-element
   * branches.
   */
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    final List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);
    for (JSType type : types) {
      addType(type, rawqualifier);
    }
    // A single type is returned only when exactly one component was found. Several components, as
    // from a union, give null even though all of them were added.
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();
    final JSTypeEvaluationResult result = getTypeEvaluationResultInContext(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();
    final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(result.getType());
    // Index-aware lookup into array sources happens only when resolving.
    if (myTypeProcessor instanceof ResolveProcessor) {
      int index = -1;
      if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
        final JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
        if (indexExpression instanceof JSLiteralExpression && 
            ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
          final Object value = ((JSLiteralExpression)indexExpression).getValue();
          // A numeric literal's value is a Double, Long or BigInteger. Only a whole value from 0
          // to Integer.MAX_VALUE becomes an index; anything else leaves index at -1. For example,
          // 3L gives 3, while 3000000000L or a Double keeps -1.
          assert value instanceof Double || value instanceof Long || value instanceof BigInteger : indexExpression.getText();
          // The range test comes before narrowing, so toIntExact and intValueExact cannot throw
          // here.
          if (value instanceof Long && (Long)value >= 0 && (Long)value <= Integer.MAX_VALUE){
            index = (int)Math.toIntExact((long)value);
          } else if (value instanceof BigInteger && 
                     ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0 &&
                     ((BigInteger)value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0)
          {
            index = ((BigInteger)value).intValueExact();
          }
        }
      }
      boolean processed = false;
      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
        PsiElement source = element.getSource();
        // A JSON file is replaced by its top-level value, so a file whose root is an array is
        // indexed like an array literal.
        if (source instanceof JsonFile) {
          source = ((JsonFile)source).getTopLevelValue();
        }
        if (source instanceof JSArrayLiteralExpression) {
          JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
          // With a usable index only that one element is resolved. Otherwise every object literal
          // in the array contributes, so [{a:1},{b:2}][x] yields both literal types.
          if (index >= 0 && index < expressions.length) {
            addTypeFromElementResolveResult(expressions[index]);
            processed = true;
          }
          else {
            for (JSExpression expr : expressions) {
              if (expr instanceof JSObjectLiteralExpression) {
                addTypeFromObjectLiteralExpression(((JSObjectLiteralExpression)expr), false);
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
      }
      // The tuple lookup is a fallback used only when no array literal or JSON array source was
      // processed.
      if (!processed) {
        if (type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
          return Collections.singletonList(((JSTupleType)type).getTypeByIndex(index));
        }
      }
    }
    // Types added from the sources above do not replace this return value. The processor-derived
    // component types are still returned.
    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    final List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);
    for (JSType jsType : types) {
      // When type is null nothing is added, but the any fallback is still returned.
      if (type != null) {
        addType(jsType, rawqualifier);
      }
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);
    // Callers always get at least one type. An empty result becomes a single any type.
    return result.isEmpty() ? ContainerUtil.newArrayList((JSType)JSAnyType.get(rawqualifier, false)) : result;
  }

  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    // Expansion comes before the composite test, so a union that only appears after expansion is
    // still split per option.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type == null) return ContainerUtil.emptyList();
    if (type instanceof JSCompositeTypeImpl) {
      ArrayList<JSType> result = ContainerUtil.newArrayList();
      // Each option goes through getComponentTypeFromProcessor, so an option with no indexable
      // component contributes its own any entry instead of vanishing.
      for (JSType typeOption : ((JSCompositeTypeImpl)type).getTypes()) {
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }

    final JSTypeSource prevSource = type.getSource();
    type = JSTypeUtils.getIndexableComponentType(type);
    if (type == null) return ContainerUtil.emptyList();
    // The component stays strict only if both the indexed type and the component were strict.
    type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
    return Collections.singletonList(type);
  }

  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      // Contextual string literals try the tagged-literal adjustment first, then the
      // contextual-type one. The first non-null result is added instead of the plain literal type.
      if (type instanceof JSStringLiteralTypeImpl &&
          getContextualExpectedTypeKind() == JSExpectedTypeKind.CONTEXTUAL
        ) {
        PsiElement parent = rawqualifier.getParent();
        JSType keyType = TypeScriptLiteralKeyUtil.modifyStringLiteralTypeForTaggedLiteralType(rawqualifier, (JSStringLiteralTypeImpl)type, parent);
        if (keyType != null) {
          addType(keyType, rawqualifier);
          return;
        }
        keyType = TypeScriptLiteralKeyUtil.modifyStringLiteralTypeByContextualType(rawqualifier, (JSStringLiteralTypeImpl)type);
        if (keyType != null) {
          addType(keyType, rawqualifier);
          return;
        }
      }
      addType(type, rawqualifier);
    }
    else {
      // An expression with no constant type is reported to the processor as unknown.
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }
}

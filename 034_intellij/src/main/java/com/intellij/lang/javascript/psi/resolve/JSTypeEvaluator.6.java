package com.intellij.lang.javascript.psi.resolve;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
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
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSForInStringType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.AstLoadingFilter;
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

  protected boolean processInstanceContextForClass(@NotNull JSClass jsClass) {
    JSApplyContextElement peek = myContext.peekJSElementToApply();
    // Precondition: callers reach this only under an instance context.
    assert peek instanceof JSApplyInstanceContextElement;
    addTypeFromClassCandidate(jsClass);
    return true;
  }

  //true if resolve result contains some type element
  protected boolean addTypeFromElementResolveResult(@Nullable PsiElement resolveResult) {
    boolean hasSomeType = false;
    if(resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
      hasSomeType = true;
    } else if(resolveResult instanceof JSImplicitElement) {
      JSImplicitElement implicitElement = (JSImplicitElement) resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
      hasSomeType = true;
    } else if (resolveResult instanceof JSProperty) {
      hasSomeType = addTypeFromProperty((JSProperty) resolveResult);
    } else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      hasSomeType = processInstanceContextForClass((JSClass)resolveResult);
    } else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
      hasSomeType = true;
    } else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() && resolveResult.getContext() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult.getContext());
      hasSomeType = true;
    } else if (resolveResult instanceof JSObjectLiteralExpression) {
      // An object literal adds its members but is not reported as a type element.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    } else if (resolveResult instanceof JSDefinitionExpression) {
      JSType type = null;

      PsiElement resolveResultParent;

      if ((resolveResultParent = resolveResult.getContext()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()
        ) {
        type = addLoopVariable(
          myContext.getProcessedExpression(),
          resolveResult,
          (JSForInStatement)resolveResultParent
        );
      }

      // For a for-each loop with no element types, or any other definition, the definition
      // expression itself supplies the type.
      if (type == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
      hasSomeType = true;
    } else if (addTypeFromDialectSpecificElements(resolveResult)) {
      hasSomeType = true;
    } else if (resolveResult instanceof JSFunction) {
      if (processFunction((JSFunction)resolveResult)) hasSomeType = true;
    }
    else if (resolveResult instanceof JSNamedElement) {
      final String name = getElementQName((JSNamedElement)resolveResult);
      if (name != null) {
        // Static types resolving
        final JSType jsType = JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(resolveResult, false), JSContext.STATIC);
        addType(jsType, resolveResult);
      }
    } else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression((JSExpression)resolveResult);
      hasSomeType = true;
    } else if (resolveResult instanceof JsonElement) {
      applyContextAndProcessResolvedElement(resolveResult);
      hasSomeType = true;
    } else if (resolveResult instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolveResult);
      hasSomeType = true;
    }

    return hasSomeType;
  }

  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    boolean typeAdded = false;
    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      // For a local implicit element the type source is its parent, not the element itself.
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
    // This branch runs only without a type string; when a type string was added, the else branch
    // still adds the namespace, so such an element yields both a type and a namespace.
    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      JSType jsType = JSNamedTypeFactory
        .createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {
      JSNamespace namespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult), JSContext.STATIC, resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      addNamespace(namespace, resolveResult);
    }
  }

  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    final PsiElement explicitElement = resolveResult.getExplicitElement();
    JSType jsType = resolveResult.getJSType();

    final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // True for a call or for an instance context created by a `new` expression; only then are
    // generics resolved against the callee.
    boolean inCall = elementToApply instanceof JSApplyCallElement ||
                     elementToApply instanceof JSApplyInstanceContextElement &&
                                    ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null;

    if (inCall && explicitElement instanceof JSFunction) {
      final JSExpression methodExpression = elementToApply instanceof JSApplyCallElement ?
                                      ((JSApplyCallElement)elementToApply).getMethodExpression() :
                                      ((JSApplyInstanceContextElement)elementToApply).getNewExpression();

      jsType = JSDialectSpecificHandlersFactory
        .forElement(methodExpression)
        .getGenericTypeEvaluator()
        .evaluateGenerics(jsType, methodExpression, explicitElement);
    }

    // The type source is the parent of the explicit element, or null when there is none.
    final PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addType(jsType, source);
  }

  private boolean addTypeFromProperty(@NotNull JSProperty property) {
    boolean typeAdded = false;
    boolean skipEvaluatingProps = false;

    JSType jsType = property.getJSType();
    if (jsType != null) {
      addType(jsType, property);
      typeAdded = true;
      // A record type describes only the object's shape, so the initializer is still evaluated
      // below; any other explicit type ends the lookup.
      skipEvaluatingProps = !(jsType instanceof JSRecordType);
    } else if (tryAddTypeFromInitializerReference(property)) {
      typeAdded = true;
      skipEvaluatingProps = true;
    }

    if (!skipEvaluatingProps) {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();

      // Getters and setters never provide a namespace; any other function initializer or an
      // object-literal initializer does.
      boolean providesNamespace = functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty() || objectLiteralExpression != null;

      final boolean isTypeScript = DialectDetector.isTypeScript(property);
      // Namespaces from doc comments and initializers are built only outside TypeScript.
      if (!isTypeScript && providesNamespace) {
        JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(property);
        JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property, docComment != null && docComment.isClassExplicitly());
        if(type != null) {
          addType(type, property);
          typeAdded = true;
        }
      }

      if (functionInitializer == null && objectLiteralExpression == null) {
        // The value is evaluated only for properties in the file being processed.
        if (isFromCurrentFile(property)) {
          final JSExpression value = property.getValue();
          if (value != null) {
            evaluateCachedTypes(value);
          }
        }
      }
      else if (functionInitializer != null) {
        // `|=` keeps a type added earlier even if the function gives none.
        typeAdded |= processFunction(functionInitializer);
      } else {
          addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
      }
    }
    return typeAdded;
  }

  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(@NotNull final JSQualifiedNamedElement element, boolean isStrict) {
    // An element with a lexical scope is treated as local.
    boolean isLocal = JSUseScopeProvider.getLexicalScope(element) != null;
    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedNamedElement(element);
    JSNamespace namespace = JSNamedTypeFactory
      .createNamespace(qualifiedName, JSContext.STATIC, element, isStrict, true,
                       isLocal
      );
    return namespace;
  }

  /**
   * Hook for subclasses; it adds nothing here.
   */
  protected void addTypeFromClassCandidate(@NotNull final JSClass resolveResult) {

  }

  /**
   *
   * @return loop variable type if variable is definitely defined by this, null otherwise
   */
  @Nullable
  private JSType addLoopVariable (@Nullable JSReferenceExpression expression, @NotNull PsiElement element, @Nullable JSForInStatement forInStatement) {
    if (forInStatement == null) return null;

    // For-each iterates values, so the collection's component types are used; plain for-in
    // iterates keys, typed as for-in strings.
    if (forInStatement.isForEach()) {
      final List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
      for (JSType type : types) {
        addType(type, expression);
      }
      // Only the first of several component types is returned, although all of them were added.
      return ContainerUtil.getFirstItem(types);
    }
    else {
      JSType parameterType = new JSForInStringType(
        JSTypeSourceFactory.createTypeSource(element, true),
        JSTypeContext.INSTANCE
      );
      addType(parameterType, element);
      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable final JSExpression rawqualifier,
                                                          @Nullable final JSExpression collectionExpression) {
    final List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);
    for (JSType type : types) {
      addType(type, rawqualifier);
    }
    // Every found type is added, but one is returned only when there is exactly one; with zero or
    // several the result is null.
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable final JSExpression rawqualifier,
                                                             @Nullable final JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();

    final JSTypeEvaluationResult result = getTypeEvaluationResultInContext(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();

    final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(result.getType());

    // Element-by-element lookup is done only when resolving; other processors go straight to the
    // component type.
    if (myTypeProcessor instanceof ResolveProcessor) {
      int index = -1;
      JSExpression indexExpression = null;
      if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
        indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
        if (indexExpression instanceof JSLiteralExpression && ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
          final Object value = ((JSLiteralExpression)indexExpression).getValue();
          // Only a non-negative integer that fits in an int becomes the index; a Double, a
          // negative number or a larger value leaves index at -1, so no single element is picked,
          // e.g. `a[2]` picks element 2 while `a[-1]` does not.
          assert value instanceof Double || value instanceof Long || value instanceof BigInteger : indexExpression.getText();
          if (value instanceof Long && (Long)value >= 0 && (Long)value <= Integer.MAX_VALUE) {
            index = Math.toIntExact((Long)value);
          }
          else if (value instanceof BigInteger && ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0 &&
                 ((BigInteger) value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0) {
            index = ((BigInteger)value).intValueExact();
          }
        }
      }

      boolean processed = false;
      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
        PsiElement source = element.getSource();
        if (source instanceof JsonFile) {
          // A JSON file is unwrapped to its top-level value, with tree loading forced, so that a
          // top-level array or object is handled like the cases below.
          source = AstLoadingFilter.forceAllowTreeLoading((JsonFile)source, ((JsonFile)source)::getTopLevelValue);
        }

        if (source instanceof JSArrayLiteralExpression) {
          JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
          // With a usable index only that element is evaluated; otherwise only object-literal
          // elements contribute, and primitive elements of the array add nothing here.
          if (index >= 0 && index < expressions.length) {
            addTypeFromElementResolveResult(expressions[index]);
            processed = true;
          } else {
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
          // JSON array elements are used only for an in-range index; otherwise nothing is taken
          // from the array.
          if (index >= 0 && index < values.size()) {
            applyContextAndProcessResolvedElement(values.get(index));
            processed = true;
          }
        }
        else if (source instanceof JsonObject && indexExpression instanceof JSLiteralExpression) {
          // The literal index is read as a key name, e.g. `data["name"]` looks up property `name`.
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

      // The tuple's type at the index is used only when no source array, JSON array or JSON
      // property gave a result, so literal elements take precedence over the declared tuple type.
      if (!processed && type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
        return Collections.singletonList(((JSTupleType)type).getTypeByIndex(index));
      }
    }

    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);
    for (JSType jsType : types) {
      // Types are added only when a non-null type was passed in; the list is returned and counted
      // either way.
      if(type != null) {
        addType(jsType, rawqualifier);
      }
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);

    // Never returns an empty list: with no component type the caller gets a single any type.
    return result.isEmpty() ? ContainerUtil.newArrayList(JSAnyType.get(rawqualifier, false)) : result;
  }

  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    if (type == null) return ContainerUtil.emptyList();

    // Each option of a union is expanded on its own; an option with no indexable component
    // contributes an any type instead of vanishing, e.g. a union of an array and a non-indexable
    // type gives the element type plus any.
    if (type instanceof JSCompositeTypeImpl) {
      ArrayList<JSType> result = ContainerUtil.newArrayList();
      for (JSType typeOption : ((JSCompositeTypeImpl)type).getTypes()) {
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }
    else {
      final JSTypeSource prevSource = type.getSource();
      type = JSTypeUtils.getIndexableComponentType(type);

      if (type == null) return ContainerUtil.emptyList();

      // The component keeps strictness only if both the original type's source and the component's
      // own source are strict.
      type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
      return Collections.singletonList(type);
    }
  }

  protected void addTypeFromLiteralExpression(@NotNull final JSExpression rawqualifier) {
    final JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      addType(type, rawqualifier);
    }
    else {
      // A literal with no constant type is reported to the processor as unknown instead of adding
      // a type.
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

}

package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.resolve.JSFileReferenceCache;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReferenceItem;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyElvisContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToTypeElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.JSModuleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.evaluable.JSBestChoiceTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.evaluable.JSNumericIndexerAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSStubBasedExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSThisType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;

  /**
   * Expands a type that needs evaluation into the types it stands for and feeds them to the
   * processor. Returns true when the type was handled here; otherwise returns whether the type is
   * evaluable-only.
   */
  private boolean addEvaluableOnlyType(@NotNull JSType type, @Nullable PsiElement source) {
    if (type instanceof JSRequireCallExpressionType) {
      String referencedModule = ((JSRequireCallExpressionType)type).resolveReferencedModule();
      PsiFile scope = ((JSRequireCallExpressionType)type).getScope();
      if (scope != null) {
        final Collection<PsiElement> elements =
          JSFileReferenceCache.getInstance(scope.getProject()).resolveModuleReference(scope, referencedModule, false);

        // When the module resolves to nothing, this falls through to the final return rather than
        // returning true.
        if (!elements.isEmpty()) {
          getComplexityTracker().runTasks(
            elements,
            false,
            element -> processItem(element, () -> addTypeFromExternalModuleReferenceResolveResult(element))
          );

          return true;
        }
      }
    }
    else if (type instanceof JSApplyNewType) {
      final JSType baseType = ((JSApplyNewType)type).getBaseType();
      myContext.processWithJSElementToApply(
        new JSApplyInstanceContextElement((JSCallItem)type),
        () -> addType(baseType, source)
      );
      return true;
    }
    else if (type instanceof JSApplyCallType) {
      getComplexityTracker().runTask(
        () -> {
          final JSType callBaseType = ((JSApplyCallType)type).getBaseType();
          // Only evaluable-only base types are substituted; other base types are used as they are.
          final JSType substitute = callBaseType instanceof JSEvaluableOnlyType ? callBaseType.substitute() : callBaseType;
          addReturnType(substitute, (JSApplyCallType)type, source);
          return true;
        }
      );
      return true;
    }
    else if (type instanceof JSReferenceType) {
      final PsiElement sourceElement = type.getSourceElement();
      if (sourceElement != null) {
        final JSReferenceType referenceType = (JSReferenceType)type;

        final Collection<PsiElement> declarations = referenceType.getDeclarations();
        // Several declarations make the source element ambiguous, so it is marked unknown. Above
        // MAX_RESULTS_COUNT_TO_KEEP, no declaration is evaluated at all.
        if (declarations.size() > 1) {
          myTypeProcessor.setUnknownElement(sourceElement);
          if (declarations.size() > JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP) {
            return true;
          }
        }

        // The flag is atomic because the lambda cannot assign a captured local. It records whether
        // any declaration contributed a type or a namespace.
        AtomicBoolean addedFromResolveResult = new AtomicBoolean(false);
        getComplexityTracker().runTasks(
          declarations,
          false,
          resolvedElement -> {
            boolean addedFromCurrentElement = false;
            if (resolvedElement instanceof JSNamedElement ||
                resolvedElement instanceof ES6ImportExportSpecifier) {
              if (resolvedElement instanceof JSNamedElement) addTypeFromResolveResult(resolvedElement);
              else {
                // A null result from resolving the specifier is treated as no results.
                ResolveResult[] specifierResults =
                  ObjectUtils.notNull(ResolveResultSink.resolveImportExportSpecifiers(resolvedElement), ResolveResult.EMPTY_ARRAY);
                for (ResolveResult specifierResult : specifierResults) {
                  PsiElement element = specifierResult.getElement();
                  if (element != null) {
                    addTypeFromResolveResult(element);
                  }
                }
              }
              addedFromCurrentElement = true;
            }

            if (resolvedElement instanceof JSElementBase) {
              JSNamespace providedNamespace = JSNamedTypeFactory.buildProvidedNamespace((JSElementBase)resolvedElement, false);
              if (providedNamespace != null) {
                addedFromCurrentElement = true;
                addNamespace(providedNamespace, sourceElement);
              }
            }
            if (addedFromCurrentElement) {
              addedFromResolveResult.set(true);
            }
          }
        );
        // No declaration produced anything, so a static namespace named after the reference is
        // added as the fallback.
        if (!addedFromResolveResult.get()) {
          final JSQualifiedNameImpl name = JSQualifiedNameImpl.create(referenceType.getReferenceName(), null);
          final JSNamespace namespace = JSNamedTypeFactory.createNamespace(name, JSContext.STATIC, sourceElement, false, true, false);
          addNamespace(namespace, sourceElement);
        }

        return true;
      }
    }
    else if (type instanceof JSQualifiedReferenceType) {
      final JSQualifiedReferenceType qualifiedReferenceType = (JSQualifiedReferenceType)type;
      final JSType qualifierType = qualifiedReferenceType.getQualifierType();
      myContext.processWithJSElementToApply(
        new JSApplyPropertyElement(qualifiedReferenceType.getReferenceName()),
        () -> addType(qualifierType, source)
      );

      // For a globally named qualifier, the member is also added as a plain reference by its own
      // name.
      if (JSSymbolUtil.isGlobalNamedType(qualifierType)) {
        addType(new JSReferenceType(qualifiedReferenceType.getReferenceName(), type.getSource()), source);
      }
      return true;
    }
    else if (type instanceof JSNumericIndexerAccessType) {
      // The numeric index becomes a number literal type whose text is the same number, for example
      // index 2 gives the literal "2". That literal is then used as the key of an indexed access
      // type.
      final JSNumberLiteralTypeImpl literalType =
        new JSNumberLiteralTypeImpl(((JSNumericIndexerAccessType)type).getIndex(), false, type.getSource(),
                                    String.valueOf(((JSNumericIndexerAccessType)type).getIndex()));
      doAddType(JSCompositeTypeFactory.createIndexedAccessType(((JSNumericIndexerAccessType)type).getQualifierType(), literalType,
                                                               type.getSource()), source);
      return true;
    }
    else if (type instanceof JSApplyIndexedAccessType) {
      myContext.processWithJSElementToApply(
        new JSApplyIndexedAccessToTypeElement(((JSApplyIndexedAccessType)type).getArgumentType()),
        () -> addType(((JSApplyIndexedAccessType)type).getQualifierType(), source)
      );
      return true;
    }
    else if (type instanceof JSReturnedExpressionType) {
      JSExpression expression = ((JSReturnedExpressionType)type).findAssociatedExpression();

      if (expression != null) {
        evaluateTypes(expression);
      }
    }
    else if (type instanceof JSStubBasedExpressionType) {
      JSExpression expression = ((JSStubBasedExpressionType)type).findAssociatedExpression();
      if (expression != null) {
        // evaluation is strict unless the expression is an empty object literal
        final boolean strict = myContext.startEvaluationWithStrictness(!isEmptyJSObjectLiteral(expression));
        evaluateTypes(expression);
        myContext.finishEvaluationWithStrictness(strict);
      }
    }
    else if (type instanceof JSDestructuringTypeImpl) {
      final JSVariable variable = ((JSDestructuringTypeImpl)type).getVariable();
      processItem(variable, () -> addTypeFromVariableResolveResult(variable, null));
    }
    else if (type instanceof JSUnionOrIntersectionType &&
             ((JSUnionOrIntersectionType)type)
               .getTypes().stream().map(JSTypeUtils::unwrapDecorations)
               .anyMatch(JSEvaluableOnlyType.class::isInstance)) {
      // Each option is added on its own, so the evaluable-only members are expanded individually.
      for (JSType typeOption : ((JSUnionOrIntersectionType)type).getTypes()) {
        doAddType(typeOption, source);
      }
      return true;
    }
    else if (type instanceof JSFunctionReturnWrapperType || type instanceof JSModuleTypeImpl || type instanceof JSBestChoiceTypeImpl) {
      doAddType(type.substitute(), source);
      return true;
    }
    else if (type instanceof JSThisType) {
      JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      // For `this` inside a plain call (not `new`), the context is the qualifier of the called
      // reference.
      if (processedExpression != null &&
          processedExpression.getParent() instanceof JSCallExpression &&
          !(processedExpression.getParent() instanceof JSNewExpression)) {
        final JSExpression qualifier = processedExpression.getQualifier_2();
        if (qualifier == null) {
          // context due to call is null and static
          addType(JSNamedTypeFactory.createNamespace(null, type.getSource(), JSTypeContext.STATIC, false), source);
        }
        else {
          evaluateTypes(qualifier);
        }
      }
      else {
        // Otherwise the context is resolved from the element that owns this `this`.
        final PsiElement sourceElement = type.getSourceElement();
        if (sourceElement != null) {
          processItem(
            sourceElement,
            () -> getComplexityTracker().runTask(() -> {
              addType(JSContextResolver.resolveContext(sourceElement, isAstAccessAllowed(sourceElement)), sourceElement);
              return true;
            })
          );
        }
      }
    }

    // A JSReferenceType without a source element, and the returned-expression, stub, destructuring
    // and this branches, all end here.
    return type instanceof JSEvaluableOnlyType;
  }

  /**
   * Only reference types, or the base of a call type, that are JSReferenceItems with a source
   * element get additional types.
   */
  private void addAdditionalTypesForType(@Nullable JSType type) {
    JSType referenceType;

    if (type instanceof JSReferenceType || type instanceof JSQualifiedReferenceType) {
      referenceType = type;
    }
    else if (type instanceof JSApplyCallType) {
      referenceType = ((JSApplyCallType)type).getBaseType();
    }
    else {
      referenceType = null;
    }

    if (referenceType instanceof JSReferenceItem) {
      final PsiElement element = referenceType.getSourceElement();
      if (element != null) {
        final JSReferenceItem refType = (JSReferenceItem)referenceType;
        addAdditionalTypes(element, refType, refType);
      }
    }
  }

  /**
   * When no return type can be derived, the call's source element is marked unknown instead of
   * adding anything.
   */
  private void addReturnType(@NotNull final JSType functionType,
                             @NotNull final JSApplyCallType callItem,
                             @Nullable PsiElement source) {
    JSType returnType = JSTypeUtils.getReturnType(functionType, callItem);
    if (returnType != null) {
      addType(returnType, source);
    } else {
      myTypeProcessor.setUnknownElement(callItem.getSourceElement());
    }
  }


  public void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Pops the pending apply-elements one by one and applies each to the namespace, from the top of
   * the stack down. The namespace is processed only if every element was consumed. The popped
   * elements are then pushed back, so the context's stack is unchanged on return.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                              @NotNull JSEvaluateContext context,
                                              @Nullable PsiElement source,
                                              @NotNull JSTypeProcessor processor) {
    // With nothing to apply the loop never adds, so a shared empty list avoids an allocation.
    List<JSApplyContextElement> elementsToApply =
      context.isJSElementsToApplyEmpty() ? ContainerUtil.emptyList() : new SmartList<>();
    JSNamespace actualNamespace = namespace;
    while (!context.isJSElementsToApplyEmpty() && actualNamespace != null) {
      JSApplyContextElement pop = context.popJSElementToApply();
      elementsToApply.add(pop);

      // After a property step the namespace no longer describes the original source, so the source
      // is dropped.
      if (pop instanceof JSApplyPropertyElement) {
        source = null;
      }

      actualNamespace = JSApplyContextUtil.applyContextElementToNamespace(actualNamespace, pop);
    }

    // If applying an element produced null while elements remained, nothing is processed.
    if (actualNamespace != null && context.isJSElementsToApplyEmpty()) {
      processor.processNamespace(actualNamespace, context, source);
    }

    // Pushing back in reverse pop order restores the original stack order.
    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  private void doEvaluateTypes(JSExpression rawqualifier) {
    if (rawqualifier != null) {
      // An elvis context is applied around the whole evaluation and removed again afterwards. A
      // null expression skips this and goes straight to the implementation.
      JSApplyElvisContextElement elvisContext = JSApplyElvisContextElement.getElvisContext(rawqualifier);
      if (elvisContext != null) {
        myContext.processWithJSElementToApply(elvisContext, () -> doEvaluateTypesImpl(rawqualifier));

        return;
      }
    }

    doEvaluateTypesImpl(rawqualifier);
  }

}

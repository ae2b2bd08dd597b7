package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyElvisContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToTypeElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.JSModuleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImpl;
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

/**
 * Evaluates JSType values into the shared type processor, expanding evaluable-only types into
 * concrete types or namespaces under the pending apply-context stack of myContext.
 */
public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;

  private boolean addEvaluableOnlyType(@NotNull JSType src, @Nullable PsiElement source) {
    if (src instanceof JSRequireCallExpressionType) {
      String referencedModule = ((JSRequireCallExpressionType)src).resolveReferencedModule();

      PsiFile scope = ((JSRequireCallExpressionType)src).getScope();
      if (scope != null) {
        Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);

        // A require that resolves to no files is not handled here, so the result falls to the
        // final return.
        if (!elements.isEmpty()) {
          getComplexityTracker().runTasks(elements, false, element -> processItem(element, () -> addTypeFromExternalModuleReferenceResolveResult(element)));

          return true;
        }
      }
    } else if (src instanceof JSApplyNewType) {
      JSType baseType = ((JSApplyNewType)src).getBaseType();
      // The instance context stays pushed only while the base type is added, so the base type is
      // read as an instance.
      myContext.processWithJSElementToApply(new JSApplyInstanceContextElement((JSCallItem)src), () -> addType(baseType, source));
      return true;
    } else if (src instanceof JSApplyCallType) {
      getComplexityTracker().runTask(() -> {
        JSType type = ((JSApplyCallType)src).getBaseType();
        // An evaluable-only base type is substituted first, so the return type is taken from a
        // concrete type.
        addReturnType(type instanceof JSEvaluableOnlyType ? type.substitute() : type, (JSApplyCallType)src, source);
        return true;
      });
      return true;
    } else if (src instanceof JSReferenceType) {
      PsiElement sourceElement = src.getSource().getSourceElement();
      if (sourceElement != null) {
        Collection<PsiElement> resolveResults = ((JSReferenceType)src).getDeclarations();
        // More than one declaration makes the reference ambiguous, so the source is marked
        // unknown. Above the keep limit, none of the declarations are evaluated, but the type
        // still counts as handled.
        if (resolveResults.size() > 1) {
          myTypeProcessor.setUnknownElement(sourceElement);
          if (resolveResults.size() > JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP) {
            return true;
          }
        }

        // The lambda cannot assign a local variable, so the flag is held in an AtomicBoolean.
        AtomicBoolean addedFromResolveResult = new AtomicBoolean(false);
        getComplexityTracker().runTasks(resolveResults, false, resolveElement -> {
          boolean addedFromCurrentElement = false;
          if (resolveElement instanceof JSNamedElement ||
              resolveElement instanceof ES6ImportExportSpecifier) {

            if (resolveElement instanceof JSNamedElement) {
              addTypeFromResolveResult(resolveElement);
            }
            else {
              ResolveResult[] results = ObjectUtils.notNull(ResolveResultSink.resolveImportExportSpecifiers(resolveElement), ResolveResult.EMPTY_ARRAY);
              for(ResolveResult e:results) {
                PsiElement element = e.getElement();

                if (element != null) {
                  addTypeFromResolveResult(element);
                }
              }
            }
            addedFromCurrentElement = true;
          }

          if (resolveElement instanceof JSElementBase) {
            JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace(
              (JSElementBase)resolveElement,
              false
            );

            if (namespace != null) {
              addedFromCurrentElement = true;
              addNamespace(namespace, sourceElement);
            }
          }

          if (addedFromCurrentElement) addedFromResolveResult.set(true);
        });

        // When no declaration gave a type or namespace, a static namespace built from the
        // referenced name stands in, so the reference still yields something.
        if (!addedFromResolveResult.get()) {
          JSQualifiedNameImpl name = JSQualifiedNameImpl.create(((JSReferenceType)src).getReferencedName(), null);
          //noinspection ConstantConditions
          JSNamespace namespace = JSNamedTypeFactory.createNamespace(
            name,
            JSContext.STATIC,
            sourceElement,
            false,
            true,
            false
          );
          addNamespace(namespace, sourceElement);
        }
        return true;
      }
    } else if (src instanceof JSQualifiedReferenceType) {
      JSQualifiedReferenceType qualifiedReferenceType = (JSQualifiedReferenceType)src;
      myContext.processWithJSElementToApply(new JSApplyPropertyElement(qualifiedReferenceType.getReferenceName()), () -> addType(qualifiedReferenceType.getQualifierType(), source));
      return true;
    } else if (src instanceof JSNumericIndexerAccessType) {
      // A numeric index access becomes an indexed access with a number literal key. For example,
      // index 2 is keyed by the literal type 2 with text "2".
      doAddType(new TypeScriptIndexedAccessJSTypeImpl(
        ((JSNumericIndexerAccessType)src).getQualifierType(),
        new JSNumberLiteralTypeImpl(((JSNumericIndexerAccessType)src).getIndex(), false, src.getSource(), String.valueOf(((JSNumericIndexerAccessType)src).getIndex())),
        src.getSource()
      ), source);
      return true;
    } else if (src instanceof JSApplyIndexedAccessType) {
      myContext.processWithJSElementToApply(new JSApplyIndexedAccessToTypeElement(((JSApplyIndexedAccessType)src).getArgumentType()), () -> {
        addType(((JSApplyIndexedAccessType)src).getQualifierType(), source);
      });
      return true;
    } else if (src instanceof JSReturnedExpressionType) {
      JSExpression expression = ((JSReturnedExpressionType)src).findAssociatedExpression();
      if (expression != null) evaluateTypes(expression);
    }
    else if (src instanceof JSStubBasedExpressionType) {
      JSExpression expression = ((JSStubBasedExpressionType)src).findAssociatedExpression();
      if (expression != null) {
        // evaluation is strict unless the expression is an empty object literal
        boolean strict = myContext.startEvaluationWithStrictness(!isEmptyJSObjectLiteral(expression));
        evaluateTypes(expression);
        myContext.finishEvaluationWithStrictness(strict);
      }
    }
    else if (src instanceof JSDestructuringTypeImpl) {
      JSVariable variable = ((JSDestructuringTypeImpl)src).getVariable();
      processItem(variable, () -> addTypeFromVariableResolveResult(variable, null));
    }
    else if (src instanceof JSUnionOrIntersectionType &&
             ((JSUnionOrIntersectionType)src).getTypes().stream().map(JSTypeUtils::unwrapDecorations).anyMatch(JSEvaluableOnlyType.class::isInstance)) {
      // add each option separately so that evaluable-only options get evaluated
      for (JSType type : ((JSUnionOrIntersectionType)src).getTypes()) {
        doAddType(type, source);
      }
      return true;
    }
    else if (src instanceof JSFunctionReturnWrapperType || src instanceof JSModuleTypeImpl || src instanceof JSBestChoiceTypeImpl) {
      doAddType(src.substitute(), source);
      return true;
    }
    else if (src instanceof JSThisType) {
      JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      // Outside a call, or in a new expression, this comes from the enclosing context. In a plain
      // call it is the type of the call's qualifier.
      if (processedExpression == null || !(processedExpression.getParent() instanceof JSCallExpression) ||
          processedExpression.getParent() instanceof JSNewExpression) {
        PsiElement sourceElement = src.getSourceElement();
        if (sourceElement != null) {
          processItem(sourceElement, () -> getComplexityTracker().runTask(() -> {
            addType(JSContextResolver.resolveContext(sourceElement, isAstAccessAllowed(sourceElement)), sourceElement);
            return true;
          }));
        }
      }
      else {
        JSExpression qualifier = processedExpression.getQualifier();
        // An unqualified call has no receiver, so this becomes an unnamed static namespace.
        if (qualifier == null) {
          addType(JSNamedTypeFactory.createNamespace(
            null,
            src.getSource(),
            JSTypeContext.STATIC,
            false,
            false
          ), source);
        }
        else {
          evaluateTypes(qualifier);
        }
      }
    }
    // Branches that fall through, such as an unresolved require with no scope or no matching
    // files, report handled only when the type is evaluable-only, so other types stay with the
    // caller.
    return src instanceof JSEvaluableOnlyType;
  }

  private void addReturnType(@NotNull JSType src, @NotNull JSApplyCallType jsApplyCallTypeItem, @Nullable PsiElement source) {
    JSType referenceType = JSTypeUtils.getReturnType(src, jsApplyCallTypeItem);
    if (referenceType != null) addType(referenceType, source);
  }

  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Folds the pending apply elements into the namespace from the top of the stack down. The stack
   * is left as it was on entry, because every popped element is pushed back afterwards.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                                      @NotNull JSEvaluateContext context,
                                                      @Nullable PsiElement source,
                                                      @NotNull JSTypeProcessor processor) {
    // apply contexts to namespace
    List<JSApplyContextElement> elementsToApply = context.isJSElementsToApplyEmpty()
                                                  ? ContainerUtil.emptyList()
                                                  : new SmartList<>();
    while (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement peek = context.peekJSElementToApply();
      if (peek instanceof JSApplyInstanceContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.INSTANCE);
      }
      else if (peek instanceof JSApplyStaticContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.STATIC);
      }
      else if (peek instanceof JSApplyPropertyElement) {
        String name = ((JSApplyPropertyElement)peek).getName();
        // The result is now a property namespace derived from the name, so the original source
        // element no longer describes it.
        source = null;
        namespace = JSNamedTypeFactory.createNamespace(
          JSQualifiedNameImpl.create(name, namespace.getQualifiedName()),
          JSContext.STATIC,
          null,
          namespace.isSourceStrict()
        );
      }
      else {
        // An element this method cannot apply stays on the stack. The namespace is then not
        // processed below.
        break;
      }
      elementsToApply.add(context.popJSElementToApply());
    }

    // The namespace is reported only when every pending element was folded into it; a partly
    // applied namespace would carry the wrong context.
    if (context.isJSElementsToApplyEmpty()) {
      processor.processNamespace(namespace, context, source);
    }

    // Pushing back in reverse pop order restores the original stack order.
    for (int i = elementsToApply.size() - 1; i >= 0; --i) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  private void doEvaluateTypes(JSExpression rawqualifier) {
    if (rawqualifier != null) {
      // An expression with an elvis context is evaluated with that context pushed for the duration
      // of the evaluation.
      JSApplyElvisContextElement applyElvisContextElement = JSApplyElvisContextElement.getElvisContext(rawqualifier);
      if (applyElvisContextElement != null) {
        myContext.processWithJSElementToApply(applyElvisContextElement, () -> doEvaluateTypesImpl(rawqualifier));
        return;
      }
    }
    doEvaluateTypesImpl(rawqualifier);
  }
}

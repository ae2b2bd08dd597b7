/*
 * Computes smart-completion lookup items for a JavaScript reference expression from the type
 * expected at its position. getSmartCompletionVariants handles three cases: a class type expected
 * by a new expression or an as/is/instanceof operand yields that class name plus its subclasses; a
 * type context yields the typeof value names; otherwise the string-literal members of the expected
 * type are offered. addVariantsForUnqualifiedReference walks the resolve scope with a processor
 * that keeps only elements passing JSSmartCompletionVariantsHandler.isAcceptableVariant. It then
 * turns the accepted results into prioritized, deduplicated lookup items, qualifying statics of
 * another class with that class's name.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSmartCompletionContributor {
  /**
   * Extension point keyed by language; JSSmartCompletionVariantsHandler.getSmartVariants picks the
   * instance for the expression's dialect, and a language with no registered contributor gets no
   * smart variants.
   */
  public static final LanguageExtension<JSSmartCompletionContributor> EP_NAME = new LanguageExtension<JSSmartCompletionContributor>("JavaScript.smartCompletionContributor");

  @Nullable
  public List<?> getSmartCompletionVariants(@NotNull final JSReferenceExpression location) {
    final PsiElement parent = location.getParent();
    // Only a named type, after getValuableType, leads to the class-name branch; any other type
    // falls through to the unqualified-reference cases.
    final JSType expectedClassType = JSTypeUtils.getValuableType(findClassType(parent));
    if (expectedClassType instanceof JSNamedType) {
      ArrayList<Object> variants = new ArrayList<Object>();
      final String className = expectedClassType.getTypeText();
      // The expected class itself goes first, at priority 101, the same priority used for each of
      // its subclasses.
      final LookupElement lookupItem = JSLookupUtilImpl.createPrioritizedLookupItem(null, className, 101, false, false);
      variants.add(lookupItem);
      addAllJSClassInheritors(variants, className, parent);
      return variants;
    }
    // Only unqualified references reach the typeof and string-literal branches; a qualified
    // reference with no named class type expected gets null.
    if (location.getQualifier() == null) {
      if (JSResolveUtil.isExprInJSTypeContext(location)) {
        ArrayList<Object> variants = new ArrayList<Object>();
        for(String typeofValue: JSCommonTypeNames.TYPEOF_VALUES) {
          final LookupElement prioritizedLookupItem = JSLookupUtilImpl
            .createPrioritizedLookupItem(null, typeofValue, 101, false, false);
          variants.add(prioritizedLookupItem);
        }
        return variants;
      } else {
        // This can still be null when the expected type has no string-literal members.
        return getStringLiteralVariants(location, true);
      }
    }
    return null;
  }

  @Nullable
  protected static List<LookupElement> getStringLiteralVariants(@NotNull final JSExpression location, final boolean wrapInQuotes) {
    // Each type visited by processExpandedType that is a string literal becomes one item; for
    // example the literals a and b with wrapInQuotes and a double-quote style give the items "a"
    // and "b".
    JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(location);
    if (expectedType != null) {
      final List<LookupElement> stringLiteralVariants = ContainerUtil.newSmartList();
      JSTypeUtils.processExpandedType(new Processor<JSType>() {
        @Override
        public boolean process(JSType type) {
          if (type instanceof JSStringLiteralTypeImpl) {
            String literal = ((JSStringLiteralTypeImpl)type).getLiteral();
            String q = wrapInQuotes ? JSCodeStyleSettings.getQuote(location) : "";
            LookupElement prioritizedLookupItem = JSLookupUtilImpl
              .createPrioritizedLookupItem(null, q + literal + q, 101, false,
                                           false);
            stringLiteralVariants.add(prioritizedLookupItem);
          }
          // Returning true keeps the walk going so every literal member is collected, not just the
          // first.
          return true;
        }
      }, expectedType);
      // An empty result is turned into null, so callers treat no literals the same as no expected
      // type.
      if (!stringLiteralVariants.isEmpty()) return stringLiteralVariants;
    }
    return null;
  }

  /**
   * Collects the qualified names of subclasses of className visible from place first, and creates
   * the items only after iteration ends; names are not deduplicated here.
   */
  private static void addAllJSClassInheritors(final List<Object> variants, final String className, PsiElement place) {
    final List<String> all = new ArrayList<String>();
    JSTypeEvaluateManager.iterateSubclasses(place, className, new JSTypeEvaluateManager.NamespaceProcessor() {
      public boolean process(String qName, VirtualFile file) {
        all.add(qName);
        return true;
      }
    });

    for (String subclass : all) {
      LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(null, subclass, 101, false, false);
      variants.add(item);
    }
  }

  @Nullable
  protected JSType findClassType(final PsiElement parent) {
    // For a new expression the hint is the type expected of the whole expression, that is, where
    // the constructed value goes.
    if (parent instanceof JSNewExpression) {
      return JSDialectSpecificHandlersFactory.findExpectedType(((JSNewExpression)parent));
    }

    final IElementType opSign;
    // For as, is and instanceof the left operand's type is used when it is specific; a null, any
    // or Object type gives no hint, so the type expected of the binary expression is used instead.
    // For example, x instanceof | with x typed as Shape yields Shape.
    if (parent instanceof JSBinaryExpression &&
        ((opSign = ((JSBinaryExpression)parent).getOperationSign()) == JSTokenTypes.AS_KEYWORD || opSign == JSTokenTypes.IS_KEYWORD ||
         opSign == JSTokenTypes.INSTANCEOF_KEYWORD)) {
      JSType type = JSResolveUtil.getExpressionJSType(((JSBinaryExpression)parent).getLOperand());
      if ((type == null || type instanceof JSAnyType) || type instanceof JSObjectType) {
        return JSDialectSpecificHandlersFactory.findExpectedType(((JSBinaryExpression)parent));
      } else {
        return type;
      }
    }
    return null;
  }

  /**
   * Builds variants from elements whose type fits the expected type, returning an empty list when
   * there is none. Steps run in order: scope walk (smart action only), the processClasses hook,
   * statics of the expected class, and statics of the class owning the parameter being filled.
   * Results are then deduplicated by name.
   */
  @NotNull
  protected List<Object> addVariantsForUnqualifiedReference(@NotNull final JSReferenceExpression location) {
    @Nullable
    final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(location);

    if (expectedType == null) return Collections.emptyList();
    final PsiElement parent = location.getParent();
    final List<Object> variants = new ArrayList<Object>();
    // Result index from which entries are statics of the expected class needing a ClassName.
    // prefix; MAX_VALUE means no such entries.
    int qualifiedStaticVariantsStart = Integer.MAX_VALUE;

    // Resolution starts from parent's counterpart in the original file rather than from the
    // completion copy.
    final PsiElement parentInOriginalTree = PsiUtilCore.getOriginalElement(parent, parent.getClass());

    CompletionResultSink resultSink = new CompletionResultSink(parentInOriginalTree);
    // The context records this place; isAcceptableVariant uses it to evaluate element types and to
    // cache a verdict per type.
    resultSink.setSmartCompletionInheritanceProcessingContext(JSSmartCompletionVariantsHandler.initProcessingContext(parentInOriginalTree));

    SinkResolveProcessor<?> processor = new SinkResolveProcessor<CompletionResultSink>(resultSink) {
      {
        setAllowUnqualifiedStaticsFromInstance(true);
        setLocalResolve(true);
      }

      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // A rejected element returns true, so the walk continues without adding it.
        if (!JSSmartCompletionVariantsHandler.isAcceptableVariant(element, expectedType, resultSink.getSmartCompletionInheritanceProcessingContext())) {
          return true;
        }
        return super.execute(element, state);
      }
    };

    JSClass ourClass = JSResolveUtil.getClassOfContext(parentInOriginalTree);
    // The scope walk, hierarchy processing and the true/false literals happen only during the
    // explicit smart completion action.
    if (JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction()) {
      processor.setToProcessHierarchy(true);
      processor.configureClassScope(ourClass);

      JSResolveUtil.treeWalkUp(processor, parentInOriginalTree, parentInOriginalTree.getParent(), parentInOriginalTree);

      // Switched off before the static passes below reuse the same processor.
      processor.setAllowUnqualifiedStaticsFromInstance(false);
      if (expectedType instanceof JSBooleanType) {
        variants.add(JSLookupUtilImpl.createPrioritizedLookupItem(null, "true", 101, true, true));
        variants.add(JSLookupUtilImpl.createPrioritizedLookupItem(null, "false", 101, true, true));
      }
    }

    processClasses(parentInOriginalTree, processor);

    // Statics of the expected class are skipped when it is equivalent to the enclosing class.
    JSClass clazz = expectedType.resolveClass();
    if (clazz != null && !clazz.isEquivalentTo(ourClass)) {
      // results from here on are statics of the expected class and get qualified with its name
      qualifiedStaticVariantsStart = processor.getResultSink().getResultCount();
      processStaticsOf(clazz, processor, ourClass);
    }

    // this is offered when isParentClass relates the enclosing class to the expected class and the
    // reference is not in a static context.
    if (ourClass != null &&
        clazz != null &&
        JSInheritanceUtil.isParentClass(ourClass, clazz, false)
        && !JSResolveUtil.calculateStaticFromContext(location)
      ) {
      if (JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction()) {
        variants.add(JSLookupUtilImpl.createPrioritizedLookupItem(null, "this", 101, true, true));
      }
    }

    // For an argument, statics of the class above the matched parameter's function are also added,
    // unless that class was already handled as the enclosing or expected class.
    if (parent instanceof JSArgumentList) {
      JSParameterItem param = JSResolveUtil.findParameterForUsedArgument(location, (JSArgumentList)parent);
      if (param instanceof JSParameter) {
        PsiElement element = JSResolveUtil.findParent(((JSParameter)param).getParent().getParent());
        if (element instanceof JSClass && 
            !element.isEquivalentTo(ourClass) && 
            !element.isEquivalentTo(clazz)
           ) {
          processStaticsOf((JSClass)element, processor, ourClass);
        }
      }
    }
    // i counts items actually added, so it stays comparable with qualifiedStaticVariantsStart,
    // which counts sink results.
    int i = 0;
    final THashSet<String> used = new THashSet<String>();
    List<PsiElement> results = processor.getResults();

    if (results != null) {
      String referencedParameterName = null;
      if (parent instanceof JSArgumentList) {
        // A variant whose name equals the parameter's name gets a higher priority, e.g. a variable
        // width passed to a parameter width.
        final JSParameterItem parameter = JSResolveUtil.findParameterForUsedArgument(location, (JSArgumentList)parent);
        if (parameter != null) {
          referencedParameterName = parameter.getName();
        }
      }

      for (PsiElement result: results) {
        final JSNamedElement namedElement = (JSNamedElement)result;
        String name = namedElement.getName();
        String additionalPrefix = null;
        // A variable or function at or past the boundary that belongs to a class is shown as
        // ClassName.name, and the bare name is added as an extra lookup string so typing it still
        // matches.
        if ((namedElement instanceof JSVariable || namedElement instanceof JSFunction) && needToQualify(qualifiedStaticVariantsStart, i)) {
          PsiElement element = JSResolveUtil.findParent(namedElement);
          if (element instanceof JSClass) {
            additionalPrefix = name;
            name = ((JSClass)element).getName() + '.' + name;
          }
        }
        // Names already used are dropped, so the first occurrence in result order wins.
        if (name != null && used.add(name)) {
          int priority = JSLookupPriority.getSmartVariantPriority(name.equals(referencedParameterName));
          LookupElement prioritizedLookupItem = JSLookupUtilImpl.createPrioritizedLookupItem(namedElement, name, priority, false, true);
          if (additionalPrefix != null) {
            ((LookupItem) prioritizedLookupItem).addLookupStrings(additionalPrefix);
          }
          variants.add(prioritizedLookupItem);
          ++i;
        }
        else {
          // Each dropped entry before the boundary moves it down by one to stay aligned with i;
          // with boundary 3 and one of the first three results dropped, the boundary becomes 2 and
          // the first static, added at i 2, is still qualified.
          if (i < qualifiedStaticVariantsStart) {
            --qualifiedStaticVariantsStart;
          }
        }
      }
    }
    return variants;
  }

  /**
   * Overridable rule; by default every added variant at or past the boundary is qualified.
   */
  protected boolean needToQualify(int qualifiedStaticVariantsStart, int i) {
    return qualifiedStaticVariantsStart <= i;
  }

  /**
   * Sets the shared processor to statics of parameterClass as seen from contextClass, then feeds
   * it that class's declarations; these settings remain on the processor for any later pass.
   */
  private static void processStaticsOf(final JSClass parameterClass, final ResolveProcessor processor, @Nullable JSClass contextClass) {
    processor.configureClassScope(contextClass);
    processor.setProcessStatics(true);
    processor.setTypeName(parameterClass.getQualifiedName());
    parameterClass.processDeclarations(processor, ResolveState.initial(), parameterClass, parameterClass);
  }

  /**
   * Empty hook for subclasses to add class variants; it runs before the static passes, so its
   * results stay unqualified.
   */
  protected void processClasses(PsiElement parentInOriginalTree, SinkResolveProcessor<?> processor) {}
}

/*
 * Computes smart-completion variants for a JavaScript reference expression from the type expected
 * at its position. When the parent is a `new` expression or an `as`/`is`/`instanceof` test and the
 * expected type is a named or generic class, it offers that class and each of its subclasses.
 * Otherwise an unqualified reference gets literal variants drawn from the expected type, with
 * unions and generic constraints expanded. `addVariantsForUnqualifiedReference` instead builds a
 * resolve processor that only keeps elements acceptable for the expected type and walks up the
 * scopes. It then turns the results into prioritized lookup items, dropping duplicate names and
 * qualifying members with their class name past a start index that the `processClasses` and
 * `processContextClass` hooks can affect.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSmartCompletionContributor {
  /**
   * Language extension point under which a dialect can register its own contributor.
   */
  public static final LanguageExtension<JSSmartCompletionContributor> EP_NAME = new LanguageExtension<>("JavaScript.smartCompletionContributor");

  /**
   * The class has no instance fields, so one shared instance serves every caller.
   */
  private static final JSSmartCompletionContributor INSTANCE = new JSSmartCompletionContributor();

  public static JSSmartCompletionContributor getInstance() {
    return INSTANCE;
  }

  /**
   * Returns class variants, literal variants or null; a qualified reference that has no expected
   * class type always gets null.
   */
  @Nullable
  public List<?> getSmartCompletionVariants(@NotNull JSReferenceExpression location) {
    PsiElement parent = location.getParent();

    // Dropping null and undefined from a composite type lets `Foo|null` reduce to `Foo` and pass
    // the named-type check below.
    JSType expectedClassType = JSTypeUtils.getValuableType(JSCompositeTypeImpl.optimizeTypeIfComposite(findClassType(parent), true,
                                                                                   JSCompositeTypeImpl.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED));

    if (expectedClassType instanceof JSNamedType || expectedClassType instanceof JSGenericTypeImpl) {
      // Where the dialect lacks generics, a generic type is reduced to its base type before
      // offering it.
      if (expectedClassType instanceof JSGenericTypeImpl && !DialectDetector.hasFeature(location, JSLanguageFeature.GENERICS)) {
        expectedClassType = ((JSGenericTypeImpl)expectedClassType).getType();
      }
      return getClassTypeVariants(parent, expectedClassType);
    }
    else if (location.getQualifier() == null) {
      return getStringLiteralVariants(location, false);
    }
    return null;
  }

  /**
   * The first item is the expected class itself, linked to its `JSClass` declaration when that
   * resolves, followed by one item per subclass name.
   */
  public @NotNull List<?> getClassTypeVariants(PsiElement parent, JSType expectedClassType) {
    List<Object> variants = new ArrayList<>();

    String className = expectedClassType.getTypeText();

    PsiElement valueElement = null;

    // A primitive is offered under the qualified class name matching it; with no such name the
    // list is returned empty, so neither the class nor any subclass is offered.
    if (expectedClassType instanceof JSPrimitiveType) {
      //support primitive types
      String matchingTypeName = JSTypeUtils.getQualifiedNameMatchingType(expectedClassType, false);
      if (matchingTypeName == null) {
        return variants;
      }
      className = matchingTypeName;
    }

    // Resolution goes through the base type, so a parameterized type links to the declaration of
    // the class it parameterizes.
    JSType possiblyResolvable = expectedClassType instanceof JSGenericTypeImpl ?
                                ((JSGenericTypeImpl)expectedClassType).getType():
                                expectedClassType;

    if (possiblyResolvable instanceof JSResolvableType) {
      final JSResolvedTypeInfo info = ((JSResolvableType)possiblyResolvable).resolveType();
      if (info != null) {
        valueElement = info.getDeclarationOfType(JSClass.class);
      }
    }

    // `valueElement` may still be null here, in which case the item carries only the class name
    // text.
    LookupElement lookupItem = JSLookupUtilImpl.createPrioritizedLookupItem(valueElement, className,
                                                                            JSLookupPriority.SMART_PRIORITY,
                                                                            false, false);
    variants.add(lookupItem);

    // Add smart completion variants
    addAllJSClassInheritors(variants, className, parent);
    return variants;
  }

  /**
   * Never returns an empty list: null means either no expected type or no literal found in it.
   */
  @Nullable
  protected List<LookupElement> getStringLiteralVariants(@NotNull final JSExpression location, final boolean insideStringLiteral) {
    final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(location);
    if (expectedType != null) {
      List<LookupElement> stringLiteralVariants = getLiteralVariantsForExpectedType(location, insideStringLiteral, expectedType);
      if (stringLiteralVariants != null) return stringLiteralVariants;
    }
    return null;
  }

  @Nullable
  protected List<LookupElement> getLiteralVariantsForExpectedType(@NotNull JSExpression location, boolean insideStringLiteral, JSType expectedType) {
    List<LookupElement> literalVariants = ContainerUtil.newSmartList();
    // The callback runs for each type that `expectedType` expands into; returning true keeps the
    // walk going so every part can contribute literals.
    JSTypeUtils.processExpandedType(type -> {
      processSingleLiteralVariant(location, insideStringLiteral, literalVariants, type);
      return true;
    }, expectedType, false, true, true);
    // An empty result becomes null so callers can fall back with a single null check.
    if (!literalVariants.isEmpty()) return literalVariants;
    return null;
  }

  /**
   * Adds the literal carried by one expanded type. For a non-ActionScript generic parameter, it
   * recurses into the parameter's constraint, so a constraint of `'a'|'b'` yields both strings.
   */
  protected void processSingleLiteralVariant(@NotNull JSExpression location,
                                             boolean insideStringLiteral,
                                             @NotNull List<LookupElement> literalVariants,
                                             JSType type) {
    if (!DialectDetector.isActionScript(location)) {
      if (type instanceof JSGenericParameterImpl) {
        // lets see if we have generification limit by type
        final JSType constraintType = ((JSGenericParameterImpl)type).getConstraintType();
        if (constraintType != null) {
          List<LookupElement> variantsForExpectedType =
            getLiteralVariantsForExpectedType(location, insideStringLiteral, constraintType);
          if (variantsForExpectedType != null) literalVariants.addAll(variantsForExpectedType);
        }
      }
    }

    if (type instanceof JSPrimitiveLiteralType) {
      final Object literal = ((JSPrimitiveLiteralType)type).getLiteral();
      addLiteralLookupItem(location, insideStringLiteral, literalVariants, type, literal, JSLookupPriority.SMART_PRIORITY);
    }
  }

  /**
   * Builds one bold lookup item for a literal. A string is wrapped in the quote chosen by the code
   * style unless the caret is already inside a string literal. Any other literal is shown as its
   * type's code text, and the raw string is passed along as the item's extra string. With single
   * quotes, `foo` gives `'foo'` outside a literal and `foo` inside one.
   */
  protected void addLiteralLookupItem(@NotNull JSExpression location,
                                      boolean insideStringLiteral,
                                      @NotNull List<LookupElement> literalVariants,
                                      @Nullable JSType type,
                                      Object literal,
                                      JSLookupPriority priority) {
    // Inside a string literal, only strings can be inserted, so numeric or boolean literals are
    // skipped.
    if (insideStringLiteral && !(literal instanceof String)) return; // we can insert strings into the string literals

    // A non-string literal needs its type, because the label comes from the type text.
    assert literal instanceof String || type != null;
    String q = literal instanceof String && !insideStringLiteral ? JSCodeStyleSettings.getQuote(location) : "";
    String desc = literal instanceof String ? q + literal + q : type.getTypeText(JSType.TypeTextFormat.CODE);
    LookupElement prioritizedLookupItem = JSLookupUtilImpl
      .createPrioritizedLookupItem(null, desc, priority, false, false, null, false, literal instanceof String ? (String)literal : null);
    literalVariants.add(JSLookupUtilImpl.setBold(prioritizedLookupItem, true));
  }

  /**
   * Adds one smart-priority item per subclass name that `iterateSubclasses` reports for
   * `className`; the processor returns true so the search visits every subclass. No declaration
   * element is attached to these items.
   */
  private static void addAllJSClassInheritors(List<Object> variants, String className, PsiElement place) {
    final List<String> all = new ArrayList<>();
    JSTypeEvaluateManager.iterateSubclasses(place, className, new JSTypeEvaluateManager.NamespaceProcessor() {
      @Override
      public boolean process(String qName, VirtualFile file) {
        all.add(qName);
        return true;
      }
    });

    for(String subclass:all) {
      LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(null, subclass, JSLookupPriority.SMART_PRIORITY, false, false);
      variants.add(item);
    }
  }

  /**
   * For `new`, returns the type expected for the new expression. For `as`/`is`/`instanceof`,
   * returns the left operand's type when it is specific, meaning neither any nor Object, and
   * otherwise the type expected for the whole expression. Every other parent gives null.
   */
  @Nullable
  protected JSType findClassType(PsiElement parent) {
    if (parent instanceof JSNewExpression) {
      return JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)parent);
    }
    IElementType opSign;
    if (parent instanceof JSBinaryExpression &&
        ((opSign = ((JSBinaryExpression)parent).getOperationSign()) == JSTokenTypes.AS_KEYWORD || opSign == JSTokenTypes.IS_KEYWORD ||
         opSign == JSTokenTypes.INSTANCEOF_KEYWORD)) {
      JSType type = JSResolveUtil.getExpressionJSType(((JSBinaryExpression)parent).getLOperand());

      if (type != null && !(type instanceof JSAnyType) && !(type instanceof JSObjectType)) return type;

      return JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)parent);
    }
    return null;
  }

  /**
   * An empty list, not null, is returned when no type is expected here.
   */
  @NotNull
  protected List<Object> addVariantsForUnqualifiedReference(@NotNull final JSReferenceExpression location) {
    final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(location);
    if (expectedType == null) return Collections.emptyList();

    List<Object> variants = new ArrayList<>();
    addVariantsForUnqualifiedExpectedType(expectedType, location, variants);

    return variants;
  }

  /**
   * Runs, in order, the smart scope walk, the class hook, the context-class hook, and then the
   * conversion of processor results into items. `qualifiedStaticVariantsStart` marks the item
   * index from which class members get prefixed with their class name; `MAX_VALUE` means none
   * unless `processContextClass` lowers it.
   */
  protected void addVariantsForUnqualifiedExpectedType(@NotNull JSType expectedType,
                                                       @NotNull JSReferenceExpression location,
                                                       @NotNull List<Object> variants) {
    PsiElement parent = location.getParent();
    int qualifiedStaticVariantsStart = Integer.MAX_VALUE;
    // Completion runs on a copy of the file; resolving against the original element keeps scopes
    // and classes those of the real file.
    PsiElement parentInOriginalTree = CompletionUtil.getOriginalOrSelf(parent);
    SinkResolveProcessor<?> processor = createProcessor(expectedType, parentInOriginalTree);
    JSClass ourClass = JSResolveUtil.getClassOfContext(parentInOriginalTree);

    processVariantsIfDoingSmartCompletion(expectedType, variants, parentInOriginalTree, processor, ourClass);

    processClasses(parentInOriginalTree, processor);

    qualifiedStaticVariantsStart = processContextClass(location, expectedType, parent, variants, qualifiedStaticVariantsStart, processor, ourClass);

    int i = 0;
    Set<String> used = new THashSet<>();
    List<PsiElement> results = processor.getResults();
    if (results != null) {
      String referencedParameterName = null;
      // In an argument list, a result named like the parameter that receives this argument gets
      // the raised smart priority.
      if (parent instanceof JSArgumentList) {
        JSParameterItem parameter = JSResolveUtil.findParameterForUsedArgument(location, (JSArgumentList)parent);
        if (parameter != null) {
          referencedParameterName = parameter.getName();
        }
      }

      for (PsiElement o : results) {
        JSNamedElement namedElement = (JSNamedElement)o;
        String name = namedElement.getName();
        String additionalPrefix = null;
        // A variable or function whose parent is a class, at or past the start index, is shown as
        // `ClassName.member`, with the bare member name kept as the additional prefix.
        if ((namedElement instanceof JSVariable || namedElement instanceof JSFunction) && needToQualify(qualifiedStaticVariantsStart, i)) {
          final PsiElement element = JSResolveUtil.findParent(namedElement);
          if (element instanceof JSClass) {
            additionalPrefix = name;
            name = ((JSClass)element).getName() + "." + name;
          }
        }

        // `used` removes duplicate and null names, and `i` counts only added items. A skip before
        // the boundary lowers it by one so it stays aligned with that count. With start 3 and
        // results A, A, B, C, the second A drops start to 2 and C is qualified at i=2.
        if (name != null && used.add(name)) {
          JSLookupPriority priority = JSLookupPriority.getSmartVariantPriority(name.equals(referencedParameterName));
          final LookupElement prioritizedLookupItem =
            JSLookupUtilImpl.createPrioritizedLookupItem(namedElement, name, priority, false, true, null, false, additionalPrefix);
          variants.add(prioritizedLookupItem);
          i++;
        } else if (i < qualifiedStaticVariantsStart) {
          qualifiedStaticVariantsStart--;
        }
      }
    }
  }

  /**
   * Runs only for the smart-complete action. It walks up from the parent through the class
   * hierarchy, scoped to the enclosing class, and afterwards stops unqualified statics being
   * reached from an instance for any later processing. A boolean expected type also adds `true`
   * and `false`.
   */
  protected void processVariantsIfDoingSmartCompletion(@NotNull JSType expectedType,
                                                       @NotNull List<Object> variants,
                                                       PsiElement parentInOriginalTree,
                                                       @NotNull SinkResolveProcessor<?> processor,
                                                       JSClass ourClass) {
    if (JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction()) {
      processor.setToProcessHierarchy(true);
      processor.configureClassScope(ourClass);
      JSResolveUtil.treeWalkUp(processor, parentInOriginalTree, parentInOriginalTree.getParent(), parentInOriginalTree);
      processor.setAllowUnqualifiedStaticsFromInstance(false);

      if (expectedType instanceof JSBooleanType) {
        variants.add(JSLookupUtilImpl.createPrioritizedLookupItem(null, "true", JSLookupPriority.SMART_PRIORITY, true, true));
        variants.add(JSLookupUtilImpl.createPrioritizedLookupItem(null, "false", JSLookupPriority.SMART_PRIORITY, true, true));
      }
    }
  }

  /**
   * Returns a processor that starts out allowing unqualified statics from an instance and
   * resolving locally. Its `execute` filters elements by the expected type.
   */
  @NotNull
  private static SinkResolveProcessor<CompletionResultSink> createProcessor(JSType expectedType, PsiElement parentInOriginalTree) {

    CompletionResultSink resultSink = new CompletionResultSink(parentInOriginalTree);
    resultSink.setSmartCompletionInheritanceProcessingContext(JSSmartCompletionVariantsHandler.initProcessingContext(parentInOriginalTree));

    SinkResolveProcessor processor = new SinkResolveProcessor<CompletionResultSink>(resultSink) {
      {
        setAllowUnqualifiedStaticsFromInstance(true);
        setLocalResolve(true);
      }

      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // An unacceptable element returns true, so the walk continues without recording it; only
        // acceptable ones reach the sink through `super.execute`.
        return !JSSmartCompletionVariantsHandler
                 .isAcceptableVariant(element, expectedType, resultSink.getSmartCompletionInheritanceProcessingContext()) ||
               super.execute(element, state);
      }
    };
    return processor;
  }

  /**
   * Hook that returns the qualification start unchanged; an override may add context-class
   * variants and return a lower index.
   */
  protected int processContextClass(@NotNull JSReferenceExpression location,
                                    JSType expectedType,
                                    PsiElement parent,
                                    List<Object> variants,
                                    int qualifiedStaticVariantsStart,
                                    SinkResolveProcessor<?> processor,
                                    JSClass ourClass) {
    return qualifiedStaticVariantsStart;
  }

  /**
   * True once the item index reaches the start; with the default `MAX_VALUE` start it is never
   * true.
   */
  protected boolean needToQualify(int qualifiedStaticVariantsStart, int i) {
    return qualifiedStaticVariantsStart <= i;
  }

  /**
   * Empty hook, called after the smart walk and before `processContextClass`, for adding class
   * results to the processor.
   */
  protected void processClasses(PsiElement parentInOriginalTree, SinkResolveProcessor<?> processor) {
  }
}

/*
 * Gathers resolve results at a completion place in JavaScript, TypeScript or ActionScript and
 * turns them into ranked completion lookup elements. The constructor reads the place to set things
 * up: whether it follows `new`, which parameter an argument binds to, whether it names its own
 * declaration, and the smart-completion expected type. During resolve, accepts and addResult
 * screen each element and count distinct names against a limit, and startingParent tracks nesting
 * and class scope bounds. Afterwards getResultsAsObjects or pushVariantsWithOverflowHandling
 * convert the collected results through a nested merger. The merger expands elements, splits
 * overloads and function-typed variables, and attaches priorities and type substitutors.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.completion.JSCompletionContributor;
import com.intellij.lang.javascript.completion.JSCompletionHelper;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupElementInfo;
import com.intellij.lang.javascript.completion.JSLookupElementInfoImpl;
import com.intellij.lang.javascript.completion.JSLookupElementMerger;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSSmartCompletionVariantsHandler;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSPackageWrapper;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionResultSink extends ResultSink{
  /**
   * True only when the place is a reference expression whose parent is a new expression. It picks
   * the expression used for the TypeScript expected type and enables the class handling in
   * toLookupElement.
   */
  private final boolean myIsAfterNew;
  /**
   * Set only in the constructor, when computeExpectedType allows it and a type is found.
   * ActionScript uses it to filter in addResult, and TypeScript uses it to match classes after
   * `new`.
   */
  private JSType mySmartCompletionExpectedType;

  /**
   * Applied to JS elements both in accepts and in the merge filter. It stays ANY until
   * acceptOnlyClasses or buildSimpleCompletionFilter replaces it.
   */
  @NotNull private JSCompletionPlaceFilter myPlaceFilter = JSCompletionPlaceFilter.Holder.ANY;

  /**
   * Result index where the first class scope's variants begin. It stays -1 until startingParent
   * first meets a class.
   */
  private int myThisClassVariantsStart = -1;
  /**
   * Set once by flushMyThisClassVariantsEnd; -1 means not yet computed.
   */
  private int myThisClassVariantsEnd = -1;
  protected ProcessingContext mySmartCompletionInheritanceProcessingContext;
  /**
   * A candidate whose name equals this parameter name gets the matched-through-expected-type flag
   * when its same-file priority is computed.
   */
  private String myReferencedParameterName;
  /**
   * accepts rejects any candidate with this qualified name, so a declaration being named at the
   * place is not offered to itself.
   */
  private String myQualifiedNameToSkip;
  private final PrefixMatcher myPrefixMatcher;
  private final boolean myGlobalDeclarations;
  /**
   * Upper bound on distinct visited names plus ignored names; Integer.MAX_VALUE when there is no
   * prefix matcher.
   */
  private final int myLimit;
  private final boolean myFirstOverloadOnly;
  /**
   * Only filtered out when a matcher is present, but its size always counts toward the limit in
   * checkOverflowLimit.
   */
  @NotNull private final Set<String> myIgnoredNames;
  /**
   * Distinct names of named elements passed to addResult. Overloads sharing a name count once
   * because this is a set.
   */
  private final Set<String> myVisitedNames = new HashSet<>();

  /**
   * Defaults: no ignored names, only the first overload kept, and non-global declarations.
   */
  public CompletionResultSink(@Nullable PsiElement place, @Nullable PrefixMatcher matcher) {
    this(place, matcher, Collections.emptySet(), true, false);
  }

  public CompletionResultSink(@Nullable PsiElement place,
                              @Nullable PrefixMatcher matcher,
                              @NotNull Set<String> ignoredNames,
                              boolean firstOverloadOnly,
                              boolean global) {
    super(place);
    myIgnoredNames = ignoredNames;
    myGlobalDeclarations = global;
    // No matcher means no completion limit at all.
    myLimit = matcher == null ? Integer.MAX_VALUE : JSCompletionUtil.getCompletionLimit();
    myFirstOverloadOnly = firstOverloadOnly;
    if (place != null) {
      // Processing options stored on the original file can carry a class filter. That filter
      // restricts candidates to classes through acceptOnlyClasses, before the place filter below
      // is considered.
      final ResolveProcessor.ProcessingOptions processingOptions = place.getContainingFile().getOriginalFile().getUserData(ResolveProcessor.PROCESSING_OPTIONS);
      if (processingOptions != null) {
        final Condition<JSClass> filter = processingOptions.getFilter();
        if (filter != null) acceptOnlyClasses(filter);
      }
    }
    myIsAfterNew = place instanceof JSReferenceExpression && place.getParent() instanceof JSNewExpression;
    if (place instanceof JSReferenceExpression) {
      // The place-derived filter is used only if acceptOnlyClasses did not already narrow the
      // filter.
      if (myPlaceFilter == JSCompletionPlaceFilter.Holder.ANY) {
        myPlaceFilter = buildSimpleCompletionFilter(place);
      }
      if (computeExpectedType()) {
        // In TypeScript after `new`, the expected type is looked up for the whole new expression
        // rather than for the bare class reference.
        JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(isTypeScript() && myIsAfterNew ?
                                                                                (JSExpression)place.getParent(): (JSExpression)place);
        if (expectedType != null) {
          mySmartCompletionExpectedType = expectedType;
          mySmartCompletionInheritanceProcessingContext = JSSmartCompletionVariantsHandler.initProcessingContext(place);
        }
      }

      PsiElement parent = place.getParent();
      if (parent instanceof JSArgumentList) {
        // When the place is a call argument, the parameter it maps to is found so a same-named
        // candidate can be ranked higher.
        final JSParameterItem param = JSResolveUtil.findParameterForUsedArgument((JSReferenceExpression)place, (JSArgumentList)parent);

        if (param != null) {
          myReferencedParameterName = param.getName();
        }
      }
      // When the place refers to the declaration that contains it, the qualified name is taken
      // from the original element of the parent.
      if (JSResolveUtil.isSelfReference(parent, place)) {
        final PsiElement originalParent = PsiUtilCore.getOriginalElement(parent, JSQualifiedNamedElement.class);
        if (originalParent instanceof JSQualifiedNamedElement) {
          myQualifiedNameToSkip = ((JSQualifiedNamedElement)originalParent).getQualifiedName();
        }
      }
    }
    myPrefixMatcher = matcher;
  }


  /**
   * ActionScript computes an expected type only during a smart completion action, and TypeScript
   * also does so after `new`. Every other dialect never computes one.
   */
  private boolean computeExpectedType() {
    if (isActionScript()) {
      return JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction();
    }
    if (isTypeScript()) {
      return JSCompletionContributor.getInstance().isDoingSmartCodeCompleteAction() || myIsAfterNew;
    }
    return false;
  }

  public String getName() {
    return null;
  }

  public void setSmartCompletionInheritanceProcessingContext(ProcessingContext smartCompletionInheritanceProcessingContext) {
    this.mySmartCompletionInheritanceProcessingContext = smartCompletionInheritanceProcessingContext;
  }

  public ProcessingContext getSmartCompletionInheritanceProcessingContext() {
    return mySmartCompletionInheritanceProcessingContext;
  }

  /**
   * Checks run in order: the prefix and ignored names (only when both matcher and name are
   * non-null), then the place filter for JS elements, then the self-reference qualified name, and
   * finally the base class. For example, with prefix "fo" a candidate named "bar" is rejected at
   * the first step.
   */
  public boolean accepts(final PsiElement element) {
    final String name = ResolveProcessor.getName(element);
    if (myPrefixMatcher != null && name != null && (!myPrefixMatcher.prefixMatches(name) || myIgnoredNames.contains(name))) {
      return false;
    }
    if (element instanceof JSPsiElementBase && !myPlaceFilter.isAcceptable((JSPsiElementBase)element)) {
      return false;
    }
    final String qName = getQualifiedNameForResultElement(element, name);
    if (myQualifiedNameToSkip != null && myQualifiedNameToSkip.equals(qName)) return false;
    return super.accepts(element);
  }

  @Override
  public boolean addResult(@Nullable PsiElement element, @Nullable final ResolveState state, @Nullable PsiElement placeTopParent) {
    // In ActionScript smart completion, a variant that does not fit the expected type is dropped,
    // but the limit state is still reported.
    if (isActionScript() &&
        mySmartCompletionExpectedType != null &&
        !JSSmartCompletionVariantsHandler.isAcceptableVariant(element, mySmartCompletionExpectedType, mySmartCompletionInheritanceProcessingContext)) {
      return checkOverflowLimit();
    }
    // A private member is allowed when the reference is qualified by `this`, when there is no
    // place, or when the place is legal for it. Any other case falls through without adding a
    // result.
    if ((place instanceof JSReferenceExpression && ((JSReferenceExpression)place).getQualifier() instanceof JSThisExpression) ||
        place == null ||
        !JSResolveUtil.isIllegalPlaceForPrivate(element, place)) {

      // The name is recorded before delegating, so a name is counted even if the base class adds
      // nothing for the element.
      if (element instanceof PsiNamedElement) {
        final String name = getElementName(element, null);
        if (name != null) {
          myVisitedNames.add(name);
        }
      }

      super.addResult(element, state, placeTopParent);
      return checkOverflowLimit();
    }
    else {
      // A rejected element adds nothing, but the caller still gets the current limit state.
      return checkOverflowLimit();
    }
  }

  /**
   * Returns false once visited names plus ignored names exceed the limit. For example, with a
   * limit of 500, 10 ignored names and 490 visited names it still returns true, and the 491st
   * distinct name makes it false.
   */
  private boolean checkOverflowLimit() {
    return myLimit >= myVisitedNames.size() + myIgnoredNames.size();
  }

  /**
   * Replaces the current place filter. Package wrappers always pass, and classes pass only if the
   * condition accepts them; every other element is rejected.
   */
  public void acceptOnlyClasses(@NotNull final Condition<? super JSClass> classFilter) {
    myPlaceFilter = new JSCompletionPlaceFilter() {
      public boolean isAcceptable(@NotNull JSPsiElementBase element) {
        return element instanceof JSPackageWrapper ||
               (element instanceof JSClass && classFilter.value((JSClass)element));
      }
    };
  }

  /**
   * Computed at most once. No result list gives 0; otherwise the end is the result count, minus
   * one when the last result is a class. For example, results [a, b, SomeClass] give 2.
   */
  private void flushMyThisClassVariantsEnd() {
    if (myThisClassVariantsEnd == -1) {
      final List<PsiElement> results = getResults();
      if (results == null) {
        myThisClassVariantsEnd = 0;
      }
      else {
        int classVariantsEnd = results.size();
        if (results.get(classVariantsEnd - 1) instanceof JSClass) {
          --classVariantsEnd;
        }
        myThisClassVariantsEnd = classVariantsEnd;
      }
    }
  }

  @NotNull
  private static JSCompletionPlaceFilter buildSimpleCompletionFilter(PsiElement place) {
    // ActionScript references that are neither constructor-name completions nor reference-list
    // members get no filtering. All other places get the filter derived from the place.
    if (DialectDetector.isActionScript(place) &&
        place instanceof JSReferenceExpression &&
        !ResolveProcessor.completeConstructorName(place) &&
        !(place.getParent() instanceof JSReferenceListMember)) {
      return JSCompletionPlaceFilter.Holder.ANY;
    }
    return JSCompletionPlaceFilter.forPlace(place);
  }

  @NotNull
  public List<LookupElement> getResultsAsObjects() {
    // Converts the collected results without overflow signalling or pushing; an absent result list
    // gives an empty list.
    List<PsiElement> processorResults = getResults();
    List<LookupElement> hierarchyResultVariantOrder = (processorResults == null) ? Collections.emptyList() : resultsToLookupElements(processorResults);
    return hierarchyResultVariantOrder;
  }

  @NotNull
  public Collection<LookupElement> pushVariantsWithOverflowHandling(@NotNull final CompletionResultSet resultSet,
                                                                    @NotNull final Set<String> pushedSmartVariants) {
    // Overflow is signalled when addResult already passed the limit, or when conversion produced
    // at least as many elements as the limit. The elements are then pushed together with the smart
    // variants set.
    final List<PsiElement> processorResults = getResults();
    if (processorResults == null) return Collections.emptyList();
    List<LookupElement> hierarchyResultVariantOrder = resultsToLookupElements(processorResults);

    if (!checkOverflowLimit() || hierarchyResultVariantOrder.size() >= myLimit) {
      JSCompletionUtil.handleOverflow(resultSet);
    }

    final Collection<LookupElement> pushedElements = JSCompletionUtil.pushVariants(hierarchyResultVariantOrder, pushedSmartVariants, resultSet);
    return pushedElements;
  }

  @Nullable
  private JSType getPlaceQualifierType() {
    // ActionScript never uses a qualifier type, so its substitutors ignore the qualifier.
    if (isActionScript()) {
      return null;
    }
    final JSExpression qualifier = getQualifierExpression();
    return qualifier != null ? JSResolveUtil.getExpressionJSType(qualifier) : null;
  }

  @Nullable
  private JSExpression getQualifierExpression() {
    return place instanceof JSReferenceExpression ? ((JSReferenceExpression)place).getQualifier() : null;
  }

  @NotNull
  private List<LookupElement> resultsToLookupElements(@NotNull List<? extends PsiElement> before) {
    // The copy lets conversion work on a snapshot of the results list.
    final List<? extends PsiElement> processorResults = new ArrayList<>(before);
    final int numberOfVariants = processorResults.size();
    // Names already offered by smart completion seed the skip set, so getLookupElements does not
    // offer them again.
    Set<String> variantsFromSmartCompletion = JSCompletionContributor.getInstance().getAlreadyUsedClassesSet();
    Set<String> processedCandidateNames = new THashSet<>(numberOfVariants);

    if (variantsFromSmartCompletion != null) {
      processedCandidateNames.addAll(variantsFromSmartCompletion);
    }
    List<LookupElement> lookupElements = getLookupElements(processorResults, processedCandidateNames);
    return lookupElements;
  }

  @Nullable
  public static JSClass getClassFromContextualType(@Nullable JSType contextualType) {
    if (contextualType instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)contextualType).resolveType();
      return info.getDeclarationOfType(JSClass.class);
    }
    else if (contextualType instanceof JSGenericTypeImpl) {
      return getClassFromContextualType(((JSGenericTypeImpl)contextualType).getType());
    }
    return null;
  }

  @NotNull
  private List<LookupElement> getLookupElements(@NotNull List<? extends PsiElement> processorResults,
                                                @NotNull Set<String> processedCandidateNames) {
    final SinkLookupElementMerger merger = createMerger();
    // The TypeScript priority rules apply only when the place is TypeScript.
    final boolean all = isTypeScript();
    final JSType qualifierType = getPlaceQualifierType();
    for (int i = 0; i < processorResults.size(); i++) {
      PsiElement namedElement = processorResults.get(i);
      String name = getElementName(namedElement, null);

      // Unnamed results are skipped, as are names offered by smart completion. The set is not
      // updated here, so duplicate names are left for the merger to combine.
      if (name == null || processedCandidateNames.contains(name)) continue;

      // The result's index is passed so the nesting level recorded for that position can be looked
      // up.
      int nestingLevel = getNestingLevelForResultElement(namedElement, i);

      JSLookupPriority lookupPriority = getPriorityForResultElement(namedElement, name, nestingLevel, all);
      // Conversion stops at the first element the merger refuses, which happens once it is full.
      if (!merger.expandAndAddResult(name, namedElement, lookupPriority, qualifierType)) break;
    }
    final List<LookupElement> elements = merger.values();
    return elements;
  }

  @NotNull
  private SinkLookupElementMerger createMerger() {
    // The merge filter reapplies the place filter to JS elements and lets every other element
    // through.
    final JSLookupElementMerger.MergeFilter filter = new JSLookupElementMerger.MergeFilter() {
      public boolean accept(@Nullable PsiElement element, @NotNull JSLookupPriority priority) {
        return !(element instanceof JSPsiElementBase) || myPlaceFilter.isAcceptable(((JSPsiElementBase)element));
      }
    };
    final SinkLookupElementMerger elementMerger = new SinkLookupElementMerger(filter, myLimit);
    return elementMerger;
  }

  /**
   * A default export is always named "default". A name that is not a valid property name (or, in
   * ActionScript, not an unqualified type name) is rewritten with the place's quote char and
   * recorded in exoticNames. Implicit variables and TypeScript modules with such names are dropped
   * instead.
   */
  @Nullable
  private String getElementName(@NotNull PsiElement namedElement, @Nullable Set<String> exoticNames) {
    String name = ResolveProcessor.getName(namedElement);
    if (namedElement instanceof ES6ExportDefaultAssignment) {
      name = "default";
    }
    if (name == null) return null;
    boolean actionScript = DialectDetector.isActionScript(namedElement);
    if ((actionScript && !JSNamesValidation.isUnqualifiedType(name)) || (!actionScript && !JSSymbolUtil.isValidPropertyName(name))) {
      if (namedElement instanceof ImplicitJSVariableImpl) return null; // do not show this pseudo-implicit things
      if (namedElement instanceof TypeScriptModule) return null;

      name = JSSymbolUtil.handleSpecialPropertyNames(name, getPlaceQuoteChar(namedElement));
      if (exoticNames != null) {
        exoticNames.add(name);
      }
    }
    return name;
  }

  /**
   * The quote style comes from the place if there is one, otherwise from the element's file.
   * Double quote is the fallback when neither exists.
   */
  private char getPlaceQuoteChar(@NotNull final PsiElement namedElement) {
    if (place != null) return JSCodeStyleSettings.getQuoteChar(place);
    PsiFile file = namedElement.getContainingFile();
    if (file == null) return '"';
    return JSCodeStyleSettings.getQuoteChar(file);
  }

  /**
   * A dialect-specific priority wins when present. Otherwise TypeScript uses three cases:
   * unqualified top-level global results get TOP_LEVEL_SYMBOLS_FROM_OTHER_FILES, non-global
   * results get the same-file value, and remaining global ones get the same-type COMPLETE value.
   * Other dialects always use the same-file value.
   */
  private JSLookupPriority getPriorityForResultElement(PsiElement namedElement,
                                                       String name,
                                                       int nestingLevel,
                                                       boolean typeScript) {
    boolean matchThroughExpectedType = myReferencedParameterName != null && myReferencedParameterName.equals(name);
    JSLookupPriority priority = null;
    if (place != null) {
      priority = JSDialectSpecificHandlersFactory.forElement(place).getSpecificCompletionVariantPriority(namedElement);
    }
    if (priority == null) {
      if (typeScript) {
        // Same file here just means the sink is not collecting global declarations.
        boolean fromTheSameFile = !myGlobalDeclarations;

        if (place instanceof JSReferenceExpression && ((JSReferenceExpression)place).getQualifier() == null && !fromTheSameFile &&
            nestingLevel == 0) {
          priority = JSLookupPriority.TOP_LEVEL_SYMBOLS_FROM_OTHER_FILES;
        }
        else if (fromTheSameFile) {
          priority = JSLookupPriority.getSameFileValue(matchThroughExpectedType, nestingLevel);
        }
        else {
          priority = JSLookupPriority
            .getSameTypeValue(false, BaseJSSymbolProcessor.MatchType.COMPLETE, nestingLevel);
        }
      }
      else {
        priority = JSLookupPriority.getSameFileValue(matchThroughExpectedType, nestingLevel);
      }

      // Top-level TypeScript implicit elements of minor importance are demoted to a PARTIAL
      // priority. This only happens when no dialect-specific priority was found.
      if (typeScript &&
          namedElement instanceof JSImplicitElement &&
          nestingLevel == 0 &&
          ((JSImplicitElement)namedElement).hasMinorImportance()) {
          priority = JSLookupPriority.getLookupPriority(BaseJSSymbolProcessor.MatchType.PARTIAL, false, false);
        }
    }
    return priority;
  }

  @Nullable
  private String getQualifiedNameForResultElement(PsiElement namedElement, String name) {
    if (place != null && place.getParent() instanceof JSNewExpression && namedElement instanceof JSFunction &&
        ((JSFunction)namedElement).isConstructor()) {
      JSClass jsClass = JSUtils.getMemberContainingClass(namedElement);
      if (jsClass != null) {
        return jsClass.getQualifiedName() + "." + ((JSFunction)namedElement).getName();
      }
    }

    return namedElement instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)namedElement).getQualifiedName() : name;
  }

  @Nullable
  protected LookupElement createLookupItem(@Nullable PsiElement namedElement,
                                           @NotNull String name,
                                           @NotNull JSLookupPriority priority,
                                           @NotNull JSTypeSubstitutor typeSubstitutor,
                                           boolean hasExoticName) {
    // For ordinary names, the first extension helper that returns a non-null element wins. Without
    // one, elements that do not match the place context are dropped. Exotic names bypass both
    // steps.
    if (!hasExoticName) {
      for (JSCompletionHelper helper : JSCompletionHelper.EP_NAME.getExtensionList()) {
        LookupElement result = helper.createLookupElement(namedElement, name, true, priority);
        if (result != null) {
          return result;
        }
      }

      if (!JSLookupUtilImpl.matchElementWithContext(namedElement, place)) {
        return null;
      }
    }

    boolean isIndexAccess = place instanceof JSIndexedPropertyAccessExpression;

    // In index access, an exotic name must be a quoted string and is unquoted, so 'my-key' becomes
    // my-key. The exotic flag passed on is false for index access.
    if (hasExoticName && isIndexAccess) {
      if (!StringUtil.isQuotedString(name)) return null;
      name = JSStringUtil.unquoteAndUnescapeString(name);
    }

    LookupElement lookupItem = JSLookupUtilImpl.createPrioritizedLookupItem(namedElement, name, priority, false,
                                                                           typeSubstitutor, hasExoticName && !isIndexAccess);
    return lookupItem;
  }

  /**
   * For a class, scopeBound counts the results before it, ignoring a trailing entry that is the
   * class itself. Non-TypeScript classes with earlier results raise the nesting level. The first
   * class records the variants start and flushes the end at once if members are not processed, and
   * later classes flush the end. Functions always raise the nesting level.
   */
  public void startingParent(PsiElement parent, ResolveProcessor resolveProcessor) {
    if (parent instanceof JSClass) {
      List<PsiElement> results = super.getResults();
      int scopeBound = ((results == null) ? 0 : ((!results.isEmpty() && (results.get(results.size() - 1) == parent)) ? (results.size() - 1) : results.size()));

      if (scopeBound > 0 && !DialectDetector.isTypeScript(parent)) {
        ++myCurrentNestingLevel;
      }

      if (myThisClassVariantsStart == -1) {
        myThisClassVariantsStart = results != null? results.size():0;
        if (!resolveProcessor.isToProcessMembers()) {
          flushMyThisClassVariantsEnd();
        }
      } else {
        flushMyThisClassVariantsEnd();
      }
    } else if (parent instanceof JSFunction) {
      ++myCurrentNestingLevel;
    }
  }

  @Override
  public boolean skipTopLevelItems() {
    return place instanceof JSReferenceExpression &&
           !JSResolveUtil.isExprInTypeContext((JSReferenceExpression)place) &&
           myPrefixMatcher != null &&
           myPrefixMatcher.getPrefix().length() == 0 &&
           !(place.getContainingFile() instanceof PsiCodeFragment);
  }

  @Override
  public boolean needTopLevelClassName(String name) {
    return myPrefixMatcher == null || myPrefixMatcher.prefixMatches(name);
  }

  /**
   * A merger tied to this sink's place, limit and first-overload setting. Every added result
   * passes through expansion and overload splitting before reaching the base merger.
   */
  private final class SinkLookupElementMerger extends JSLookupElementMerger {
    private final JSExpression myQualifier;

    private SinkLookupElementMerger(@NotNull MergeFilter filter, int limit) {
      super(CompletionResultSink.this.place, filter, limit, CompletionResultSink.this.myFirstOverloadOnly);
      // Captured once at construction; compareTo checks it to decide whether ties stay equal.
      myQualifier = getQualifierExpression();
    }

    public boolean expandAndAddResult(@NotNull String name,
                                         @Nullable PsiElement element,
                                         @NotNull final JSLookupPriority priority,
                                         @Nullable final JSType qualifier) {
      // With a place, the element is expanded by ES6PsiUtil. If expansion yields several elements,
      // or one element different from the original, each is added under the same name and
      // priority. Otherwise the original element is added. It returns false as soon as any add is
      // refused.
      Set<PsiElement> singleton = Collections.singleton(element);
      Collection<PsiElement> expandedElements = myPlace != null ? ES6PsiUtil.expandElements(myPlace, singleton) : singleton;
      PsiElement firstItem = ContainerUtil.getFirstItem(expandedElements);
      if (expandedElements.size() > 1 || expandedElements.size() == 1 && firstItem != null && element != firstItem) {
        for (PsiElement e : expandedElements) {
          boolean shouldContinue = addResult(e, name, priority, qualifier);
          if (!shouldContinue) return false;
        }

        return true;
      }
      else {
        return addResult(element, name, priority, qualifier);
      }
    }

    private boolean addResult(@Nullable PsiElement element,
                              @NotNull String name,
                              @NotNull JSLookupPriority priority,
                              @Nullable JSType qualifier) {
      // An overload implementation is replaced by its overload declarations, each with its own
      // substitutor. That way the entries shown carry the declared signatures.
      if (element instanceof TypeScriptFunction && ((TypeScriptFunction) element).isOverloadImplementation()) {
        List<TypeScriptFunction> declarations = ((TypeScriptFunction)element).getOverloadDeclarations();
        for (TypeScriptFunction declaration : declarations) {
          JSTypeSubstitutor typeSubstitutor = getSubstitutor(qualifier, declaration);
          boolean shouldContinue = super.addResult(declaration, name, priority, BaseJSSymbolProcessor.MatchType.COMPLETE, typeSubstitutor);
          if (!shouldContinue) return false;
        }

        return true;
      }
      else if (element instanceof JSVariable) {
        // When a variable's type has two or more function signatures, one entry is added per
        // distinct function item. getOriginalOrSelf plus the set merge duplicates coming from the
        // completion copy. With zero or one signature, the variable itself is added.
        Collection<JSFunctionWithSubstitutor> functions = TypeScriptSignatureChooser.getFunctionsExcludeNonFunctionsInType(element);

        if (functions.size() <= 1) {
          return super.addResult(element, name, priority, BaseJSSymbolProcessor.MatchType.COMPLETE, getSubstitutor(qualifier, element));
        }

        THashSet<JSFunctionItem> filteredFunctions = new THashSet<>();
        for (JSFunctionWithSubstitutor function : functions) {
          JSFunctionItem item = function.myFunctionItem;
          item = (JSFunctionItem)CompletionUtil.getOriginalOrSelf(item);
          filteredFunctions.add(item);
        }

        for (JSFunctionItem function : filteredFunctions) {
          JSTypeSubstitutor typeSubstitutor = getSubstitutor(qualifier, function);
          boolean shouldContinue = super.addResult(function, name, priority, BaseJSSymbolProcessor.MatchType.COMPLETE, typeSubstitutor);
          if (!shouldContinue) return false;
        }

        return true;
      }

      return super.addResult(element, name, priority, BaseJSSymbolProcessor.MatchType.COMPLETE, getSubstitutor(qualifier, element));
    }

    @NotNull
    private JSTypeSubstitutor getSubstitutor(@Nullable JSType qualifier, @Nullable PsiElement declaration) {
      // A substitutor is built only for a TypeScript place and a non-null declaration, using the
      // qualifier type. Every other case gets EMPTY.
      final JSTypeSubstitutor typeSubstitutor = declaration != null && myPlace != null && DialectDetector.isTypeScript(myPlace)
                                                ? TypeScriptGenericTypesEvaluator.getInstance().getQualifierTypeSubstitutor(qualifier,
                                                                                                                            myPlace,
                                                                                                                            declaration,
                                                                                                                            declaration)
                                                : JSTypeSubstitutor.EMPTY;
      return typeSubstitutor;
    }

    @Override
    @NotNull
    protected JSLookupElementInfoImpl createMergeInfo(@Nullable PsiElement element,
                                                      @NotNull String name,
                                                      @NotNull final JSLookupPriority originalPriority,
                                                      @NotNull BaseJSSymbolProcessor.MatchType matchType,
                                                      @Nullable JSTypeSubstitutor typeSubstitutor) {
      // Infos are created as sink-aware subclasses so tie-breaking and lookup element creation use
      // this sink's state.
      SinkLookupElementInfo info = new SinkLookupElementInfo(element, name, originalPriority, matchType, typeSubstitutor);
      return info;
    }

    @Override
    @NotNull
    protected Collection<LookupElement> mergeOverloads(@NotNull String name,
                                                       @NotNull Collection<JSLookupElementInfo> infos,
                                                       boolean firstOverloadOnly) {
      // In ActionScript, the first info per qualified name is kept and infos whose lookup element
      // is null are skipped. Other dialects use the base merge.
      if (isActionScript()) {
        final HashSet<String> qNames = new HashSet<>();
        final List<LookupElement> result = new ArrayList<>();
        for (JSLookupElementInfo info : infos) {
          final PsiElement element = info.getElement();
          final String qName = getQualifiedNameForResultElement(element, name);
          if (qNames.add(qName)) {
            ContainerUtil.addIfNotNull(result, info.toLookupElement());
          }
        }
        return result;
      }
      final Collection<LookupElement> collection = super.mergeOverloads(name, infos, firstOverloadOnly);
      return collection;
    }

    @Override
    protected boolean areOverloads(@NotNull Collection<JSLookupElementInfo> infos, @NotNull JSLookupElementInfo.FunctionType type) {
      // In ActionScript, any group of same-named infos counts as overloads.
      if (isActionScript()) return true;
      return super.areOverloads(infos, type);
    }

    private final class SinkLookupElementInfo extends JSLookupElementInfoImpl {
      private SinkLookupElementInfo(PsiElement element,
                                    String name,
                                    JSLookupPriority originalPriority,
                                    BaseJSSymbolProcessor.MatchType matchType,
                                    JSTypeSubstitutor typeSubstitutor) {
        super(element, name, originalPriority, matchType, typeSubstitutor);
      }

      @Override
      public int compareTo(@Nullable PsiElement element,
                              @NotNull JSLookupPriority priority,
                              @Nullable BaseJSSymbolProcessor.MatchType matchType,
                              @Nullable PsiElement context) {
        // Only results the base comparison treats as ties are affected below.
        int i = super.compareTo(element, priority, matchType, context);
        if (i != 0) return i;
        if (myGlobalDeclarations || myQualifier != null || isActionScript()) {
          return i;
        }
        // equal priorities are not treated as equal for unqualified, non-global, non-ActionScript completion
        return 1;
      }

      @Override
      @Nullable
      public LookupElement toLookupElement() {
        // For a TypeScript class after `new` that passes the inheritance check against the
        // expected class, an abstract class or interface other than that class becomes an
        // implement item. The expected class itself, or one with no name, gives null. Other
        // matching classes get MATCHED_TYPE_PRIORITY. An abstract class or interface that does not
        // match gives null.
        JSLookupPriority priority = myPriority;
        boolean typeScript = myElement != null && DialectDetector.isTypeScript(myElement);
        if (typeScript &&
            myElement instanceof JSClass &&
            myIsAfterNew) {
          final JSClass jsClass = (JSClass)myElement;
          boolean isAbstractOrInterface = TypeScriptPsiUtil.isAbstractElement(jsClass) || jsClass.isInterface();

          final JSClass contextClass = getClassFromContextualType(mySmartCompletionExpectedType);
          if (contextClass != null && JSInheritanceUtil.isParentClass(jsClass, contextClass, true)) {
            if (isAbstractOrInterface) {
              String className = jsClass.getName();
              if (myElement != contextClass && className != null) {
                return JSLookupUtilImpl.createImplementAbstractOrInterfaceLookupItem(myElement, className);
              }
              else {
                return null;
              }
            }

            priority = JSLookupPriority.MATCHED_TYPE_PRIORITY;
          }
          if (isAbstractOrInterface) return null;
        }
        // Overload implementations yield no lookup element here, since their declarations are
        // added separately.
        if (myElement instanceof TypeScriptFunction && ((TypeScriptFunction)myElement).isOverloadImplementation()) return null;
        // Names starting with a quote or bracket are treated as exotic, which is the form that
        // getElementName's special-name rewriting is checked for.
        boolean exotic = myName.startsWith("'") || myName.startsWith("\"") || myName.startsWith("[");
        return createLookupItem(myElement, myName, priority, myTypeSubstitutor == null ? JSTypeSubstitutor.EMPTY : myTypeSubstitutor, exotic);
      }
    }
  }
}

/*
 * Collects and ranks JavaScript and TypeScript code-completion variants for one context element.
 * The constructor looks at what the context is (a qualified or unqualified reference, an
 * object-literal property, a doc tag value or a destructuring property). From that it seeds the
 * type info with namespaces and record types and decides whether only complete matches, only types
 * or only properties are wanted. Each candidate symbol then passes through doAdd, which filters
 * it, classifies it with calcMatchType and hands it with a priority to the shared
 * JSVariantsProcessorMerger. Callers read getCurrentResults or getFinalResults, and
 * populateCompletionList and addPushedVariants share one set of names so a lookup string is not
 * added twice.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSVariantsProcessorMerger;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.resolve.accessibility.JSPropertyAccessorChecker;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeWithOuterGenerics;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSNamesValidation;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMemberUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Candidate symbols arrive through doAdd; everything decided in the constructor only shapes how
 * those candidates are filtered and prioritised.
 */
@SuppressWarnings({"RedundantCast"})
public class VariantsProcessor extends BaseJSSymbolProcessor implements JSCompletionProcessor {

  // Filled by collectReferencesUsedInCurrentScope; addNeighbourReferences later passes each name
  // to the merger, but only if its parent namespace matches the type info.
  private final Set<JSQualifiedName> myNeighbourReferences = new THashSet<>();
  // Lookup strings already put in the result set, or pushed by addPushedVariants; doAdd drops any
  // candidate whose name is already here.
  private final Set<String> myPopulatedResultsNames = new THashSet<>();
  // True when the type info has an explicit namespace; it is passed into the priority of partial
  // matches in addPartialMatch.
  private final boolean hasSomeSmartnessAvailable;
  // Set for object-literal properties (unless they are constructor-parameter options) and for
  // destructuring properties; doAdd then keeps only isPropertyCandidate elements.
  private final boolean myProcessOnlyProperties;
  // Set in type positions and JSDoc tag values; it turns private members into partial matches and
  // changes how getPriority treats the global context.
  private final boolean myProcessOnlyTypes;
  private final JSCompletionPlaceFilter myPlaceFilter;
  // Name of the parameter that the completed argument is bound to; getPriority compares candidate
  // names against it.
  @Nullable private final String myReferencedParameterName;
  // Counterpart of the context in the original file; used to keep the symbol being typed out of
  // the list and as the access site for accessor checks.
  @Nullable private final PsiElement myOriginalElement;
  // True for a property of an object literal that is passed as an argument to a call whose callee
  // is a reference expression.
  private final boolean myContextIsPropertyOfConstructorParameter;
  private final PrefixMatcher myPrefixMatcher;
  // Single sink for every accepted candidate; both result getters read their values from it.
  @NotNull private final JSVariantsProcessorMerger myVariantsProcessorMerger;

  public VariantsProcessor(@NotNull PsiFile targetFile,
                           @NotNull PsiElement context,
                           boolean forcedOnlyTypeBased,
                           @NotNull final CompletionParameters parameters,
                           @NotNull CompletionResultSet resultSet) {
    // Resolution runs against the original file, not the completion copy that targetFile may be.
    super(targetFile.getOriginalFile(), context);
    // Computed first because the namespace override in createTypeInfo and the property-only flag
    // below both read it.
    myContextIsPropertyOfConstructorParameter = initContextIsPropertyOfConstructorParameter(context);
    myPrefixMatcher = resultSet.getPrefixMatcher();
    int limit = JSCompletionUtil.getCompletionLimit();
    final boolean isExtendedCompletion = parameters.isExtendedCompletion();
    // The merger filter accepts an element only if its priority would produce a lookup element and
    // it matches the context. Results are capped at the completion limit, and the last flag is
    // false during extended completion.
    myVariantsProcessorMerger = new JSVariantsProcessorMerger(context,
                                                              (element, priority) -> {
                                                            if (!JSLookupUtilImpl.willCreateLookupElement(priority)) return false;
                                                            return JSLookupUtilImpl.matchElementWithContext(element, myContext);

                                                              }, limit, !isExtendedCompletion);

    boolean processOnlyTypes = false;

    // Stays null when targetFile is already the original file; otherwise it holds the virtual file
    // of the original.
    myCurrentFile = (targetFile.getOriginalFile() == targetFile ? null : targetFile.getOriginalFile().getVirtualFile());
    final JSClass jsClass = (JSClass)PsiTreeUtil.getParentOfType(context, JSClass.class);

    // The only-type-based setting restricts results to complete matches, except during extended
    // completion, where it is ignored.
    if (forcedOnlyTypeBased || (JSApplicationSettings.getInstance().isOnlyTypeBasedCompletion() && !isExtendedCompletion)) {
      forceSetAddOnlyCompleteMatches();
    }

    String referencedParameterName = null;
    // For an argument such as f(x|), the parameter that x maps to is remembered so that candidates
    // with the same name can get a different priority.
    if (context instanceof JSReferenceExpression) {
      final JSReferenceExpression refExpr = (JSReferenceExpression)context;

      final PsiElement parent = refExpr.getParent();
      if (parent instanceof JSArgumentList) {
        final JSParameterItem parameter = JSResolveUtil.findParameterForUsedArgument(refExpr, (JSArgumentList)parent);
        if (parameter != null) {
          referencedParameterName = parameter.getName();
        }
      }

      final JSExpression qualifier = refExpr.getQualifier();
      if (qualifier != null) {
        // A this or super qualifier inside a class means member completion, so only complete
        // matches are kept unless the class is dynamic.
        if (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) {
          if (qualifier instanceof JSThisExpression) {
            JSNamespace ns = JSContextResolver.resolveContext(qualifier);
            updateTypeInfoFromThis(ns);
          }
          if (jsClass != null) {
            forceSetAddOnlyCompleteMatches();
            updateCanUseOnlyCompleteMatches(jsClass);
          }
          else if (JSResolveUtil.getTypeFromTagNameInMxml(myTargetFile.getContext()) != null) {
            forceSetAddOnlyCompleteMatches();
          }
        }

        // perform evaluation based on qualifier expression
        final JSExpression originalQualifier = getOriginalQualifier(qualifier);
        final CompletionTypeProcessor processor = new CompletionTypeProcessor(originalQualifier);
        processor.evaluateQualifier(qualifier, originalQualifier);
      }
      else if (JSResolveUtil.isExprInTypeContext(refExpr) || ( ecmal4 && JSResolveUtil.isInPlaceWhereTypeCanBeDuringCompletion(refExpr))) {
        forceSetAddOnlyCompleteMatches();
        processOnlyTypes = true;
        addPackageScope(jsClass, refExpr);
      }
      else {
        // may be withBlock completion
        if ( PsiTreeUtil.getParentOfType(context, JSWithStatement.class) == null ) {
          forceSetAddOnlyCompleteMatches();
        }
      }
    }
    else if (context instanceof JSProperty) {
      // The parent of a JSProperty context is taken to be an object literal. Its expected type
      // drives what is offered.
      JSObjectLiteralExpression objLiteral = (JSObjectLiteralExpression)context.getParent();
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(objLiteral);
      expectedType = TypeScriptImplementMemberUtil.filterExpectedTypeForImplement(expectedType);

      // An expected type that converts to a record type supplies the exact member set, so only
      // complete matches are kept; a plain named type with a qualified name is added instead, and
      // partial matches stay allowed.
      JSRecordType recordType = JSVariantRecordTypeConverter.getTypeAsRecord(expectedType, context);
      if (recordType != null) {
        myTypeInfo.addRecordType(recordType);
        forceSetAddOnlyCompleteMatches();
      }
      else if (expectedType instanceof JSNamedType) {
        final String qName = JSTypeUtils.getQualifiedNameMatchingType(expectedType, true);
        if (qName != null) {
          myTypeInfo.addType((JSNamedType)expectedType, true);
        }
      }

      // The enclosing call may also name a namespace, as worked out by guessNamespaceFromProperty;
      // its type hierarchy is added on top.
      JSNamespace ns = guessNamespaceFromProperty((JSProperty)context);
      if (ns != null) addTypeHierarchy(ns);
    }
    else if (context instanceof JSDocTagValue) {
      processOnlyTypes  = true;
    } else if (context instanceof JSDestructuringProperty) {
      // The type of the enclosing destructuring pattern provides the members that can be offered.
      final PsiElement parent = context.getParent();

      JSTypeEvaluator.evaluateExpressionOrElementTypes(
        myTargetFile,
        new CompletionTypeProcessor(parent),
        parent);
    }

    myProcessOnlyTypes = processOnlyTypes;
    myPlaceFilter = JSCompletionPlaceFilter.forPlace(context);
    myProcessOnlyProperties = (context instanceof JSProperty && !myContextIsPropertyOfConstructorParameter) ||
                              context instanceof JSDestructuringProperty;

    // When a type was processed, the base object type's members are added too, except for
    // property-only contexts, constructor-parameter options and the global context.
    if (myTypeInfo.typeWasProcessed() && !myContextIsPropertyOfConstructorParameter && !myProcessOnlyProperties && !myTypeInfo.isGlobalContext()) {
      myTypeInfo.addBaseObjectType();
    }

    // The original element and parameter name are stored last; initCheckFileLevelAccess runs after
    // all type info is in place.
    hasSomeSmartnessAvailable = myTypeInfo.hasExplicitNamespace();
    myOriginalElement = CompletionUtil.getOriginalElement(context);
    myReferencedParameterName = referencedParameterName;

    initCheckFileLevelAccess();
  }

  // Walks from the property to the object literal, then to the argument list, then to the call.
  // For example, init({ a| }) gives true because the callee init is a reference expression; a
  // property not inside a call's arguments gives false.
  private static boolean initContextIsPropertyOfConstructorParameter(final PsiElement context) {
    if (!(context instanceof JSProperty)) {
      return false;
    }
    PsiElement argList = context.getParent().getParent();
    if (!(argList instanceof JSArgumentList)) {
      return false;
    }

    final PsiElement callExpr = argList.getParent();
    if (!(callExpr instanceof JSCallExpression)) {
      return false;
    }

    final JSExpression methodExpression = ((JSCallExpression)callExpr).getMethodExpression();
    return methodExpression instanceof JSReferenceExpression;
  }

  // The type info is overridden only to rename namespaces when the context is a property of a
  // constructor-parameter object.
  @NotNull
  @Override
  protected JSTypeInfo createTypeInfo(@NotNull JSTypeInfo.GlobalStatusHint globalStatusHint) {
    return new JSTypeInfo(globalStatusHint) {
      @Override
      public void addNamespace(@NotNull JSNamespace namespace, boolean isTopClassInHierarchy) {
        // For constructor-parameter options, each namespace's name is extended with an "options"
        // segment and rebuilt with the context as its element. When the object literal maps to a
        // named parameter, a second namespace that also carries that parameter name is added
        // before the options namespace.
        if (myContextIsPropertyOfConstructorParameter) {
          JSQualifiedName qualifiedName = namespace.getQualifiedName();
          qualifiedName = JSQualifiedNameImpl.create("options", qualifiedName);
          namespace = JSNamedTypeFactory.createNamespace(
            qualifiedName, namespace.getJSContext(), VariantsProcessor.this.myContext, namespace.isSourceStrict()
          );

          final PsiElement parent = VariantsProcessor.this.myContext.getParent();

          if (parent instanceof JSExpression) {
            final PsiElement grandParent = parent.getParent();

            if (grandParent instanceof JSArgumentList) {
              final JSParameterItem matchedParameter = JSResolveUtil
                .findParameterForUsedArgument((JSExpression)parent, (JSArgumentList)grandParent);

              if (matchedParameter != null && matchedParameter.getName() != null) {
                qualifiedName = JSQualifiedNameImpl.create(matchedParameter.getName(), qualifiedName);
                JSNamespace paramNs = JSNamedTypeFactory.createNamespace(
                  qualifiedName, namespace.getJSContext(), (matchedParameter instanceof PsiElement) ? (PsiElement) matchedParameter : null,
                  namespace.isSourceStrict()
                );
                super.addNamespace(paramNs, isTopClassInHierarchy);
              }
            }
          }
        }
        // Reached in every case: the namespace, renamed or not, is always registered.
        super.addNamespace(namespace, isTopClassInHierarchy);
      }
    };
  }

  // Members of a dynamic class may be added at run time, so partial results are allowed again.
  private void updateCanUseOnlyCompleteMatches(final JSClass jsClass) {
    final JSAttributeList attributeList = jsClass != null ? jsClass.getAttributeList() : null;
    if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.DYNAMIC)) {
      allowPartialResults();
    }
  }

  // Names pushed here make doAdd skip later candidates that have the same name.
  public void addPushedVariants(@NotNull final Set<String> pushedVariants) {
    myPopulatedResultsNames.addAll(pushedVariants);
  }

  // Adds each element whose lookup string is not yet in myPopulatedResultsNames. With
  // keepOverloads, the names are collected in a fresh set and merged only after the loop, so two
  // overloads named foo in one batch are both added. Without it, the names go straight into the
  // shared set, so the second foo is skipped.
  public void populateCompletionList(final Collection<? extends LookupElement> resultsAsObjects,
                                     final boolean keepOverloads,
                                     @NotNull final CompletionResultSet resultSet) {
    if (resultsAsObjects == null) return;

    Collection<String> visited = keepOverloads ? new HashSet<String>() : myPopulatedResultsNames;
    for(LookupElement o:resultsAsObjects) {
      final String text = o.getLookupString();
      if (!myPopulatedResultsNames.contains(text)) {
        visited.add(text);
        resultSet.addElement(o);
      }
    }

    if (keepOverloads) myPopulatedResultsNames.addAll(visited);
  }

  // Records the qualified names of other references in the enclosing execution scope that are
  // qualified exactly when qualified is true. The scope must exist, as the assertion requires.
  public void collectReferencesUsedInCurrentScope(final PsiElement reference, final boolean qualified) {
    final JSExecutionScope scope = (JSExecutionScope) PsiTreeUtil.getParentOfType(reference, JSExecutionScope.class);
    assert scope != null:reference.getContainingFile().getName();

    new JSRecursiveElementVisitor() {
      @Override public void visitJSReferenceExpression(JSReferenceExpression node) {
          // do not include base reference
        if (node != reference && (node.getQualifier() != null) == qualified) {
          final JSQualifiedName accurateReferenceName = JSSymbolUtil.getAccurateReferenceName(node);
          if (accurateReferenceName != null) {
            myNeighbourReferences.add(accurateReferenceName);
          }
        }
        super.visitJSReferenceExpression(node);
      }

      // The empty overrides stop the walk at nested functions, so references inside them are not
      // collected.
      @Override public void visitJSFunctionDeclaration(@NotNull JSFunction node) {

      }

      @Override public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {

      }
    }.visitElement(scope);
  }

  // A type with a strict source is treated as explicitly typed by passing the marker element to
  // the base check.
  @Override
  protected boolean isStrictTypingPossible(PsiElement source, @NotNull final JSType type) {
    if (type.getSource().isStrict()) {
      source = JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT;
    }
    return super.isStrictTypingPossible(source, type);
  }

  // Parent classes are rewrapped only when the namespace carries non-empty generic arguments;
  // otherwise the same list is returned unchanged.
  @NotNull
  @Override
  protected List<JSNamespace> addGenericArgumentsForParentClasses(@NotNull final JSNamespace namespace,
                                                                  @NotNull final List<JSNamespace> parentClasses) {
    final JSTypeSubstitutor typeSubstitutor = JSTypeWithOuterGenerics.getGenericArguments(namespace);
    if (typeSubstitutor == null || typeSubstitutor.isEmpty()) return parentClasses;

    return ContainerUtil.map(parentClasses, parentClass -> buildParentClassWithGenerics(namespace, typeSubstitutor, (JSNamespace)parentClass));
  }


  // A neighbour reference counts only when its parent name is a namespace that the type info
  // matches in static context; with onlyApplyPriority the merger is told to adjust priorities
  // only.
  public void addNeighbourReferences(boolean onlyApplyPriority) {
    for(JSQualifiedName ref:myNeighbourReferences) {
      if (!myTypeInfo.hasMatchedNamespace(ref.getParent(), JSContext.STATIC)) continue;

      myVariantsProcessorMerger.addNeighbourReference(ref, onlyApplyPriority);
    }
  }

  // Intermediate snapshot: neighbour references only adjust priority here, and record-type members
  // are not added yet.
  @NotNull
  public Collection<LookupElement> getCurrentResults() {
    postProcessElements(true);
    return myVariantsProcessorMerger.values();
  }

  public void postProcessElements(final boolean onlyApplyPriority) {
    addNeighbourReferences(onlyApplyPriority);
  }

  // Record-type members are added first, so the neighbour-reference pass that follows also sees
  // them.
  @NotNull
  public Collection<LookupElement> getFinalResults() {
    addElementsFromRecordTypes();
    postProcessElements(false);
    return myVariantsProcessorMerger.values();
  }

  private void addElementsFromRecordTypes() {
    if (myTypeInfo.getRecordTypes().isEmpty()) {
      return;
    }
    for (JSRecordType recordType : myTypeInfo.getRecordTypes()) {
      myVariantsProcessorMerger.addRecordTypeElements(recordType, myTargetFile, myContext);
    }
  }

  // Returns null, so no single name is required; name filtering happens in doAdd through the
  // prefix matcher.
  @Override
  public String getRequiredName() {
    return null;
  }

  @Override
  public boolean doAdd(@NotNull final JSPsiElementBase element) {
    return doAdd(element, null);
  }

  // Every rejected candidate returns true, so processing goes on; only the merger's addResult can
  // return anything else. The checks run from cheap to costly: the name, the prefix and place, the
  // element itself, names already pushed, acceptability, accessor access and then element kind.
  // Only after all of these is the match type computed.
  public boolean doAdd(@NotNull final JSPsiElementBase element, @Nullable final JSTypeSubstitutor typeSubstitutor) {
    ProgressManager.checkCanceled();
    String elementName = element.getName();
    // Names that are not valid unqualified identifiers cannot be inserted as written, so they are
    // skipped.
    if (elementName == null || !JSNamesValidation.isUnqualifiedType(elementName)) return true;
    if (!myPrefixMatcher.prefixMatches(elementName) || !myPlaceFilter.isAcceptable(element)) return true;
    final JSAttributeList.AccessType accessType = element.getAccessType();

    if (isOriginalElement(element)) {
      return true;
    }
    if (myPopulatedResultsNames.contains(elementName)) {
      return true;
    }
    // A non-null result from isAcceptable rejects the element.
    if (isAcceptable(element) != null) {
      return true;
    }

    if (JSPropertyAccessorChecker.getPropertyAccessError(myOriginalElement, element, true) != null) {
      return true;
    }

    final boolean isClassMember = element.getContext() instanceof JSClass;
    if (isClassMember && JSResolveUtil.isConstructorFunction(element)) {
      return true; // in code completion, the constructor function is unnecessary
    }

    // A property whose JSDoc has a constructs tag is treated like a constructor and left out.
    if (element instanceof JSProperty) {
      final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(element);
      if (comment != null && comment.hasConstructsTag()) return true;
    }

    if (myProcessOnlyProperties && !isPropertyCandidate(element)) return true;

    // calcMatchType fills these: the hierarchy level starts at -1 and accessibility starts at
    // true.
    Ref<Integer> typeHierarchyLevel = new Ref<>(-1);
    Ref<Boolean> isAccessible = Ref.create(true);
    final MatchType matchType = calcMatchType(element, accessType, typeHierarchyLevel, isAccessible);

    // Inaccessible classes are dropped entirely, unlike other members, which are demoted.
    if (element instanceof JSClass && !isAccessible.get()) return true;

    // Partial matches, and complete matches that are not accessible, go the partial route. Private
    // # members are dropped there unless private sharp access is allowed.
    if (matchType == MatchType.PARTIAL || (!isAccessible.get() && isCompleteOrWithContextMatchType(matchType))) {
      if (!myPrivateSharpFieldAccess && JSUtils.isPrivateSharpItem(element)) {
        return true;
      }
      return addPartialMatch(element, elementName);
    }

    if (isCompleteOrWithContextMatchType(matchType)) {
      return addCompleteMatch(
        element, elementName, matchType, typeHierarchyLevel.get(), typeSubstitutor
      );
    }
    // Any other match type is ignored.
    return true;
  }

  // Also excludes the definition expression that wraps the reference being typed, so x in x = …
  // does not suggest itself.
  protected boolean isOriginalElement(@NotNull JSPsiElementBase element) {
    if (element.isEquivalentTo(myOriginalElement)) return true;
    if (myOriginalElement instanceof JSReferenceExpression) {
      final PsiElement parent = myOriginalElement.getParent();
      if (parent instanceof JSDefinitionExpression && element.isEquivalentTo(parent)) return true;
    }
    return false;
  }

  // Because && binds before ||, a TypeScript type member counts only if its containing class is an
  // interface; implicit Property elements, definition expressions and JSProperty always count.
  public boolean isPropertyCandidate(@NotNull JSPsiElementBase element) {
    if ( element instanceof JSImplicitElement && ((JSImplicitElement)element).getType() == JSImplicitElement.Type.Property) {
      return true;
    }

    if (element instanceof JSDefinitionExpression) return true;
    return (element instanceof JSProperty || element instanceof TypeScriptTypeMember && JSUtils.getMemberContainingClass(element) instanceof TypeScriptInterface);
  }

  // Starts from the qualified-item match and only ever demotes it to PARTIAL. For example, a
  // COMPLETE member found one level up the hierarchy (level 1) that is not accessible becomes
  // PARTIAL, while the same member at level 0 stays COMPLETE.
  @NotNull
  private MatchType calcMatchType(@NotNull JSPsiElementBase element,
                                  @NotNull JSAttributeList.AccessType accessType,
                                  @NotNull Ref<Integer> typeHierarchyLevel,
                                  @NotNull Ref<Boolean> isAccessible) {
    MatchType matchType = isAcceptableQualifiedItem(element, typeHierarchyLevel, isAccessible);

    if (accessType == JSAttributeList.AccessType.PRIVATE && myProcessOnlyTypes) {
      matchType = MatchType.PARTIAL;
    }

    if (isCompleteOrWithContextMatchType(matchType) && myPlaceFilter.isPartialResult(element)) {
      matchType = MatchType.PARTIAL;
    }
    if (matchType == MatchType.COMPLETE && typeHierarchyLevel.get() > 0 && !isAccessible.get()) {
      matchType = MatchType.PARTIAL;
    }
    return matchType;
  }

  // A PACKAGE_LOCAL symbol whose name seemsToBePrivateSymbol accepts is treated as PRIVATE; all
  // other symbols keep the base rule.
  @Override
  @NotNull protected JSAttributeList.AccessType getElementAccessType(@NotNull final JSPsiElementBase element) {
    final boolean seemsToBePrivateSymbol = JSVisibilityUtil.seemsToBePrivateSymbol(element.getName());

    if (seemsToBePrivateSymbol && element.getAccessType() == JSAttributeList.AccessType.PACKAGE_LOCAL) {
      return JSAttributeList.AccessType.PRIVATE;
    }

    return super.getElementAccessType(element);
  }

  // Needs the chain property, object literal, argument list, call with a reference callee, and
  // gives null otherwise. The name comes from the unquoted text of the argument found by
  // getFirstLiteralOrExprArg or, failing that, from the callee text. For example, a callee a.b
  // with no such argument yields the components a and b.
  @Nullable private static JSNamespace guessNamespaceFromProperty(@NotNull JSProperty element) {
    final PsiElement propertyContainer = element.getParent();
    final PsiElement maybeCall = propertyContainer.getParent();

    if (maybeCall instanceof JSArgumentList) {
      final PsiElement maybeCallExpression = maybeCall.getParent();

      if (maybeCallExpression instanceof JSCallExpression) {
        final JSExpression methodExpression = ((JSCallExpression)maybeCallExpression).getMethodExpression();
        if (methodExpression instanceof JSReferenceExpression) {
          String qualifiedName;
          final List<String> qualifiedNames = new ArrayList<>(3);
          final JSElement qualifyingExpression = JSSymbolUtil.getFirstLiteralOrExprArg((JSArgumentList)maybeCall);
          if (qualifyingExpression != null) {
            qualifiedName = StringUtil.unquoteString(qualifyingExpression.getText());
          }
          else {
            qualifiedName = methodExpression.getText();
          }
          // Text that is still quoted is kept as one component instead of being split at dots.
          QualifiedName name = StringUtil.isQuotedString(qualifiedName) ?
            QualifiedName.fromComponents(qualifiedName) : QualifiedName.fromDottedString(qualifiedName);
          qualifiedNames.addAll(name.getComponents());

          return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents(qualifiedNames), JSContext.UNKNOWN, element,false);
        }
      }
    }
    return null;
  }

  // A place-filter lowered priority is expressed as one extra hierarchy level; a null name adds
  // nothing.
  private boolean addCompleteMatch(@NotNull PsiElement element,
                                   @Nullable final String elementName,
                                   @NotNull final MatchType matchType,
                                   int typeHierarchyLevel, @Nullable final JSTypeSubstitutor typeSubstitutor) {
    final String name = elementName;
    if (name == null) return true;
    if (element instanceof JSPsiElementBase && myPlaceFilter.isLoweredPriority((JSPsiElementBase)element)) {
      ++typeHierarchyLevel;
    }
    final JSLookupPriority priority = getPriority(name, matchType, typeHierarchyLevel);
    return myVariantsProcessorMerger
      .addResult(element, name, priority, matchType, typeSubstitutor);
  }

  // In the global context the level grows by 5, but this only counts in type-only positions:
  // otherwise the global context always gets the fixed partial priority. For example, level 0 in a
  // global type position is ranked as level 5.
  private JSLookupPriority getPriority(@NotNull final String name, @NotNull final MatchType matchType, int typeHierarchyLevel) {
    if (myTypeInfo.isGlobalContext()) typeHierarchyLevel += 5;

    return myTypeInfo.isGlobalContext() && !myProcessOnlyTypes ?
           JSLookupPriority.getLookupPriority(MatchType.PARTIAL, false, false) :
           JSLookupPriority.getSameTypeValue(name.equals(myReferencedParameterName), matchType, typeHierarchyLevel);
  }

  // Partial matches are dropped when only complete matches are allowed. Their priority depends
  // only on whether the element comes from a relevant file or directory and whether an explicit
  // namespace is known.
  private boolean addPartialMatch(@NotNull PsiElement element, @Nullable final String name) {
    final String elementName = name;

    if (elementName == null) return true;

    if (addOnlyCompleteMatches()) return true;

    boolean isOrderNotUnimportant = isFromRelevantFileOrDirectory();

    final JSLookupPriority priority =
      JSLookupPriority.getLookupPriority(null, isOrderNotUnimportant, hasSomeSmartnessAvailable);
    return myVariantsProcessorMerger
      .addResult(element, elementName, priority, MatchType.PARTIAL, null);
  }

  @NotNull
  @Override
  public PsiFile getTargetFile() {
    return myTargetFile;
  }

  @NotNull
  @Override
  public PrefixMatcher getPrefixMatcher() {
    return myPrefixMatcher;
  }

  // Both namespaces must have qualified names, as the assertions require. The substitutor is
  // carried from the namespace's class up to the parent class, and the parent is wrapped with the
  // result.
  private JSNamespace buildParentClassWithGenerics(final JSNamespace namespace,
                                                   final JSTypeSubstitutor typeSubstitutor,
                                                   final JSNamespace parentClass) {
    final JSQualifiedName parentClassQName = parentClass.getQualifiedName();
    assert parentClassQName != null;

    final JSQualifiedName namespaceQName = namespace.getQualifiedName();
    assert namespaceQName != null;

    final JSTypeSubstitutor parentClassTypeSubstitutor =
      JSGenericTypesEvaluatorBase.applyTypeSubstitutorUpToParentClass(
        namespaceQName.getQualifiedName(),
        parentClassQName.getQualifiedName(),
        this.myContext,
        typeSubstitutor);
    return new JSTypeWithOuterGenerics(parentClass, parentClassTypeSubstitutor);
  }

  // Receives the evaluated types of a qualifier or destructuring parent and turns them into
  // namespaces and record types on the enclosing processor. It may also restrict the processor to
  // complete matches.
  private class CompletionTypeProcessor extends JSTypeProcessorBase {
    @Nullable private final PsiElement myOriginalQualifier;

    CompletionTypeProcessor(@Nullable final PsiElement qualifier) {
      this.myOriginalQualifier = qualifier;
    }

    @Override
    public void process(@NotNull final JSType type, @NotNull final JSEvaluateContext evaluateContext, PsiElement source) {
      JSTypeUtils.processExpandedType(
        candidate -> processExpandedCandidate(evaluateContext, source, candidate),
        type,
        false,
        true,
        false);

      processCandidate(type, evaluateContext, source);
      addFullQualifierAsNamespace(myOriginalQualifier, type);
    }

    @Override
    public void processResolvedElement(@NotNull final PsiElement element, @NotNull final JSEvaluationResultContext evaluateContext) {
      // A qualifier that resolves to a class gives a known member set, so only complete matches
      // are kept.
      if (element instanceof JSClass) {
        VariantsProcessor.this.setAddOnlyCompleteMatches();
      }
      super.processResolvedElement(element, evaluateContext);
    }

    /**
     * A strict record type, or a named namespace for which strict typing is possible, restricts
     * the results to complete matches; other record types return early without this check.
     */
    @Override
    protected void applyTypeToState(final JSType type, PsiElement source) {
      super.applyTypeToState(type, source);
      if (type instanceof JSRecordType) {
        if (type.getSource().isStrict()) {
          VariantsProcessor.this.setAddOnlyCompleteMatches();
        }
        return;
      }

      JSNamespace namespace = JSTypeUtils.getNamespaceMatchingType(type, true);

      if (namespace != null && namespace.getQualifiedName() != null) {
        if (VariantsProcessor.this.isStrictTypingPossible(source, type)) {
          VariantsProcessor.this.setAddOnlyCompleteMatches();
        }
      }
    }

    @Override
    protected boolean isMakeAddedNamespaceStrict() {
      return true;
    }

    /**
     * Always returns true, so the expansion visits every candidate.
     */
    private boolean processExpandedCandidate(final JSEvaluateContext evaluateContext,
                                             final PsiElement source,
                                             final JSType candidate) {
      processCandidate(candidate, evaluateContext, source);
      return true;
    }
  }
}

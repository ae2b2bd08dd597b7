/*
 * Collects JavaScript and TypeScript completion variants for one completion context and keeps at
 * most one ranked lookup item per name, or a merged "several definitions" item. The constructor
 * inspects the context to decide three restrictions: types only, properties only, and complete
 * matches only. It also seeds the inherited type info, either from the evaluated types of a
 * qualifier or from the expected type of an enclosing object literal. Each candidate symbol then
 * arrives through doAdd, which filters it, assigns a match type and passes a prioritized lookup
 * item to addResult, which settles ties between items with the same name. getCurrentResults and
 * getFinalResults then run postProcessElements, which boosts names seen in neighbour references
 * (gathered earlier by collectReferencesUsedInCurrentScope) and turns merged items into
 * prioritized ones. populateCompletionList records which names were already pushed so that later
 * doAdd calls skip them.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.completion.JSInsertHandler;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSymbolNamespace;
import com.intellij.lang.javascript.psi.JSSymbolNamespaceImpl;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSMixinTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.BasicJavascriptNamesValidator;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.ui.EmptyIcon;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantsProcessor extends BaseJSSymbolProcessor implements JSCompletionProcessor {
  /**
   * Set on merged items by addResult when both merged definitions resolve to functions;
   * buildSeveralDefinitionsElements then adds a "()" tail text and the default JS insert handler.
   */
  private static final Key<Boolean> ALL_ELEMENTS_ARE_FUNCTIONS = Key.create("js.all.elements.are.functions");
  /**
   * Set on merged items only when every merged function has zero parameters; it selects
   * EMPTY_PARAMETERS rather than WITH_PARAMETERS for the forced function completion.
   */
  private static final Key<Boolean> ALL_FUNCTIONS_HAS_NO_PARAMETERS = Key.create("js.all.functions.has.no.parameters");
  /**
   * True on a merged item when any of the definitions merged into it was bold;
   * buildSeveralDefinitionsElements reads it to make the merged item bold.
   */
  private static final Key<Boolean> HAS_BOLD_ELEMENT = Key.create("js.has.bold.element");
  /**
   * Marks items created from COMPLETE_WITH_CONTEXT matches; addResult uses it as a tie-breaker,
   * taking 1.0 off the priority of the side that lacks it.
   */
  private static final Key<Boolean> CONTEXT_MATCHES = Key.create("js.lookup.element.context.matches");

  /**
   * Maps each lookup string to its candidate items. Normally a name holds one item, but in
   * TypeScript complete-match overloads are appended alongside it, and core-library items can be
   * swapped in place.
   */
  private final MultiMap<String, LookupElement> myResults = MultiMap.create();
  /**
   * Qualified names of the other references in the current execution scope, filled by
   * collectReferencesUsedInCurrentScope and consumed by addNeighbourReferences.
   */
  private final Set<JSQualifiedName> myNeighbourReferences = new THashSet<>();
  /**
   * Names already pushed to the result set; doAdd skips any candidate whose name is here, so one
   * name is not offered twice across passes.
   */
  private final Set<String> myPopulatedResultsNames = new THashSet<>();
  /**
   * Captured at the end of the constructor from whether the type info ended up with an explicit
   * namespace; it feeds the priority of partial matches.
   */
  private final boolean hasSomeSmartnessAvailable;
  /**
   * True for an object literal property that is not an argument of a call through a reference, and
   * for destructuring properties; doAdd then drops any element that isPropertyCandidate rejects.
   */
  private final boolean myProcessOnlyProperties;
  /**
   * True in type positions and JSDoc tag values; it turns private complete matches into partial
   * ones in calcMatchType and changes how getPriority treats the global status hint.
   */
  private final boolean myProcessOnlyTypes;
  private final JSCompletionPlaceFilter myPlaceFilter;
  /**
   * Half of the registry value, so a registry value of 500 would let checkLimit accept up to 250
   * entries.
   */
  private final int myLimit = Registry.intValue("ide.completion.variant.limit") / 2;
  /**
   * Name of the parameter that the completed argument binds to; getPriority passes a flag saying
   * whether a candidate's name equals it.
   */
  @Nullable private final String myReferencedParameterName;
  /**
   * The original counterpart of the completion context; isOriginalElement uses it so that the
   * symbol being completed is not offered as its own variant.
   */
  @Nullable private final PsiElement myOriginalElement;
  /**
   * Set when the context is a property of an object literal passed to a call through a reference;
   * the type info then adds options-prefixed namespaces, and the property-only restriction is not
   * applied.
   */
  private final boolean myContextIsPropertyOfConstructorParameter;
  @NotNull private final PrefixMatcher myPrefixMatcher;
  /**
   * Created only when the dialect is neither ecmal4 nor TypeScript; it keeps a single item per
   * core-library PSI element (see useOrUpdateStoredCoreLibraryElement).
   */
  @Nullable private final JSCoreLibraryElementsCollector<LookupElement> myCoreLibraryElementsCollector;

  /**
   * Walks up from the property to its literal, argument list and call, and requires that the
   * callee be a reference expression; for example, in foo({a: 1}) with the caret on a, it returns
   * true. Every other shape returns false, including a literal nested in another literal or a call
   * whose callee is not a reference.
   */
  private static boolean initContextIsPropertyOfConstructorParameter(PsiElement context) {
    if (!(context instanceof JSProperty)) return false;

    final PsiElement argList = context.getParent().getParent();
    if (!(argList instanceof JSArgumentList)) return false;

    final PsiElement callExpr = argList.getParent();
    if (!(callExpr instanceof JSCallExpression)) return false;

    final JSExpression methodExpression = ((JSCallExpression)callExpr).getMethodExpression();
    return methodExpression instanceof JSReferenceExpression;
  }

  public VariantsProcessor(@NotNull final PsiFile targetFile, @NotNull PsiElement context, boolean forcedOnlyTypeBased, @NotNull CompletionResultSet resultSet) {
    // The base processor receives the original file rather than the completion copy, so lookups go
    // against the real file.
    super(targetFile.getOriginalFile(), context);

    myContextIsPropertyOfConstructorParameter = initContextIsPropertyOfConstructorParameter(context);

    myPrefixMatcher = resultSet.getPrefixMatcher();
    myCoreLibraryElementsCollector = !ecmal4 && !typescript ? new JSCoreLibraryElementsCollector<>() : null;
    boolean processOnlyTypes = false;
    // Stays null when targetFile is itself the original file; otherwise it holds the original's
    // virtual file, which doAdd compares with myTargetVirtualFile to decide fromTheSameFile.
    myCurrentFile = targetFile.getOriginalFile() == targetFile
                    ? null
                    : targetFile.getOriginalFile().getVirtualFile();
    final JSClass jsClass = PsiTreeUtil.getParentOfType(context, JSClass.class);

    // Either the caller's flag or the project's type-based-only setting switches on the same
    // complete-matches restriction that the qualifier checks below use.
    if (forcedOnlyTypeBased || JSRootConfiguration.getInstance(targetFile.getProject()).isOnlyTypeBasedCompletion()) {
      forceSetAddOnlyCompleteMatches();
    }

    String referencedParameterName = null;
    // For an unqualified argument such as f(x|), the matched parameter's name is kept so that a
    // candidate with the same name gets a distinct priority in getPriority.
    if (context instanceof JSReferenceExpression) {
      final JSReferenceExpression refExpr = (JSReferenceExpression)context;
      final PsiElement parent = refExpr.getParent();
      if (parent instanceof JSArgumentList) {
        final JSParameterItem parameter = JSResolveUtil.findParameterForUsedArgument(refExpr,(JSArgumentList)parent);
        if (parameter != null) {
          referencedParameterName = parameter.getName();
        }
      }

      final JSExpression qualifier = refExpr.getQualifier();

      if (qualifier != null) {
        // For this or super inside a class, matches are restricted first, and
        // updateCanUseOnlyCompleteMatches may then lift the restriction for a dynamic class.
        // Reversing these two steps would let the force undo the lift.
        if (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) {
          if (jsClass != null) {
            forceSetAddOnlyCompleteMatches();
            updateCanUseOnlyCompleteMatches(jsClass);
          } else if (JSResolveUtil.getTypeFromTagNameInMxml(myTargetFile.getContext())!=null) {
            forceSetAddOnlyCompleteMatches();
          }
        }
        // The qualifier's types are evaluated on its original counterpart. CompletionTypeProcessor
        // adds every namespace it finds to myTypeInfo and records whether they were strictly typed
        // and whether any of them was unknown.
        final JSExpression originalQualifier = getOriginalQualifier(qualifier);
        CompletionTypeProcessor processor = new CompletionTypeProcessor(originalQualifier);
        JSTypeEvaluator.evaluateTypes(originalQualifier, processor);
        if (processor.isStrictlyTyped()) forceSetAddOnlyCompleteMatches();
        // When some type stayed unknown (an any type, or a qualifier that is a new expression),
        // the namespace evaluated locally from the qualifier is also added, as a non-top class.
        if (!processor.getAllTypesResolved()) {
          JSSymbolNamespace namespace = JSSymbolUtil.evaluateNamespaceLocally(qualifier);
          if (namespace != null) {
            myTypeInfo.addNamespace(namespace, false);
          }
        }
      } else {
        // An unqualified reference in a type position, or in an ActionScript place where a type
        // may stand, accepts only types and also searches the package scope of the enclosing
        // class.
        if (JSResolveUtil.isExprInTypeContext(refExpr) ||
            (ecmal4 && JSResolveUtil.isInPlaceWhereTypeCanBeDuringCompletion(refExpr))) {
          forceSetAddOnlyCompleteMatches();
          processOnlyTypes = true;
          addPackageScope(jsClass, refExpr);
        } 
      }
    } else if (context instanceof JSProperty) {
      // The parent is cast without a check, because a JSProperty context is expected to sit
      // directly inside an object literal.
      final JSObjectLiteralExpression objLiteral = (JSObjectLiteralExpression)context.getParent();
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(objLiteral);

      // A JSTypeImpl is first reduced to its valuable type, so that the record conversion and the
      // named-type branch see the underlying type.
      if (expectedType instanceof JSTypeImpl) {
        expectedType = JSTypeUtils.getValuableType(expectedType);
      }

      final JSRecordType recordType = JSVariantRecordTypeConverter.getTypeAsRecord(expectedType, context);

      // When the expected type converts to a record type, its members become MAX_PRIORITY items in
      // createElementsFromRecordTypes, and only complete matches are kept.
      if (recordType != null) {
        myTypeInfo.addRecordType(recordType);
        forceSetAddOnlyCompleteMatches();
      } else if (expectedType instanceof JSNamedType) {
        String qName = JSTypeUtils.getQualifiedNameMatchingType(expectedType, true);
        if (qName != null) {
          final JSNamespaceImpl namespace = createNamespaceForNamedType((JSNamedType)expectedType, qName);
          myTypeInfo.addType(namespace, true);
        }
      }

      // Independently of the expected type, a namespace guessed from the surrounding call is added
      // with its full hierarchy.
      final JSSymbolNamespace guessedNs = guessNamespaceFromProperty((JSProperty)context);
      if (guessedNs != null) {
        addTypeHierarchy(guessedNs, null);
      }
    } else if (context instanceof JSDocTagValue) {
      // A JSDoc tag value completes only types, but unlike a type-position reference it does not
      // force complete matches.
      processOnlyTypes = true;
    } else if (context instanceof JSDestructuringProperty) {
      // For a destructuring property, the types of the parent pattern are evaluated, which adds
      // the namespaces for its members through CompletionTypeProcessor.
      final PsiElement parent = context.getParent();
      JSTypeEvaluator.evaluateExpressionOrElementTypes(myTargetFile, new CompletionTypeProcessor(parent), parent, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
    }

    myProcessOnlyTypes = processOnlyTypes;
    myPlaceFilter = JSCompletionPlaceFilter.forPlace(context);
    // A property of a constructor argument is excluded, so it still gets non-property symbols,
    // such as those of the options namespaces added by createTypeInfo.
    myProcessOnlyProperties =
      (context instanceof JSProperty && !myContextIsPropertyOfConstructorParameter) || (context instanceof JSDestructuringProperty);
    // Base object members are added only when a type was actually processed, the context is
    // neither a constructor-argument property nor properties-only, and the type info is not a
    // global status hint.
    if (myTypeInfo.typeWasProcessed() && !myContextIsPropertyOfConstructorParameter &&
        !myProcessOnlyProperties &&
        !myTypeInfo.isGlobalStatusHint()) {
      myTypeInfo.addBaseObjectType();
    }
    // This is read only after every namespace has been added above, so it reflects all the
    // branches of the constructor.
    hasSomeSmartnessAvailable = myTypeInfo.hasExplicitNamespace();
    myOriginalElement = CompletionUtil.getOriginalElement(context);
    myReferencedParameterName = referencedParameterName;

    initCheckFileLevelAccess();
  }

  @NotNull
  private static JSNamespaceImpl createNamespaceForNamedType(@NotNull JSNamedType expectedType, @NotNull String qName) {
    final JSContext staticOrInstance = expectedType.isStaticOrInstance();
    final boolean isExplicitlyDeclared = expectedType.getSource().isStrict();
    final JSNamespaceImpl impl = new JSNamespaceImpl(JSQualifiedNameImpl.fromQualifiedName(qName), staticOrInstance, isExplicitlyDeclared);
    return impl;
  }

  @Override
  @NotNull
  protected JSTypeInfo createTypeInfo() {
    // When the context is a property of a constructor argument, each namespace's name is extended
    // with an "options" component. If the argument maps to a named parameter, a second namespace
    // that is further extended with that parameter's name is added first. For any other context,
    // namespaces pass through unchanged.
    final JSTypeInfo typeInfo = new JSTypeInfo() {
      @Override
      public void addNamespace(@NotNull JSNamespace namespace, boolean isTopClassInHierarchy, PsiElement localScope) {
        if (myContextIsPropertyOfConstructorParameter) {
          JSQualifiedName qualifiedName = namespace.getQualifiedName();
          qualifiedName = JSQualifiedNameImpl.create("options", qualifiedName);

          namespace =
            new JSNamespaceImpl(qualifiedName, namespace.getJSContext(), namespace.isExplicitlyDeclared());

          // myContext is the property, so its parent is the object literal, and the grandparent is
          // checked to be the argument list that holds it.
          final PsiElement parent = myContext.getParent();

          if (parent instanceof JSExpression) {
            final PsiElement grandParent = parent.getParent();
            if (grandParent instanceof JSArgumentList) {
              final JSParameterItem matchedParameter = JSResolveUtil.findParameterForUsedArgument((JSExpression) parent, (JSArgumentList) grandParent);

              if (matchedParameter != null) {
                final String parameterName = matchedParameter.getName();
                if (parameterName != null) {
                  qualifiedName = JSQualifiedNameImpl.create(parameterName, qualifiedName);
                  final JSNamespaceImpl paramNs = new JSNamespaceImpl(qualifiedName, namespace.getJSContext(),
                                                                      namespace.isExplicitlyDeclared());
                  super.addNamespace(paramNs, isTopClassInHierarchy, localScope);
                }
              }
            }
          }
        }
        super.addNamespace(namespace, isTopClassInHierarchy, localScope);
      }
    };

    return typeInfo;
  }

  private void updateCanUseOnlyCompleteMatches(final JSClass jsClass) {
    // A dynamic class may carry members that are not declared, so the complete-only restriction is
    // relaxed through the two-argument setter; a null class or a non-dynamic class leaves it as it
    // is.
    JSAttributeList attributeList = jsClass != null ? jsClass.getAttributeList():null;
    if (attributeList != null &&
        attributeList.hasModifier(JSAttributeList.ModifierType.DYNAMIC)) {
      setAddOnlyCompleteMatches(false, true);
    }
  }

  public void populateCompletionList(Collection<? extends LookupElement> resultsAsObjects, boolean keepOverloads,
                                     @NotNull CompletionResultSet resultSet) {
    if (resultsAsObjects == null) return;

    for (LookupElement o : resultsAsObjects) {
      if (myPopulatedResultsNames.add(o.getLookupString()) ||
          keepOverloads) {
        resultSet.addElement(o);
      }
    }
  }

  /**
   * Visits the nearest execution scope and records the accurate qualified name of every other
   * reference whose qualified-ness matches the qualified flag. The empty function visitors stop
   * the walk at nested functions, so their references do not count. The assert requires that such
   * a scope exist.
   */
  public void collectReferencesUsedInCurrentScope(final PsiElement reference, final boolean qualified) {
    JSExecutionScope scope = PsiTreeUtil.getParentOfType(reference, JSExecutionScope.class);
    assert scope != null : reference.getContainingFile().getName();

    new JSRecursiveElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        if (node != reference && (node.getQualifier()!=null) == qualified) {
          JSQualifiedName name = JSSymbolUtil.getAccurateReferenceName(node);
          if (name != null) {
            myNeighbourReferences.add(name);
          }
        }
        super.visitJSReferenceExpression(node);
      }

      @Override
      public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
      }

      @Override
      public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
      }
    }.visitElement(scope);
  }

  @Override
  protected boolean isStrictTypingPossible(PsiElement source, @NotNull JSType type) {
    if (type.getSource().isStrict()) source = JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT;
    return super.isStrictTypingPossible(source, type);
  }

  @Override
  protected void addGenericArguments(@NotNull JSNamespace namespace, @NotNull List<JSNamespace> parentClasses) {
    final JSTypeSubstitutor genericArguments = namespace.getUserData(JSNamespace.GENERIC_ARGUMENTS_KEY);
    if (genericArguments != null && !genericArguments.isEmpty()) {
      for (JSNamespace parentClass : parentClasses) {
        JSQualifiedName parentClassQName = parentClass.getQualifiedName();
        assert parentClassQName != null;
        JSQualifiedName namespaceQName = namespace.getQualifiedName();
        assert namespaceQName != null;
        JSTypeSubstitutor parentClassTypeSubstitutor = JSGenericTypesEvaluator.applyTypeSubstitutorUpToParentClass(
          namespaceQName.getQualifiedName(),
          parentClassQName.getQualifiedName(),
          myContext,
          genericArguments);
        parentClass.putUserData(JSNamespace.GENERIC_ARGUMENTS_KEY, parentClassTypeSubstitutor);
      }
    }
  }

  /**
   * Receives the types evaluated for a qualifier or destructuring parent and adds their namespaces
   * and hierarchies to myTypeInfo. Along the way it tracks whether every namespace was strictly
   * typed and whether any type stayed unknown.
   */
  private class CompletionTypeProcessor extends JSTypeProcessorBase {
    private boolean hasUnknownElement;
    /**
     * Stays UNSURE until the first namespace is seen; once it becomes NO it never changes, so the
     * result counts as strict only if every namespace seen was strict.
     */
    private ThreeState strictlyTyped = ThreeState.UNSURE;
    @Nullable private final PsiElement myOriginalQualifier;

    public CompletionTypeProcessor(@Nullable PsiElement qualifier) {
      myOriginalQualifier = qualifier;
    }

    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    @NotNull
    private boolean isStrictlyTyped() {
      return strictlyTyped != ThreeState.UNSURE && strictlyTyped.toBoolean();
    }

    @Override
    public void processNamespace(@NotNull final JSSymbolNamespace namespace,
                                 @NotNull final JSEvaluateContext context,
                                 final PsiElement source) {
      final JSType type = namespaceAsType(namespace, source);
      if (type == null) return;

      if (context.ensureProcessed(type, context)) return;

      if (!JSTypeUtils.processExpandedType(this, type, context, source)) {
        return;
      }

      if (namespace.getQualifiedName() == null) return;
      final boolean isExportNamespace = CommonJSUtil.isExportNamespace(namespace);
      PsiElement localScope = context.getLocalScope();

      if (localScope == null && isExportNamespace) {
        localScope = myTargetFile;
      }
      if (localScope == null && namespace.isLocal() && source != null) {
        localScope = JSPsiImplUtils.getExecutionScope(source, false);
      }

      // The copy is always marked explicitly declared before its hierarchy is added; strictness is
      // tracked separately in the next step.
      final JSNamespace ns = new JSNamespaceImpl(namespace.getQualifiedName(), namespace.getJSContext(), true, namespace.isLocal());
      addTypeHierarchy(ns, localScope);
      if (strictlyTyped != ThreeState.NO) strictlyTyped = ThreeState.fromBoolean(namespace.isExplicitlyDeclared() || isExportNamespace);
    }

    @Override
    public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
      JSTypeUtils.processExpandedType((candidate) -> {
        processCandidate(candidate, evaluateContext, source);
        return true;
      }, type, false, true, false);

      processCandidate(type, evaluateContext, source);
      addFullQualifierAsNamespace(myOriginalQualifier, type, isStrictlyTyped());
    }

    /**
     * Record types only mark the type as processed, and a strict record also restricts to complete
     * matches. A mixin processes its base type recursively and then adds the mixed namespace with
     * its supers. An any type marks the context unknown. Any other type contributes its matching
     * namespace hierarchy.
     */
    private void processCandidate(@NotNull JSType type, @NotNull JSEvaluateContext context, PsiElement source) {
      if (context.ensureProcessed(type, context)) return;

      final JSTypeSource typeSource = type.getSource();

      if (type instanceof JSRecordType) {
        if (typeSource.isStrict()) setAddOnlyCompleteMatches(true);
        myTypeInfo.setTypeWasProcessed();
        return;
      }
      if (type instanceof JSMixinTypeImpl) {
        process(((JSMixinTypeImpl)type).getBaseType(), context, source);
        JSNamespace mixedType =
          JSTypeUtils.getNamespaceMatchingType(((JSMixinTypeImpl)type).getMixedType(), true, false);
        if (mixedType != null) {
          myTypeInfo.addNamespace(mixedType, false, null);
          addSupers(mixedType);
        }
        return;
      }
      if (type instanceof JSAnyType) {
        hasUnknownElement = true;
        myTypeInfo.setForcedUnknownContext();
      }

      final JSNamespace namespace = JSTypeUtils.getNamespaceMatchingType(type, true, true);
      if (namespace != null && namespace.getQualifiedName() != null) {
        addTypeHierarchy(namespace, context.getLocalScope());

        tryAddFunctionType(type, source);

        if (strictlyTyped != ThreeState.NO) strictlyTyped = ThreeState.fromBoolean(isStrictTypingPossible(source, type));

        // Sources such as new Foo() or a = b = new Foo() mark the element unknown, which makes the
        // constructor also add the locally evaluated namespace.
        if ((source instanceof JSReferenceExpression && source.getParent() instanceof JSNewExpression) ||
            (source instanceof JSAssignmentExpression && isAssignmentChainOfNewExpression(((JSAssignmentExpression)source)))) {
          setUnknownElement(source.getParent());
        }

        return;
      }
    }

    /**
     * Follows right-hand assignment operands, so a = b = new X() is true, while a = b = c is
     * false.
     */
    private boolean isAssignmentChainOfNewExpression (JSAssignmentExpression source) {
      final JSExpression rOperand = source.getROperand();
      if (rOperand instanceof JSNewExpression) return true;
      if (rOperand instanceof JSAssignmentExpression) {
        return isAssignmentChainOfNewExpression((JSAssignmentExpression)rOperand);
      }
      return false;
    }

    @Override
    public void setUnknownElement(@NotNull PsiElement element) {
      // The element is not used; any call marks the whole evaluation as having an unknown type.
      hasUnknownElement = true;
      myTypeInfo.setForcedUnknownContext();
    }

    private boolean getAllTypesResolved() {
      return !hasUnknownElement;
    }
  }

  /**
   * For each neighbour reference whose parent namespace matches a static namespace in the type
   * info, existing items of that name are raised to NEIGHBOUR_REFERENCES_PRIORITY when they rank
   * lower. A name with no items gets a bare name item, unless onlyApplyPriority is set.
   */
  public void addNeighbourReferences(boolean onlyApplyPriority) {
    for (JSQualifiedName neighbourReference : myNeighbourReferences) {
      if (!myTypeInfo.hasMatchedNamespace(neighbourReference.getParent(), JSContext.STATIC)) continue;
      final String name = neighbourReference.getName();
      final Collection<LookupElement> elements = myResults.get(name);
      if (!elements.isEmpty()) {
        List<LookupElement> newElements = ContainerUtil.newArrayListWithCapacity(elements.size());
        boolean hadNeighbours = false;

        for (LookupElement element : elements) {
          int neighborPriority = JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY.getPriorityValue();
          final double itemPriority = JSCompletionUtil.getLookupElementPriority(element);
          final int neighborProximity = JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY.getProximityValue();
          final Integer itemProximity = element.getUserData(JSLookupPriority.EXPLICIT_PROXIMITY_KEY);

          // An item is raised when its priority is lower, or, when the priorities are equal, when
          // it has an explicit proximity that is below the neighbour proximity. An equal priority
          // without explicit proximity is left as it is.
          if (neighborPriority > itemPriority ||
              (neighborPriority == itemPriority  &&
               itemProximity != null &&
               neighborProximity > itemProximity.intValue())) {
            newElements.add(
              JSCompletionUtil.withJSLookupPriority(element, JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY)
            );
            hadNeighbours = true;
          }
          else {
            newElements.add(element);
          }
        }

        // The list is replaced only if at least one item was raised, so untouched names keep their
        // original collection.
        if (hadNeighbours) {
          myResults.put(name, newElements);
        }
      } else {
        if (!onlyApplyPriority) {
          LookupElement element = LookupElementBuilder.create(name);
          element = JSCompletionUtil.withJSLookupPriority(element, JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY);
          myResults.putValue(name, element);
        }
      }
    }
  }

  /**
   * Converts merged items into prioritized elements. Only entries whose first item is a builder
   * carrying both PRIORITY and PROXIMITY data are converted, as the merged items from addResult
   * are. After conversion the item is no longer a builder, so running this again leaves it
   * unchanged.
   */
  private void buildSeveralDefinitionsElements() {
    for (Map.Entry<String, Collection<LookupElement>> entry : myResults.entrySet()) {
      Collection<LookupElement> value = entry.getValue();
      LookupElement element = value.isEmpty() ? null : value.iterator().next();

      if (element instanceof LookupElementBuilder) {
        final Integer priority = (Integer)element.getUserData(JSCompletionUtil.PRIORITY);
        final Integer proximity = (Integer)element.getUserData(JSCompletionUtil.PROXIMITY);
        if (priority != null && proximity != null) {

          LookupElementBuilder lookupItem = (LookupElementBuilder)element;
          Boolean bold = (Boolean)element.getUserData(HAS_BOLD_ELEMENT);
          if (bold != null && bold) {
            lookupItem = lookupItem.withBoldness(true);
          }
          Boolean function = (Boolean)element.getUserData(ALL_ELEMENTS_ARE_FUNCTIONS);
          if (Boolean.TRUE.equals(function)) {
            lookupItem = lookupItem.
              withInsertHandler(JSInsertHandler.DEFAULT).
              withTailText("()");
            final JSInsertHandler.ForcedCompleteFunctionType completeFunctionType = Boolean.TRUE.equals(element.getUserData(
              ALL_FUNCTIONS_HAS_NO_PARAMETERS))
                                                                                     ? JSInsertHandler.ForcedCompleteFunctionType.EMPTY_PARAMETERS
                                                                                     : JSInsertHandler.ForcedCompleteFunctionType.WITH_PARAMETERS;
            // The data goes onto the builder returned by withInsertHandler and withTailText, which
            // is the builder that gets wrapped below.
            lookupItem.putUserData(JSInsertHandler.FORCED_COMPLETE_FUNCTION, completeFunctionType);
          }

          LookupElement lookupElement = PrioritizedLookupElement.withPriority(lookupItem, priority.intValue());
          lookupElement = PrioritizedLookupElement.withExplicitProximity(lookupElement, proximity.intValue());
          // The entry is collapsed to that single prioritized element, replacing the builder.
          entry.setValue(Collections.singleton(lookupElement));
        }
      }
    }
  }

  /**
   * Returns true when the new item is a core-library element that the collector handled. If the
   * collector accepts it and an item was stored earlier for the same element, that item is
   * replaced in place. If it is accepted with nothing stored, false lets addResult store it
   * normally. If the collector rejects it, true drops it.
   */
  private boolean useOrUpdateStoredCoreLibraryElement(@NotNull String name, @NotNull LookupElement newLookupElement, @NotNull Collection<LookupElement> elements) {
    final PsiElement psiElement = newLookupElement.getPsiElement();
    if (psiElement != null && myCoreLibraryElementsCollector != null && myCoreLibraryElementsCollector.isLibraryElement(psiElement)) {
      final LookupElement storedLookup = myCoreLibraryElementsCollector.getValue(psiElement);
      if (myCoreLibraryElementsCollector.addElement(psiElement, newLookupElement)) {
        if (storedLookup != null && !elements.isEmpty()) {
          myResults.put(
            name, ContainerUtil.newArrayList(ContainerUtil.map(elements, element ->
              element == storedLookup ? newLookupElement : element))
          );
        } else {
          return false;
        }
      }
      return true;
    }

    return false;
  }

  /**
   * Keeps the best item per name and returns checkLimit. When priority and proximity tie, an
   * object property with a function initializer wins, then an item marked CONTEXT_MATCHES wins
   * (each rule takes 1.0 off the loser), then resolve-result tags decide. For example, two items
   * at priority 10 where only the new one is such a property leave the stored item at 9, so the
   * new item replaces it.
   */
  private boolean addResult(@NotNull String name, @NotNull LookupElement newElement) {
    final Collection<LookupElement> elements = myResults.get(name);

    if (useOrUpdateStoredCoreLibraryElement(name, newElement, elements)) {
      return true;
    }

    LookupElement firstStoredElement = elements.isEmpty() ? null : elements.iterator().next();

    if (firstStoredElement == null) {
      myResults.putValue(name, newElement);
      return checkLimit();
    }

    // In TypeScript, an item whose priority is above MAX_PRIORITY is appended next to the stored
    // one, which keeps complete-match overloads.
    boolean keepCompleteMatchedOverloads = typescript;
    double itemPriority = JSCompletionUtil.getLookupElementPriority(newElement);
    int itemProximity = JSCompletionUtil.getLookupElementProximity(newElement);

    if (keepCompleteMatchedOverloads && wasCompleteMatch(itemPriority)) {
      myResults.putValue(name, newElement);
      return checkLimit();
    }

    PsiElement lookupItemElement = newElement.getPsiElement();
    PsiElement storedLookupItemElement = firstStoredElement.getPsiElement();
    double storedItemPriority = JSCompletionUtil.getLookupElementPriority(firstStoredElement);
    int storedItemProximity = JSCompletionUtil.getLookupElementProximity(firstStoredElement);

    if (itemPriority == storedItemPriority && itemProximity == storedItemProximity) {
      boolean currentIsProperty = isPropertyWithFunctionInitializer(lookupItemElement);
      boolean storedIsProperty = isPropertyWithFunctionInitializer(storedLookupItemElement);

      if (currentIsProperty && !storedIsProperty) {
        storedItemPriority -= 1.0;
      } else if (!currentIsProperty && storedIsProperty) {
        itemPriority -= 1.0;
      }

      boolean currentContextMatches = Boolean.TRUE.equals(newElement.getUserData(CONTEXT_MATCHES));
      boolean storedContextMatches = Boolean.TRUE.equals(firstStoredElement.getUserData(CONTEXT_MATCHES));

      if (currentContextMatches && !storedContextMatches) {
        storedItemPriority -= 1.0;
      } else if (!currentContextMatches && storedContextMatches) {
        itemPriority -= 1.0;
      }
    }

    if (itemPriority == storedItemPriority && itemProximity == storedItemProximity) {
      EnumSet<JSTaggedResolveResult.ResolveResultTag> itemTags = EnumSet.noneOf(JSTaggedResolveResult.ResolveResultTag.class);
      addResolveResultTags(itemTags, lookupItemElement);
      EnumSet<JSTaggedResolveResult.ResolveResultTag> storedItemTags = EnumSet.noneOf(JSTaggedResolveResult.ResolveResultTag.class);
      addResolveResultTags(storedItemTags, storedLookupItemElement);
      itemPriority -= JSTaggedResolveResult.comparePriorities(itemTags, storedItemTags);
    }

    if (itemPriority == storedItemPriority && itemProximity == storedItemProximity) {
      // If the items are still tied and the new item equals the stored one, nothing changes.
      if (newElement.equals(firstStoredElement)) return true;

      final boolean itemIsBold = JSLookupUtilImpl.isBold(newElement);
      LookupElementBuilder mergedElement =
        LookupElementBuilder.create(name)
          .withTypeText(JSBundle.message("javascript.completion.several.definitions"), true);
      // The merged item keeps the tied priority, truncated to an int, together with the tied
      // proximity; buildSeveralDefinitionsElements later rebuilds a prioritized element from these
      // values.
      mergedElement.putUserData(JSCompletionUtil.PRIORITY, (int) itemPriority);
      mergedElement.putUserData(JSCompletionUtil.PROXIMITY, itemProximity);
      mergedElement.putUserData(HAS_BOLD_ELEMENT, itemIsBold || JSLookupUtilImpl.isBold(firstStoredElement));

      JSFunction firstPossibleFunction = JSPsiImplUtils.getPossibleFunction(lookupItemElement);

      final JSFunction secondPossibleFunction = JSPsiImplUtils.getPossibleFunction(storedLookupItemElement);
      final boolean bothAreFunctions = firstPossibleFunction != null && secondPossibleFunction != null;
      mergedElement.putUserData(ALL_ELEMENTS_ARE_FUNCTIONS, bothAreFunctions);
      if (bothAreFunctions) {
        mergedElement.putUserData(
          ALL_FUNCTIONS_HAS_NO_PARAMETERS,
          firstPossibleFunction.getParameters().length == 0 &&
          secondPossibleFunction.getParameters().length == 0
        );
      }

      // A stored item with a PSI element is replaced by the merged item. A stored item without
      // one, such as an earlier merged item, is updated instead: a non-function clears
      // ALL_ELEMENTS_ARE_FUNCTIONS, a function with parameters clears
      // ALL_FUNCTIONS_HAS_NO_PARAMETERS, and a bold newcomer sets HAS_BOLD_ELEMENT.
      if (storedLookupItemElement != null) {
        myResults.remove(name);
        myResults.putValue(name, mergedElement);
      } else {
        if (firstStoredElement.getUserData(ALL_ELEMENTS_ARE_FUNCTIONS) == Boolean.TRUE) {
          JSFunction possibleFunction = JSPsiImplUtils.getPossibleFunction(lookupItemElement);
          if (possibleFunction == null) {
            firstStoredElement.putUserData(ALL_ELEMENTS_ARE_FUNCTIONS, Boolean.FALSE);
          } else if (possibleFunction.getParameters().length > 0) {
            firstStoredElement.putUserData(ALL_FUNCTIONS_HAS_NO_PARAMETERS, Boolean.FALSE);
          }
        }
        if (firstStoredElement.getUserData(HAS_BOLD_ELEMENT) != Boolean.TRUE && itemIsBold) {
          firstStoredElement.putUserData(HAS_BOLD_ELEMENT, Boolean.TRUE);
        }
      }
    } else if (itemPriority > storedItemPriority || itemPriority == storedItemPriority && itemProximity > storedItemProximity) {
      myResults.remove(name);
      myResults.putValue(name, newElement);
    }

    return checkLimit();
  }

  @NotNull
  public Collection<LookupElement> getCurrentResults() {
    // This applies only the neighbour priority boosts without adding new neighbour items, but it
    // still changes myResults in place.
    postProcessElements(true);
    final Collection<LookupElement> collection = myResults.values();
    return collection;
  }

  public void postProcessElements(boolean onlyApplyPriority) {
    addNeighbourReferences(onlyApplyPriority);
    buildSeveralDefinitionsElements();
  }

  @NotNull
  public Collection<LookupElement> getFinalResults() {
    // Record-type members go through addResult, so they compete with the collected symbols before
    // neighbour items and merged items are finalised.
    List<LookupElement> recordTypesElements = createElementsFromRecordTypes();

    for (LookupElement recordTypesElement : recordTypesElements) {
      addResult(recordTypesElement.getLookupString(), recordTypesElement);
    }

    postProcessElements(false);
    final Collection<LookupElement> collection = myResults.values();
    return collection;
  }

  @NotNull
  private List<LookupElement> createElementsFromRecordTypes() {
    // The list stays null when no record type was ever added to the type info.
    if (myTypeInfo.myRecordTypes == null) {
      final List<LookupElement> list = Collections.emptyList();
      return list;
    }

    final List<LookupElement> result = new SmartList<>();
    for (JSRecordType recordType : myTypeInfo.myRecordTypes) {
      final PsiElement element = recordType.getSource().getSourceElement();
      // Implicit elements whose namespace has a parent named "options" are indexed by name and
      // used as the fallback source element for the record's members.
      final Map<String, JSImplicitElement> implicitElements = new THashMap<>();

      if (element instanceof JSImplicitElementProvider) {
        final JSElementIndexingData indexingData = ((JSImplicitElementProvider)element).getIndexingData();
        if (indexingData != null) {
          final Collection<JSImplicitElement> elements = indexingData.getImplicitElements();
          if (elements != null) {
            for (JSImplicitElement implicitElement : elements) {
              final JSQualifiedName namespace = implicitElement.getNamespace();
              if (namespace != null) {
                final JSQualifiedName parentNamespace = namespace.getParent();

                if (parentNamespace != null) {
                  if ("options".equals(parentNamespace.getName())) {
                    implicitElements.put(implicitElement.getName(), implicitElement);
                  }
                }
              }
            }
          }
        }
      }

      for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
        if (member instanceof JSRecordType.PropertySignature) {
          JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
          // The member name is adjusted for special property names using the file's quote
          // character, so the lookup string is what will be inserted.
          String name =
            JSSymbolUtil.handleSpecialPropertyNames(
              propertySignature.getMemberName(),
              JSCodeStyleSettings.getQuoteChar(myTargetFile)
            );

          JSType type = propertySignature.getType();
          String typeString = type != null ? type.getTypeText(JSType.TypeTextFormat.PRESENTABLE) : null;


          JSRecordType.MemberSource source = propertySignature.getMemberSource();
          PsiElement sourceElement = source.getSingleElement();
          // The source element is taken from the member's single element, then from the implicit
          // element with the same name, then from the record's source element; if all are null,
          // the item is built on the name alone.
          if (sourceElement == null) {
            sourceElement = implicitElements.get(name);
          }
          if (sourceElement == null) sourceElement = element;

          LookupElementBuilder builder =
            LookupElementBuilder.create(sourceElement != null ? sourceElement : name, name).withBoldness(true).withTypeText(typeString);
          Icon icon = sourceElement == null ? null:sourceElement.getIcon(3);
          // Empty icons are ignored, so the builder keeps its default icon.
          if (icon != null && !(icon instanceof EmptyIcon)) builder = builder.withIcon(icon);
          result.add( JSCompletionUtil.withJSLookupPriority(builder, JSLookupPriority.MAX_PRIORITY));
        }
      }
    }
    return result;
  }

  @Override
  public String getRequiredName() {
    // Null means no particular name is required, so every symbol the walk offers reaches doAdd.
    return null;
  }

  @Override
  public boolean doAdd(@NotNull JSPsiElementBase element) {
    return doAdd(element, null);
  }

  public boolean doAdd(@NotNull JSPsiElementBase element, @Nullable JSTypeSubstitutor typeSubstitutor) {
    // Returns true to keep the walk going. Only addResult can return false, once myLimit is
    // exceeded. Candidates are dropped for any of these reasons: a null or non-matching name, the
    // original element, a name already pushed, a constructor of a class member, a property whose
    // doc has a constructs tag, or an invisible private member or class.
    ProgressManager.checkCanceled();

    final String name = element.getName();
    if (name != null && BasicJavascriptNamesValidator.isUnqualifiedType(name) && myPrefixMatcher.prefixMatches(name)) {
      JSAttributeList.AccessType accessType = element.getAccessType();
      if (isOriginalElement(element)) return true;
      if (myPopulatedResultsNames.contains(name)) return true;
      if (isAcceptable(element) != null) return true;

      boolean seemsToBePrivateSymbol = JSVisibilityUtil.seemsToBePrivateSymbol(name);
      boolean isClassMember = element.getContext() instanceof JSClass;
      if (isClassMember && JSResolveUtil.isConstructorFunction(element)) return true;

      if (element instanceof JSProperty) {
        JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(element);
        if (comment != null && comment.hasConstructsTag()) return true;
      }

      // a package-local symbol whose name looks private is treated as private
      if (seemsToBePrivateSymbol && accessType == JSAttributeList.AccessType.PACKAGE_LOCAL) {
        accessType = JSAttributeList.AccessType.PRIVATE;
      }

      // fromTheSameFile is true only when the completion runs on a copy whose original file is the
      // target virtual file.
      boolean fromTheSameFile = myCurrentFile != null && myCurrentFile.equals(myTargetVirtualFile);
      boolean elementIsVisible = JSVisibilityUtil.isAccessible(element, accessType, getContextScopeNames(), myContext, fromTheSameFile);

      // Private class members are dropped when not visible.
      if (isClassMember && accessType == JSAttributeList.AccessType.PRIVATE && !elementIsVisible) {
        return true;
      }
      if (element instanceof JSClass && !elementIsVisible) {
        return true;
      }

      // typeHierarchyLevel starts at -1 and is filled in by isAcceptableQualifiedItem inside
      // calcMatchType.
      if (myProcessOnlyProperties && !isPropertyCandidate(element)) return true;
      final Ref<Integer> typeHierarchyLevel = new Ref<>(-1);
      MatchType matchType = calcMatchType(element, accessType, elementIsVisible, typeHierarchyLevel);

      // An invisible complete match is offered as a partial match, which addPartialMatch drops
      // entirely while only complete matches are allowed.
      if (matchType == MatchType.PARTIAL ||
          (!elementIsVisible && isCompleteOrWithContextMatchType(matchType))) {
        return addPartialMatch(element, name);
      } else if (isCompleteOrWithContextMatchType(matchType)) {
        return addCompleteMatch(element, name, matchType, typeHierarchyLevel.get(),typeSubstitutor);
      }
    }
    return true;
  }

  protected boolean isOriginalElement(@NotNull JSPsiElementBase element) {
    // Uses equivalence rather than identity, so the original counterpart of the element being
    // completed is recognised.
    return element.isEquivalentTo(myOriginalElement);
  }

  public boolean isPropertyCandidate(@NotNull JSPsiElementBase element) {
    // Accepts implicit property elements, definition expressions, object literal properties and
    // TypeScript members whose containing class is an interface.
    return element instanceof JSImplicitElement &&
           ((JSImplicitElement)element).getType() == JSImplicitElement.Type.Property ||
           element instanceof JSDefinitionExpression ||
           element instanceof JSProperty ||
           element instanceof TypeScriptTypeMember && JSUtils.getMemberContainingClass(element) instanceof TypeScriptInterface;
  }

  @NotNull
  private MatchType calcMatchType(@NotNull JSPsiElementBase element,
                                  @NotNull JSAttributeList.AccessType accessType,
                                  boolean elementIsVisible, @NotNull Ref<Integer> typeHierarchyLevel) {
    // The qualified-item check runs before the place filter because it also fills
    // typeHierarchyLevel; a place filter rejection then overrides its result with NOMATCH.
    MatchType matchType = isAcceptableQualifiedItem(element, typeHierarchyLevel);
    if (!myPlaceFilter.isAcceptable(element)) return MatchType.NOMATCH;

    // In types-only mode a private element is downgraded to a partial match.
    if (accessType == JSAttributeList.AccessType.PRIVATE && myProcessOnlyTypes) {
      matchType = MatchType.PARTIAL;
    }

    if (isCompleteOrWithContextMatchType(matchType) && myPlaceFilter.isPartialResult(element)) {
      matchType = MatchType.PARTIAL;
    }
    // An inherited complete match (hierarchy level above 0) that is not visible becomes partial.
    if (matchType == MatchType.COMPLETE && typeHierarchyLevel.get() > 0 && !elementIsVisible) {
      matchType = MatchType.PARTIAL;
    }

    return matchType;
  }

  @Nullable
  private LookupElement createLookupElement(@Nullable PsiElement element,
                                            @NotNull String name,
                                            @NotNull JSLookupPriority priority,
                                            boolean isBold,
                                            @Nullable JSTypeSubstitutor typeSubstitutor) {
    // Returns null, so the caller adds nothing, when the lookup utility will not create an item
    // for this priority.
    if (!JSLookupUtilImpl.willCreateLookupElement(priority)) return null;
    LookupElement lookupItem =
      JSLookupUtilImpl.createPrioritizedLookupItem(element, name, priority, isBold, ecmal4, typeSubstitutor);
    return lookupItem;
  }

  @Nullable
  private static JSSymbolNamespace guessNamespaceFromProperty(@NotNull JSProperty element) {
    PsiElement grandParent = element.getParent().getParent();

    if (grandParent instanceof JSArgumentList) {
      PsiElement grandGrandParent = grandParent.getParent();
      if (grandGrandParent instanceof JSCallExpression) {
        JSExpression methodExpr = ((JSCallExpression)grandGrandParent).getMethodExpression();
        if (methodExpr instanceof JSReferenceExpression) {
          List<String> names = new ArrayList<>(3);

          JSElement qualifyingExpression = JSSymbolUtil.getFirstLiteralOrExprArg((JSArgumentList)grandParent);
          final String method;
          if (qualifyingExpression != null) {
            method = StringUtil.unquoteString(qualifyingExpression.getText());
          } else {
            method = methodExpr.getText();
          }

          BaseJSSymbolProcessor.addIndexListFromQName(method, names);

          return new JSSymbolNamespaceImpl(JSQualifiedNameImpl.fromComponents(names), JSContext.UNKNOWN, true, true);
        }
      }
    }
    return null;
  }

  private boolean addCompleteMatch(@NotNull PsiElement element,
                                   @Nullable String name,
                                   @NotNull MatchType matchType,
                                   int nestingLevel,
                                   @Nullable JSTypeSubstitutor typeSubstitutor) {
    if (name == null) return true;

    // A place-filter demotion counts as one extra nesting level, which lowers the priority and
    // also clears boldness.
    if (element instanceof JSPsiElementBase && myPlaceFilter.isLoweredPriority((JSPsiElementBase)element)) {
      nestingLevel++;
    }

    final JSLookupPriority priority = getPriority(name, matchType, nestingLevel);

    // Only a complete match found directly on the type, at nesting level 0, is shown in bold.
    final boolean isBold = isCompleteOrWithContextMatchType(matchType) && nestingLevel == 0;

    final LookupElement lookupItem = createLookupElement(element, name, priority, isBold, typeSubstitutor);
    if (lookupItem != null && matchType == MatchType.COMPLETE_WITH_CONTEXT) {
      lookupItem.putUserData(CONTEXT_MATCHES, Boolean.TRUE);
    }
    if (lookupItem != null) return addResult(name, lookupItem);
    return true;
  }

  /**
   * A global status hint adds 5 to the nesting level, so level 1 becomes 6, but that level is used
   * only in types-only mode; otherwise the hint maps every match to the partial priority.
   */
  private JSLookupPriority getPriority(@NotNull String name, @NotNull MatchType matchType, int nestingLevel) {
    if (myTypeInfo.isGlobalStatusHint()) nestingLevel += 5;
    return myTypeInfo.isGlobalStatusHint() && !myProcessOnlyTypes
           ? JSLookupPriority.getLookupPriority(MatchType.PARTIAL, false, false)
           : JSLookupPriority.getSameTypeValue(name.equals(myReferencedParameterName), matchType, nestingLevel);
  }

  private boolean addPartialMatch(@NotNull PsiElement element, @Nullable String name) {
    // Partial matches are dropped entirely while only complete matches are allowed; otherwise
    // their priority depends on file relevance and hasSomeSmartnessAvailable.
    if (name == null || myAddOnlyCompleteMatches) return true;

    final boolean fromRelevantFileOrDirectory = isFromRelevantFileOrDirectory();

    final JSLookupPriority priority = JSLookupPriority.getLookupPriority(null, fromRelevantFileOrDirectory, hasSomeSmartnessAvailable);

    final LookupElement lookupElement;
    lookupElement = createLookupElement(element, name, priority, false, null);

    if (lookupElement != null) return addResult(name, lookupElement);
    return true;
  }

  private static boolean isPropertyWithFunctionInitializer(PsiElement lookupItemElement) {
    return lookupItemElement instanceof JSProperty &&
           ((JSProperty)lookupItemElement).tryGetFunctionInitializer() != null;
  }

  /**
   * A priority strictly above the MAX_PRIORITY value counts as a complete match; the boundary
   * value itself does not.
   */
  static boolean wasCompleteMatch(double priority) {
    return priority > JSLookupPriority.MAX_PRIORITY.getPriorityValue();
  }

  /**
   * Compares the size of myResults with myLimit; addResult returns this, and doAdd passes the
   * result on to the symbol walk.
   */
  private boolean checkLimit() {
    return myResults.size() <= myLimit;
  }

  @Override
  @NotNull
  public PsiFile getTargetFile() {
    final PsiFile file = myTargetFile;
    return file;
  }

  @Override
  @NotNull
  public PrefixMatcher getPrefixMatcher() {
    final PrefixMatcher matcher = myPrefixMatcher;
    return matcher;
  }
}

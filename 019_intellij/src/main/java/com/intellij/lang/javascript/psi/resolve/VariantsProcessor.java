/*
 * Collects JavaScript code-completion variants for one completion position. The constructor
 * inspects the context element, such as a qualified reference, a type position, an object-literal
 * property, a JSDoc tag value or a destructuring property. It evaluates the relevant types into
 * the inherited myTypeInfo and decides whether only complete matches or only types or properties
 * are wanted. Resolve walks then feed symbols through execute and doAdd. These filter them, rate
 * each as a complete or partial match, and merge same-named entries in addResult. The getResults,
 * getCurrentResults and getFinalResults methods post-process the collected map before handing out
 * its values.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupItem;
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
import com.intellij.lang.javascript.psi.JSNamedElement;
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
import com.intellij.lang.javascript.refactoring.BasicJavascriptNamesValidator;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.MultiMap;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used both as a resolve processor (execute) and as a symbol processor (doAdd); processing stops
 * once checkLimit fails, because both return addResult's value.
 */
public class VariantsProcessor extends BaseJSSymbolProcessor implements JSCompletionProcessor {
  /**
   * These keys live only on merged "several definitions" elements built in addResult, and
   * buildSeveralDefinitionsElements reads them to set the tail text, insert handler and boldness.
   */
  private static final Key<Boolean> ALL_ELEMENTS_ARE_FUNCTIONS = Key.create("js.all.elements.are.functions");
  private static final Key<Boolean> ALL_FUNCTIONS_HAS_NO_PARAMETERS = Key.create("js.all.functions.has.no.parameters");
  private static final Key<Boolean> HAS_BOLD_ELEMENT = Key.create("js.has.bold.element");
  private static final Key<Boolean> CONTEXT_MATCHES = Key.create("js.lookup.element.context.matches");

  /**
   * Lookup elements keyed by lookup name. addResult normally keeps one element per name;
   * TypeScript complete-match overloads are the exception and may pile up.
   */
  private final MultiMap<String, LookupElement> myResults = MultiMap.create();
  /**
   * Qualified names of references seen near the completion position, filled by
   * collectReferencesUsedInCurrentScope and consumed by addNeighbourReferences.
   */
  private final Set<JSQualifiedName> myNeighbourReferences = new THashSet<>();
  /**
   * Names already pushed to a result set by populateCompletionList; doAdd skips these names so
   * they are not offered twice.
   */
  private final Set<String> myPopulatedResultsNames = new THashSet<>();
  private final boolean hasSomeSmartnessAvailable;
  private final boolean myProcessOnlyProperties;
  private final boolean myProcessOnlyTypes;
  private final JSCompletionPlaceFilter myPlaceFilter;
  /**
   * Half the registry completion limit, using integer division: a registry value of 500 or 501
   * gives 250.
   */
  private final int myLimit = Registry.intValue("ide.completion.variant.limit") / 2;
  @Nullable private final String myReferencedParameterName;
  @Nullable private final PsiElement myOriginalElement;
  private final boolean myContextIsPropertyOfConstructorParameter;
  private final PrefixMatcher myPrefixMatcher;

  public VariantsProcessor(@NotNull PsiFile targetFile, @NotNull PsiElement context, @NotNull CompletionResultSet resultSet) {
    this(targetFile, context, false, resultSet);
  }

  /**
   * onlyTypeBased forces complete-only matching. The branches below then narrow the variants
   * according to what kind of element the completion context is.
   */
  public VariantsProcessor(@NotNull PsiFile targetFile, @NotNull PsiElement context, boolean onlyTypeBased, @NotNull CompletionResultSet resultSet) {
    super(targetFile.getOriginalFile(), context);
    myContextIsPropertyOfConstructorParameter = initContextIsPropertyOfConstructorParameter(context);

    myPrefixMatcher = resultSet.getPrefixMatcher();

    boolean processOnlyTypes = false;
    // Stays null when the target file is its own original; otherwise it holds the original file's
    // virtual file, which doAdd compares against myTargetVirtualFile for same-file access.
    myCurrentFile = targetFile.getOriginalFile() == targetFile ? null : targetFile.getOriginalFile().getVirtualFile();
    JSClass jsClass = PsiTreeUtil.getParentOfType(context, JSClass.class);

    if (onlyTypeBased) forceSetAddOnlyCompleteMatches();

    String referencedParameterName = null;

    if (context instanceof JSReferenceExpression) {
      JSReferenceExpression refExpr = (JSReferenceExpression) context;

      PsiElement parent = refExpr.getParent();

      // When the reference is a call argument, the matched parameter's name is remembered so
      // getPriority can boost variants that have the same name.
      if (parent instanceof JSArgumentList) {
        JSParameterItem parameter = JSResolveUtil.findParameterForUsedArgument(refExpr, (JSArgumentList)parent);
        if (parameter != null) {
          referencedParameterName = parameter.getName();
        }
      }

      JSExpression qualifier = refExpr.getQualifier();

      if (qualifier != null) {
        // After this or super inside a class, only complete matches are kept, unless the class is
        // dynamic, in which case updateCanUseOnlyCompleteMatches turns partial matches back on.
        if (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) {
          if (jsClass != null) {
            forceSetAddOnlyCompleteMatches();
            updateCanUseOnlyCompleteMatches(jsClass);
          } else if (JSResolveUtil.getTypeFromTagNameInMxml(myTargetFile.getContext()) != null) {
            forceSetAddOnlyCompleteMatches();
          }
        }
        // Evaluating the qualifier's types fills myTypeInfo with type hierarchies through
        // CompletionTypeProcessor, and it sets the strictlyTyped and unknown flags read just
        // below.
        CompletionTypeProcessor processor = new CompletionTypeProcessor();
        JSTypeEvaluator.evaluateTypes(
          getOriginalQualifier(qualifier),
          processor
        );
        if (processor.strictlyTyped) forceSetAddOnlyCompleteMatches();
        // If any qualifier type stayed unknown, a namespace computed locally from the qualifier
        // text is added as a fallback.
        if (!processor.getAllTypesResolved()) {
          JSSymbolNamespace namespace = JSSymbolUtil.evaluateNamespaceLocally(qualifier);
          if (namespace != null) {
            myTypeInfo.addNamespace(namespace, false);
          }
        }
      } else if (
        JSResolveUtil.isExprInTypeContext(refExpr) ||
        ( ecmal4 && JSResolveUtil.isInPlaceWhereTypeCanBeDuringCompletion(refExpr))
      ) {
        forceSetAddOnlyCompleteMatches();
        processOnlyTypes = true;
        addPackageScope(jsClass, refExpr);
      }
    } else if (context instanceof JSProperty) {
      // The cast relies on a property's parent always being an object literal.
      JSObjectLiteralExpression objLiteral = (JSObjectLiteralExpression)context.getParent();
      JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(objLiteral);
      if (expectedType instanceof JSTypeImpl) expectedType = JSTypeUtils.getValuableType(expectedType);

      // An expected type that converts to a record type supplies its members directly;
      // getFinalResults later turns them into bold elements, and partial matches are suppressed.
      JSRecordType recordType = JSVariantRecordTypeConverter.getTypeAsRecord(expectedType, context);
      if (recordType != null) {
        myTypeInfo.addRecordType(recordType);
        forceSetAddOnlyCompleteMatches();
      } else if (expectedType instanceof JSNamedType) {
        String qName = JSTypeUtils.getQualifiedNameMatchingType(expectedType, true);

        if (qName != null){
          JSNamespaceImpl namespace = createNamespaceForNamedType((JSNamedType)expectedType, qName);
          myTypeInfo.addType(namespace, true);
        }
      }

      // Independently of the expected type, the call that receives the literal may suggest a
      // namespace; see guessNamespaceFromProperty.
      JSSymbolNamespace guessedNs = guessNamespaceFromProperty((JSProperty)context);
      if (guessedNs != null) {
        addTypeHierarchy(guessedNs, null);
      }
    } else if (context instanceof JSDocTagValue) {
      processOnlyTypes = true;
    } else if (context instanceof JSDestructuringProperty) {
      PsiElement parent = context.getParent();
      // The type of the destructured value is evaluated from the pattern's parent element into
      // myTypeInfo.
      JSTypeEvaluator.evaluateExpressionOrElementTypes(myTargetFile, new CompletionTypeProcessor(), parent,
                                                       JSEvaluateContext.JSEvaluationPlace.DEFAULT);
    }

    myProcessOnlyTypes = processOnlyTypes;
    myPlaceFilter = JSCompletionPlaceFilter.forPlace(context);
    // Inside a plain object literal, only property-like symbols are offered. For a literal passed
    // to a call, initContextIsPropertyOfConstructorParameter is true and this restriction is
    // lifted.
    myProcessOnlyProperties = context instanceof JSProperty && !myContextIsPropertyOfConstructorParameter;

    // Once some type was processed, base object members are added as well, except in the two
    // object-literal property cases.
    if (myTypeInfo.typeWasProcessed() && !myContextIsPropertyOfConstructorParameter && !myProcessOnlyProperties) {
      myTypeInfo.addBaseObjectType();
    }
    // Read by addPartialMatch when it computes partial-match priority.
    hasSomeSmartnessAvailable = myTypeInfo.hasExplicitNamespace();

    myOriginalElement = CompletionUtil.getOriginalElement(context);
    myReferencedParameterName = referencedParameterName;

    initCheckFileLevelAccess();
  }

  /**
   * True for a property of an object literal passed directly to a call whose callee is a
   * reference. For example, in foo({a: 1}) the chain goes property, literal, argument list, call,
   * reference, and the result is true.
   */
  private static boolean initContextIsPropertyOfConstructorParameter(PsiElement context) {
    if (!(context instanceof JSProperty)) return false;
    PsiElement argList = context.getParent().getParent();
    if (!(argList instanceof JSArgumentList)) return false;
    PsiElement callExpr = argList.getParent();
    if (!(callExpr instanceof JSCallExpression)) return false;
    JSExpression methodExpression = ((JSCallExpression)callExpr).getMethodExpression();
    return methodExpression instanceof JSReferenceExpression;
  }

  @NotNull
  private static JSNamespaceImpl createNamespaceForNamedType(@NotNull JSNamedType expectedType, @NotNull String qName) {
    JSContext staticOrInstance = expectedType.isStaticOrInstance();
    boolean isExplicitlyDeclared = expectedType.getSource().isExplicitlyDeclared();
    return new JSNamespaceImpl(
      JSQualifiedNameImpl.fromQualifiedName(qName),
      staticOrInstance,
      isExplicitlyDeclared
    );
  }

  @Override
  @NotNull
  protected JSTypeInfo createTypeInfo() {
    JSTypeInfo typeInfo = new JSTypeInfo() {
      @Override
      public void addNamespace(@NotNull JSNamespace namespace, boolean isTopClassInHierarchy, PsiFile jsModule) {
        if (myContextIsPropertyOfConstructorParameter) {
          JSQualifiedName qualifiedName = namespace.getQualifiedName();
          qualifiedName = JSQualifiedNameImpl.create("options", qualifiedName);
          namespace = new JSNamespaceImpl(qualifiedName, namespace.getJSContext(), namespace.isExplicitlyDeclared());

          // When the literal matches a named parameter of the callee, a further namespace that
          // also carries the parameter name is registered before the "options" one.
          PsiElement parent = myContext.getParent();
          if (parent instanceof JSExpression) {
            PsiElement grandParent = parent.getParent();
            if (grandParent instanceof JSArgumentList) {
              JSParameterItem matchedParameter = JSResolveUtil.findParameterForUsedArgument((JSExpression)parent, (JSArgumentList)grandParent);
              if (matchedParameter != null) {
                if (matchedParameter.getName() != null) {
                  qualifiedName = JSQualifiedNameImpl.create(matchedParameter.getName(), qualifiedName);
                  JSNamespaceImpl paramNs = new JSNamespaceImpl(qualifiedName, namespace.getJSContext(), namespace.isExplicitlyDeclared());
                  super.addNamespace(paramNs, isTopClassInHierarchy, jsModule);
                }
              }
            }
          }
        }

        super.addNamespace(namespace, isTopClassInHierarchy, jsModule);
      }
    };
    return typeInfo;
  }
  
  /**
   * Dynamic classes may hold members that are not declared, so partial matches are allowed again.
   */
  private void updateCanUseOnlyCompleteMatches(JSClass jsClass) {
    JSAttributeList attributeList = jsClass != null ? jsClass.getAttributeList() : null;
    if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.DYNAMIC)) {
      myAddOnlyCompleteMatches = false;
    }
  }

  /**
   * Each name is passed on once. With keepOverloads set, repeated names pass as well, but they are
   * still recorded, so doAdd will later skip all of them. A null collection adds nothing.
   */
  public void populateCompletionList(final Collection<? extends LookupElement> resultsAsObjects, boolean keepOverloads, @NotNull CompletionResultSet resultSet) {
    if (resultsAsObjects == null) return;
    for (LookupElement element : resultsAsObjects) {
      if (myPopulatedResultsNames.add(element.getLookupString()) || keepOverloads) {
        resultSet.addElement(element);
      }
    }
  }

  /**
   * Scans the enclosing execution scope for references other than the given one whose
   * qualified-ness equals the qualified flag. It stores their resolved names for
   * addNeighbourReferences, and the assertion requires that such a scope exists.
   */
  public void collectReferencesUsedInCurrentScope(final PsiElement reference, final boolean qualified) {
    JSExecutionScope scope = PsiTreeUtil.getParentOfType(reference, JSExecutionScope.class);
    assert scope != null:reference.getContainingFile().getName();

    new JSRecursiveElementVisitor() {
      // After recording, the visitor continues into the reference so that qualifiers and nested
      // references are also collected.
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        if (node != reference && (node.getQualifier() != null) == qualified) {
          JSQualifiedName name = JSSymbolUtil.getAccurateReferenceName(node);

          if (name != null) {
            myNeighbourReferences.add(name);
          }
        }
        super.visitJSReferenceExpression(node);
      }

      // nested functions are not visited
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
    if (type.getSource().isExplicitlyDeclared()) {
      source = JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT;
    }
    return super.isStrictTypingPossible(source, type);
  }

  @Override
  protected void addGenericArguments(@NotNull JSNamespace namespace, @NotNull List<JSNamespace> parentClasses) {
    JSTypeSubstitutor genericArguments = namespace.getUserData(JSNamespace.GENERIC_ARGUMENTS_KEY);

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
          genericArguments
        );
        parentClass.putUserData(JSNamespace.GENERIC_ARGUMENTS_KEY, parentClassTypeSubstitutor);
      }
    }
  }

  /**
   * Receives the evaluated types of a qualifier or destructured value and turns them into
   * namespaces in myTypeInfo. The constructor reads its strictlyTyped flag (complete matches only)
   * and its unknown flag (whether a local namespace fallback is needed).
   */
  private class CompletionTypeProcessor extends JSTypeProcessorBase {
    private boolean hasUnknownElement;
    private boolean strictlyTyped;

    @Override
    public void processNamespace(@NotNull JSSymbolNamespace namespace, @NotNull JSEvaluateContext context, PsiElement source) {
      JSType type = namespaceAsType(namespace, source);

      if (type == null) {
        return;
      }

      if(context.ensureProcessed(type, context)) return;

      if (namespace.getQualifiedName() == null) {
        return;
      }

      if (namespace.isLocal() && context.getJSModule() == null) {
        return;
      }
      JSNamespace ns = new JSNamespaceImpl(namespace.getQualifiedName(), namespace.getJSContext(), true, namespace.isLocal());

      // A CommonJS exports namespace without a module is resolved against the target file, and it
      // counts as strictly typed just like an explicit declaration.
      boolean isExportNamespace = CommonJSUtil.isExportNamespace(namespace.getQualifiedName());
      PsiFile jsModule = context.getJSModule();
      if (jsModule == null && isExportNamespace) {
        jsModule = myTargetFile;
      }
      
      addTypeHierarchy(ns, jsModule);

      if (namespace.isExplicitlyDeclared() || isExportNamespace) strictlyTyped = true;
    }

    @Override
    public void process(@NotNull JSType type, @NotNull JSEvaluateContext context, PsiElement source) {
       if (context.ensureProcessed(type, context)) return;
       if (!JSTypeUtils.processExpandedType(this, type, context, source)) return;
       
      JSTypeSource typeSource = type.getSource();
      // A record type contributes no namespace here. It only marks the type as processed, and an
      // explicit declaration also switches to complete-only matching.
      if (type instanceof JSRecordType) {
        if (typeSource.isExplicitlyDeclared()) setAddOnlyCompleteMatches(true);
        myTypeInfo.setTypeWasProcessed();
        return;
      } else if (type instanceof JSMixinTypeImpl) {
        process(((JSMixinTypeImpl)type).getBaseType(), context, source);
        JSNamespace mixedType = JSTypeUtils.getNamespaceMatchingType(((JSMixinTypeImpl)type).getMixedType(), true, false);

        if (mixedType != null) {
          myTypeInfo.addNamespace(mixedType, false, null);
          addSupers(mixedType);
        }
        return;
      }

      // The any type makes the context unknown, so getAllTypesResolved reports false. Processing
      // still continues, in case a namespace matches.
      if (type instanceof JSAnyType) {
        hasUnknownElement = true;
        myTypeInfo.setForcedUnknownContext();
      }

      JSNamespace namespace = JSTypeUtils.getNamespaceMatchingType(type, true, true);

      if (namespace != null && namespace.getQualifiedName() != null) {
        addTypeHierarchy(namespace, context.getJSModule());
        tryAddFunctionType(type, source);
        if (isStrictTypingPossible(source, type)) {
          strictlyTyped = true;
        }

        // A type that came from new Foo, or from a chain such as a = b = new Foo(), also marks the
        // context unknown, which triggers the constructor's local namespace fallback.
        if (source instanceof JSReferenceExpression && source.getParent() instanceof JSNewExpression ||
            source instanceof JSAssignmentExpression && isAssignmentChainOfNewExpression((JSAssignmentExpression) source)) {
          setUnknownElement(source.getParent());
        }
        return;
      }
    }

    /**
     * Follows right operands through nested assignments. For a = b = new Foo(), the right operand
     * b = new Foo() is itself an assignment whose right operand is a new expression, so the result
     * is true.
     */
    private boolean isAssignmentChainOfNewExpression(JSAssignmentExpression source) {
      final JSExpression rOperand = source.getROperand();
      if (rOperand instanceof JSNewExpression) return true;
      if (rOperand instanceof JSAssignmentExpression) {
        return isAssignmentChainOfNewExpression((JSAssignmentExpression)rOperand);
      }
      return false;
    }

    @Override
    public PsiElement getTarget() {
      return null;
    }

    @Override
    public void setUnknownElement(@NotNull PsiElement element) {
      hasUnknownElement = true;
      myTypeInfo.setForcedUnknownContext();
    }

    private boolean getAllTypesResolved() {
      return !hasUnknownElement;
    }
  }

  /**
   * Considers only neighbour names whose parent namespace matches a static namespace in the type
   * info. An existing LookupItem with that name is raised to neighbour priority when neighbour
   * priority is higher, or equal with a higher explicit proximity. A missing name gets a bare
   * element only when onlyApplyPriority is false.
   */
  public void addNeighbourReferences(boolean onlyApplyPriority) {
    for (JSQualifiedName neighbourReference : myNeighbourReferences) {
      if (!myTypeInfo.hasMatchedNamespace(neighbourReference.getParent(), JSContext.STATIC)) continue;
      String name = neighbourReference.getName();
      Collection<LookupElement> elements = myResults.get(name);
      if (!elements.isEmpty()) {
        for (LookupElement element : elements) {
          if (element instanceof LookupItem<?>) {
            int neighborPriority = JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY.getPriorityValue();
            double itemPriority = ((LookupItem<?>)element).getPriority(); 
            int neighborProximity = JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY.getProximityValue();
            Integer itemProximity = element.getUserData(JSLookupPriority.EXPLICIT_PROXIMITY_KEY); 
            
            if (neighborPriority > itemPriority
                || neighborPriority == itemPriority && itemProximity != null && neighborProximity > itemProximity
               ) {
              JSCompletionUtil.setJSLookupPriority((LookupItem<?>)element, JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY);
            }
          }
        }
        continue;
      }
      if (!onlyApplyPriority) {
        LookupElement element = LookupElementBuilder.create(name);
        element = JSCompletionUtil.withJSLookupPriority(element, JSLookupPriority.NEIGHBOUR_REFERENCES_PRIORITY);
        myResults.putValue(name, element);
      }
    }
  }

  /**
   * Finishes merged elements, which are recognised as builders carrying both PRIORITY and
   * PROXIMITY user data. It applies boldness and, when every merged definition was a function, a
   * "()" tail with an insert handler. It then wraps the element with its priority and proximity.
   * The wrapped result is no longer a LookupElementBuilder, so repeated calls leave it alone.
   */
  private void buildSeveralDefinitionsElements() {
    for (Map.Entry<String, Collection<LookupElement>> entry : myResults.entrySet()) {
      Collection<LookupElement> value = entry.getValue();
      LookupElement element = value.isEmpty() ? null : value.iterator().next();

      if (element instanceof LookupElementBuilder) {
        Integer priority = (Integer)element.getUserData(JSCompletionUtil.PRIORITY);
        Integer proximity = (Integer)element.getUserData(JSCompletionUtil.PROXIMITY);

        if (priority != null && proximity != null) {
          LookupElementBuilder lookupItem = (LookupElementBuilder)element;
          Boolean bold = element.getUserData(HAS_BOLD_ELEMENT);
          if (bold != null && bold) {
            lookupItem = lookupItem.withBoldness(true);
          }

          Boolean function = element.getUserData(ALL_ELEMENTS_ARE_FUNCTIONS);
          if (Boolean.TRUE.equals(function)) {
            lookupItem = lookupItem
              .withInsertHandler(JSInsertHandler.DEFAULT)
              .withTailText("()");

            // EMPTY_PARAMETERS is used only when none of the merged functions takes a parameter;
            // otherwise WITH_PARAMETERS is used.
            JSInsertHandler.ForcedCompleteFunctionType completeFunctionType =
              Boolean.TRUE.equals(element.getUserData(ALL_FUNCTIONS_HAS_NO_PARAMETERS)) ?
              JSInsertHandler.ForcedCompleteFunctionType.EMPTY_PARAMETERS : JSInsertHandler.ForcedCompleteFunctionType.WITH_PARAMETERS;
            lookupItem.putUserData(JSInsertHandler.FORCED_COMPLETE_FUNCTION, completeFunctionType);
          }

          LookupElement lookupElement = PrioritizedLookupElement.withPriority(lookupItem, priority);
          lookupElement = PrioritizedLookupElement.withExplicitProximity(lookupElement, proximity);
          
          entry.setValue(Collections.singleton(lookupElement));
        }
      }
    }
  }

  /**
   * Keeps one best element per name; the returned value comes from checkLimit. Only the first
   * stored element is compared. Elements that are neither LookupItem nor PrioritizedLookupElement,
   * and names not yet stored, are simply appended.
   */
  private boolean addResult(@NotNull String name, @NotNull LookupElement element) {
    Collection<LookupElement> elements = myResults.get(name);
    LookupElement firstStoredElement = elements.isEmpty() ? null : elements.iterator().next();
    boolean isLookupItem = element instanceof LookupItem<?> || element instanceof PrioritizedLookupElement<?>;

    if (firstStoredElement != null && isLookupItem) {
      boolean keepCompleteMatchedOverloads = typescript;
      double itemPriority = JSCompletionUtil.getLookupElementPriority(element);
      int itemProximity = JSCompletionUtil.getLookupElementProximity(element);

      // In TypeScript, complete-match candidates are appended rather than compared, so overloads
      // survive side by side.
      if (keepCompleteMatchedOverloads && wasCompleteMatch(itemPriority)) {
        myResults.putValue(name, element);
        return checkLimit();
      }

      PsiElement lookupItemElement = element.getPsiElement();
      PsiElement storedLookupItemElement = firstStoredElement.getPsiElement();

      double storedItemPriority = JSCompletionUtil.getLookupElementPriority(firstStoredElement);
      int storedItemProximity = JSCompletionUtil.getLookupElementProximity(firstStoredElement);
      // Priority ties are broken in order. First, a property with a function initializer beats one
      // without, by lowering the loser by 1. Next, an element whose context matches beats one
      // without. Last, the resolve-result tags are compared.
      if (itemPriority == storedItemPriority && itemProximity == storedItemProximity) {
        boolean currentIsProperty = isPropertyWithFunctionInitializer(lookupItemElement);
        boolean storedIsProperty = isPropertyWithFunctionInitializer(storedLookupItemElement);

        if (currentIsProperty && !storedIsProperty) {
          storedItemPriority -= 1;
        } else if (!currentIsProperty && storedIsProperty) {
          itemPriority -= 1;
        }
        
        boolean currentContextMatches = Boolean.TRUE.equals(element.getUserData(CONTEXT_MATCHES));
        boolean storedContextMatches = Boolean.TRUE.equals(firstStoredElement.getUserData(CONTEXT_MATCHES));

        if (currentContextMatches && !storedContextMatches) {
          storedItemPriority -= 1;
        } else if (!currentContextMatches && storedContextMatches) {
          itemPriority -= 1;
        }
      }

      if (itemPriority == storedItemPriority && itemProximity == storedItemProximity) {
        EnumSet<JSTaggedResolveResult.ResolveResultTag> itemTags = EnumSet.noneOf(JSTaggedResolveResult.ResolveResultTag.class);
        addResolveResultTags(itemTags, lookupItemElement);

        EnumSet<JSTaggedResolveResult.ResolveResultTag> storedItemTags = EnumSet.noneOf(JSTaggedResolveResult.ResolveResultTag.class);
        addResolveResultTags(storedItemTags, storedLookupItemElement);

        itemPriority -= JSTaggedResolveResult.comparePriorities(itemTags, storedItemTags);
      }

      //noinspection DoubleEqualsInBinaryExpression
      if (itemPriority == storedItemPriority && itemProximity == storedItemProximity) {
        // When the two are still equal, an identical element is ignored. A stored LookupItem is
        // replaced by a merged "several definitions" builder. For example, two equally ranked
        // parameterless functions foo give a merged element marked as all functions with no
        // parameters.
        if (element.equals(firstStoredElement)) return true;
        boolean itemIsBold = element instanceof LookupItem<?> && ((LookupItem<?>)element).isBold();
        if (firstStoredElement instanceof LookupItem<?>) {
          LookupElementBuilder mergedElement =
            LookupElementBuilder.create(name).withTypeText(JSBundle.message("javascript.completion.several.definitions"), true);

          mergedElement.putUserData(JSCompletionUtil.PRIORITY, (int)itemPriority);
          mergedElement.putUserData(JSCompletionUtil.PROXIMITY, itemProximity);
          mergedElement.putUserData(HAS_BOLD_ELEMENT, itemIsBold || ((LookupItem<?>)firstStoredElement).isBold());

          JSFunction firstPossibleFunction = JSPsiImplUtils.getPossibleFunction(lookupItemElement);
          JSFunction secondPossibleFunction = JSPsiImplUtils.getPossibleFunction(storedLookupItemElement);

          boolean bothAreFunctions = firstPossibleFunction != null && secondPossibleFunction != null;
          mergedElement.putUserData(
            ALL_ELEMENTS_ARE_FUNCTIONS, bothAreFunctions
          );

          if (bothAreFunctions) {
            mergedElement.putUserData(
              ALL_FUNCTIONS_HAS_NO_PARAMETERS,
                firstPossibleFunction.getParameters().length == 0 && secondPossibleFunction.getParameters().length == 0
            );
          }

          myResults.remove(name);
          myResults.putValue(name, mergedElement);
        } else if (storedLookupItemElement == null) {
          if (firstStoredElement.getUserData(ALL_ELEMENTS_ARE_FUNCTIONS) == Boolean.TRUE) {
            JSFunction possibleFunction = JSPsiImplUtils.getPossibleFunction(lookupItemElement);

            if (possibleFunction == null) {
              firstStoredElement.putUserData(ALL_ELEMENTS_ARE_FUNCTIONS, Boolean.FALSE);
            } else {
              if (possibleFunction.getParameters().length > 0) {
                firstStoredElement.putUserData(ALL_FUNCTIONS_HAS_NO_PARAMETERS, Boolean.FALSE);
              }
            }
          }

          if (firstStoredElement.getUserData(HAS_BOLD_ELEMENT) != Boolean.TRUE && itemIsBold) {
            firstStoredElement.putUserData(HAS_BOLD_ELEMENT, Boolean.TRUE);
          }
        }
      }
      else if (itemPriority > storedItemPriority || itemPriority == storedItemPriority && itemProximity > storedItemProximity) {
        myResults.remove(name);
        myResults.putValue(name, element);
      }
      return checkLimit();
    }

    myResults.putValue(name, element);
    return checkLimit();
  }

  /**
   * Adds neighbour references and finalizes merged elements, then copies all values except an
   * element whose lookup string equals qualifiedNameToSkip. A null qualifiedNameToSkip skips
   * nothing.
   */
  public List<LookupElement> getResults(final String qualifiedNameToSkip) {
    addNeighbourReferences(false);
    buildSeveralDefinitionsElements();

    List<LookupElement> results = new ArrayList<>(myResults.size());
    for (final LookupElement element : myResults.values()) {
      addVariant(qualifiedNameToSkip, results, element);
    }
    return results;
  }

  private static void addVariant(final String qualifiedNameToSkip, final List<LookupElement> result, final LookupElement element) {
    if (qualifiedNameToSkip == null || !qualifiedNameToSkip.equals(element.getLookupString())) {
      result.add(element);
    }
  }

  @NotNull
  public Collection<? extends LookupElement> getCurrentResults() {
    addNeighbourReferences(true);
    buildSeveralDefinitionsElements();
    return myResults.values();
  }

  /**
   * Record-type members go through addResult first, at maximum priority, so they compete with
   * symbols of the same name that were already collected.
   */
  public Collection<? extends LookupElement> getFinalResults() {
    List<LookupElement> recordTypesElements = createElementsFromRecordTypes();

    for (LookupElement recordTypesElement : recordTypesElements) {
      addResult(recordTypesElement.getLookupString(), recordTypesElement);
    }

    addNeighbourReferences(false);
    buildSeveralDefinitionsElements();
    return myResults.values();
  }

  @NotNull
  private List<LookupElement> createElementsFromRecordTypes() {
    if (myTypeInfo.myRecordTypes == null) return Collections.emptyList();
    List<LookupElement> result = new SmartList<>();

    for (JSRecordType recordType : myTypeInfo.myRecordTypes) {
      PsiElement element = recordType.getSource().getSourceElement();
      Map<String, JSImplicitElement> implicitElements = new THashMap<>();

      if (element instanceof JSImplicitElementProvider) {
        JSElementIndexingData indexingData = ((JSImplicitElementProvider)element).getIndexingData();
        if (indexingData != null) {
          Collection<JSImplicitElement> elements = indexingData.getImplicitElements();
          if (elements != null) {
            for (JSImplicitElement implicitElement : elements) {
              JSQualifiedName namespace = implicitElement.getNamespace();
              if (namespace != null) {
                JSQualifiedName parentNamespace = namespace.getParent();
                if (parentNamespace != null && "options".equals(parentNamespace.getName())) {
                  implicitElements.put(implicitElement.getName(), implicitElement);
                }
              }
            }
          }
        }
      }

      for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
        if (member instanceof JSRecordType.PropertySignature) {
          String name = JSSymbolUtil.handleSpecialPropertyNames(
            ((JSRecordType.PropertySignature)member).getMemberName(),
            JSCodeStyleSettings.getQuoteChar(myTargetFile)
          );
          JSType type = ((JSRecordType.PropertySignature)member).getType();
          String typeString = type != null ? type.getTypeText(JSType.TypeTextFormat.PRESENTABLE) : null;
          PsiElement sourceElement = implicitElements.get(name);
          if (sourceElement == null) sourceElement = element;
          LookupElementBuilder builder =
            LookupElementBuilder.create(sourceElement != null ? sourceElement : name, name).withBoldness(true).withTypeText(typeString);

          result.add(JSCompletionUtil.withJSLookupPriority(builder, JSLookupPriority.MAX_PRIORITY));
        }
      }
    }

    return result;
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    if (element instanceof JSNamedElement) {
      final JSNamedElement namedElement = (JSNamedElement)element;
      if (!addCompleteMatch(namedElement, namedElement.getName(), MatchType.COMPLETE)) return false;
    }
    return true;
  }

  @Override
  public String getRequiredName() {
    // No single name is required, so the walk offers every name.
    return null;
  }

  @Override
  public boolean doAdd(@NotNull JSPsiElementBase element) {
    return doAdd(element, null);
  }

  public boolean doAdd(@NotNull JSPsiElementBase element, @Nullable JSTypeSubstitutor typeSubstitutor) {
    ProgressManager.checkCanceled();
    final String name = element.getName();
    if (name == null) return true;

    if (!BasicJavascriptNamesValidator.isUnqualifiedType(name)) return true;
    if (!myPrefixMatcher.prefixMatches(name)) {
      return true;
    }

    JSQualifiedName namespace = element.getNamespace();
    JSAttributeList.AccessType accessType = element.getAccessType();

    if (element.isEquivalentTo(myOriginalElement)) return true;
    if (myPopulatedResultsNames.contains(name)) return true;
    if (isAcceptable(element) != null) return true;

    boolean seemsToBePrivateSymbol = JSVisibilityUtil.seemsToBePrivateSymbol(name);
    final boolean isClassMember = element.getContext() instanceof JSClass;

    if (isClassMember && JSResolveUtil.isConstructorFunction(element)) return true;

    if (element instanceof JSProperty) {
      JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(element);
      if (comment != null && comment.hasConstructsTag()) return true;
    }

    // A name that looks private and has package-local access is treated as private, so such class
    // members are dropped on the next line.
    if (seemsToBePrivateSymbol && accessType == JSAttributeList.AccessType.PACKAGE_LOCAL) accessType = JSAttributeList.AccessType.PRIVATE;
    if (isClassMember && accessType == JSAttributeList.AccessType.PRIVATE) return true;

    boolean fromTheSameFile = myCurrentFile != null && myCurrentFile.equals(myTargetVirtualFile);
    boolean elementIsVisible = JSVisibilityUtil.isAccessible(namespace, element, accessType, getContextScopeNames(), myContext, fromTheSameFile);

    if (element instanceof JSClass && !elementIsVisible) return true;

    // In properties-only mode, implicit elements must be of Property type, and other elements must
    // be a JSProperty or a definition expression; anything else is skipped.
    if (myProcessOnlyProperties) {
      boolean recordTypeProperty = element instanceof JSImplicitElement ? (((JSImplicitElement)element).getType() != JSImplicitElement.Type.Property) :
                         (!(element instanceof JSProperty) && !(element instanceof JSDefinitionExpression));

      if (recordTypeProperty) {
        return true;
      }
    }

    final Ref<Integer> typeHierarchyLevel = new Ref<>(-1);
    final MatchType matchType = calcMatchType(element, accessType, elementIsVisible, typeHierarchyLevel);

    // An invisible element that would otherwise be a complete match is demoted to a partial match,
    // so it can still appear when partial matches are allowed.
    if (matchType == MatchType.PARTIAL ||
        (!elementIsVisible && isCompleteOrWithContextMatchType(matchType))) {
      return addPartialMatch(element, name);
    } else if (isCompleteOrWithContextMatchType(matchType)) {
      // element is visible by using fully qualified name
      return addCompleteMatch(element, name, matchType, typeHierarchyLevel.get(), typeSubstitutor);
    }

    return true;
  }

  @NotNull
  private MatchType calcMatchType(@NotNull final JSPsiElementBase element,
                                  @NotNull JSAttributeList.AccessType accessType,
                                  final boolean elementIsVisible,
                                  @NotNull Ref<Integer> typeHierarchyLevel) {

    MatchType matchType = isAcceptableQualifiedItem(element, typeHierarchyLevel);

    if (!myPlaceFilter.isAcceptable(element)) return MatchType.NOMATCH;

    if (accessType == JSAttributeList.AccessType.PRIVATE && myProcessOnlyTypes) matchType = MatchType.PARTIAL; // do not show privates in type contract for example

    if (isCompleteOrWithContextMatchType(matchType)) {
      if (myPlaceFilter.isPartialResult(element)) matchType = MatchType.PARTIAL;
    }

    if (matchType == MatchType.COMPLETE &&
        typeHierarchyLevel.get() > 0 &&
        !elementIsVisible) {
      matchType = MatchType.PARTIAL; // private inners of assignable classes
    }

    return matchType;
  }

  @Nullable
  private LookupElement createLookupElement(@Nullable PsiElement element,
                                            @NotNull String name,
                                            @NotNull JSLookupPriority priority,
                                            boolean isBold,
                                            @Nullable JSTypeSubstitutor typeSubstitutor) {
    if (!JSLookupUtilImpl.willCreateLookupElement(priority)) return null;
    final LookupElement lookupItem = JSLookupUtilImpl.createPrioritizedLookupItem(element, name, priority, isBold, ecmal4, typeSubstitutor);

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
          final List<String> names = new ArrayList<>(3);
          JSElement qualifyingExpression = JSSymbolUtil.getFirstLiteralOrExprArg((JSArgumentList)grandParent);

          String method;
          if (qualifyingExpression != null) {
            method = StringUtil.unquoteString(qualifyingExpression.getText());
          } else {
            method = methodExpr.getText();
          }

          addIndexListFromQName(method, names);

          return new JSSymbolNamespaceImpl(JSQualifiedNameImpl.fromComponents(names), JSContext.UNKNOWN, true, true);
        }
      }
    }
    return null;
  }

  private boolean addCompleteMatch(@NotNull final PsiElement _element, @Nullable String name, @NotNull MatchType matchType) {
    return addCompleteMatch(_element, name, matchType, -1, null);
  }

  /**
   * A place-filter lowered priority raises the nesting level by one. Boldness needs a complete
   * match at nesting level 0, so the default level -1 is bold only after that increment.
   */
  private boolean addCompleteMatch(@NotNull final PsiElement element,
                                   @Nullable String name,
                                   @NotNull MatchType matchType,
                                   int nestingLevel,
                                   @Nullable JSTypeSubstitutor typeSubstitutor) {
    if(name == null) return true;

    if (element instanceof JSPsiElementBase &&
        myPlaceFilter.isLoweredPriority((JSPsiElementBase)element)
       ) {
      nestingLevel++;
    }

    final JSLookupPriority priority = getPriority(name, matchType, nestingLevel);
    boolean isBold = isCompleteOrWithContextMatchType(matchType) && nestingLevel == 0;

    LookupElement lookupItem = createLookupElement(element, name, priority, isBold, typeSubstitutor);

    // The context flag is later read by addResult to prefer this element over an equally ranked
    // rival.
    if (lookupItem != null && matchType == MatchType.COMPLETE_WITH_CONTEXT) {
      lookupItem.putUserData(CONTEXT_MATCHES, Boolean.TRUE);
    }

    if (lookupItem != null) {
      return addResult(name, lookupItem);
    }
    return true;
  }

  /**
   * With a global status hint, outside type-only contexts, every variant gets the fixed
   * partial-match priority. The nesting bump of 5 therefore only matters in type-only contexts.
   * Otherwise, priority also rises when the name equals the referenced parameter's name.
   */
  private JSLookupPriority getPriority(@NotNull String name, @NotNull MatchType matchType, int nestingLevel) {
    if (myTypeInfo.isGlobalStatusHint()) {
      nestingLevel+=5;
    }

    return myTypeInfo.isGlobalStatusHint() && !myProcessOnlyTypes ? // completion position don't have types(ex. class Inheritor.A{}) or smth else
      JSLookupPriority.getLookupPriority(MatchType.PARTIAL, false, false) :
      JSLookupPriority.getSameTypeValue(name.equals(myReferencedParameterName), matchType, nestingLevel);
  }

  /**
   * Partial matches are dropped while only complete matches are allowed. Otherwise they get a
   * non-bold priority from file relevance and from whether an explicit namespace was found.
   */
  private boolean addPartialMatch(@NotNull PsiElement element, @Nullable String name) {
    if(name != null && !myAddOnlyCompleteMatches) {
      final boolean fromRelevantFileOrDirectory = isFromRelevantFileOrDirectory();

      final JSLookupPriority priority = JSLookupPriority.getLookupPriority(null, fromRelevantFileOrDirectory, hasSomeSmartnessAvailable);

      final LookupElement lookupElement = createLookupElement(element, name, priority, false, null);
      if (lookupElement != null) {
        return addResult(name, lookupElement);
      }
    }
    return true;
  }

  private static boolean isPropertyWithFunctionInitializer(PsiElement lookupItemElement) {
    return lookupItemElement instanceof JSProperty && ((JSProperty)lookupItemElement).tryGetFunctionInitializer() != null;
  }

  /**
   * True only for priorities strictly above MAX_PRIORITY's value, which only complete matches
   * reach.
   */
  static boolean wasCompleteMatch(double priority) {
    return priority > JSLookupPriority.MAX_PRIORITY.getPriorityValue();
  }

  /**
   * Fails once the size of myResults exceeds myLimit; with a limit of 250, the 251st entry makes
   * addResult return false and stops the walk.
   */
  private boolean checkLimit() {
    return myResults.size() <= myLimit;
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
}

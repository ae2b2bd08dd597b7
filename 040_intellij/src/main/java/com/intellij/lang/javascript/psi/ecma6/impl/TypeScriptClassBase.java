/*
 * Resolves names inside TypeScript class-like declarations and feeds the matching declarations to
 * PSI scope processors. processDeclarations drives the walk in a fixed order. It first offers the
 * declaration and its type parameters, then its own members: regular members, members with
 * computed names, and index signatures. Last it calls processSupers, which walks the class
 * hierarchy, then the construct signatures of an extends target that is not a class, then a base
 * type found by qualified name. The walk changes state on the shared ResolveProcessor, namely the
 * static-processing flag, the skip-class-declaration flag and the result sink's nesting level.
 * processSupers restores the first flag and the nesting level in a finally block. Several helpers
 * are static and take a TypeScriptInterfaceClass or TypeScriptTypeParameterListOwner, so they also
 * work for declarations outside this hierarchy.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * StubT is the qualified stub type that backs the element when it is built from the index instead
 * of the AST.
 */
public abstract class TypeScriptClassBase<StubT extends JSQualifiedStub<?>> extends JSClassBase<StubT>
  implements TypeScriptTypeParameterListOwner, TypeScriptInterfaceClass<StubT> {

  /**
   * A per-element cache slot, so each class keeps its own super-class array.
   */
  private static final Key<ParameterizedCachedValue<JSClass[], JSClass>> SUPER_CLASSES_CACHE_KEY = Key.create("ts.super.classes");
  /**
   * Reads only the extends list, so implemented interfaces are not in the result; an element with
   * no extends list caches the empty array. The entry is dropped whenever the type invalidation
   * dependency changes.
   */
  private static final ParameterizedCachedValueProvider<JSClass[], JSClass> SUPER_CLASSES_CACHE_PROVIDER = owner -> {
    final JSReferenceList referenceList = owner.getExtendsList();
    JSClass[] result = referenceList != null ? referenceList.getReferencedClasses() : JSClass.EMPTY_ARRAY;
    return CachedValueProvider.Result.create(result, JSTypeUtils.getTypeInvalidationDependency());
  };

  protected TypeScriptClassBase(final ASTNode node) {
    super(node);
  }

  public TypeScriptClassBase(StubT stub, IStubElementType<StubT, ?> aClass) {
    super(stub, aClass);
  }

  public TypeScriptClassBase(StubT stub, com.intellij.psi.tree.IElementType aClass) {
    super(stub, aClass);
  }

  @NotNull
  @Override
  public JSClass[] getSuperClasses() {
    // The class itself is both the data holder and the parameter handed to the provider as owner;
    // false turns off value tracking.
    JSClass[] parameterizedCachedValue =
      CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, SUPER_CLASSES_CACHE_KEY, SUPER_CLASSES_CACHE_PROVIDER,
                                                                              false, this);
    // The cached array is handed out directly and is shared by every caller until the cache is
    // invalidated.
    return parameterizedCachedValue;
  }

  /** The parameters of the type parameter list; none without one. */
  @Override
  public TypeScriptTypeParameter[] getTypeParameters() {
    // An absent list and a list with no parameters both give an empty array, never null.
    TypeScriptTypeParameterList list = getTypeParameterList();
    return list != null ? list.getTypeParameters() : TypeScriptTypeParameter.EMPTY_ARRAY;
  }

  @Nullable
  @Override
  public TypeScriptTypeParameterList getTypeParameterList() {
    // Reads the stub child when a stub is loaded and the PSI child otherwise; null when the
    // declaration has no type parameter list.
    return (TypeScriptTypeParameterList)getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
  }

  /**
   * Returns false as soon as the processor asks to stop, following the PsiScopeProcessor rule, and
   * true when the walk should go on to enclosing scopes.
   */
  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState substitutor,
                                     @Nullable PsiElement lastParent,
                                     @NotNull PsiElement place) {
    ResolveProcessor resolveProcessor = getResolveProcessor(processor);
    if (resolveProcessor != null && resolveProcessor.checkVisited(this)) {
      // to prevent infinite recursion
      return true;
    }
    // The class name and type parameters come first, so they are found before any member of the
    // same name.
    if (!processTypeAndTypeParameters(processor, lastParent, this, substitutor, place)) {
      return false;
    }
    // A null lastParent means the lookup did not come from inside this class, so members and
    // supers are not in scope here.
    if (lastParent == null) {
      return true;
    }

    // Marks this class as the holder of the declarations that follow, which the processor can use
    // to tell own members from inherited ones.
    processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, this);

    // Processors that are not ResolveProcessors always get the members. A ResolveProcessor gets
    // them only when it has not asked to skip this class once and does want members.
    boolean processClassDeclaration =
      resolveProcessor == null ||
      !resolveProcessor.isToSkipClassDeclarationOnce() && resolveProcessor.isToProcessMembers();
    if (processClassDeclaration) {
      if (!processMembers(processor, substitutor, lastParent, place)) {
        // When member processing stopped and every collected result is an index signature, the
        // search still goes on into the supers instead of ending on the indexer.
        if (processor instanceof SinkResolveProcessor) {
          List<PsiElement> elements = ((SinkResolveProcessor)processor).getResults();
          if (QualifiedItemProcessor.hasOnlyIndexers(elements)) {
            return processSupers(this, processor, substitutor, lastParent, place);
          }
        }
        return false;
      }
    }
    else {
      // The skip request is one-shot; resolveProcessor is non-null in this branch, and clearing
      // the flag lets the next class reached by the walk process its members.
      resolveProcessor.setToSkipClassDeclarationsOnce(false);
    }
    return processSupers(this, processor, substitutor, lastParent, place);
  }

  /**
   * Offers inherited members. It returns true right away when the lookup came from outside the
   * class, or when the processor is not a ResolveProcessor or is not asked to process the
   * hierarchy.
   */
  public static boolean processSupers(@NotNull TypeScriptInterfaceClass clazz,
                                      @NotNull PsiScopeProcessor processor,
                                      @NotNull ResolveState substitutor,
                                      @Nullable PsiElement lastParent,
                                      @NotNull PsiElement place) {
    if (lastParent == null) {
      return true;
    }

    ResolveProcessor resolveProcessor = getResolveProcessor(processor);
    if (resolveProcessor == null || !resolveProcessor.isToProcessHierarchy()) {
      return true;
    }

    // Results from supers are recorded one nesting level deeper than own members, for example 0
    // becomes 1. The old value is restored in the finally block.
    int savedNestingLevel = 0;
    if (processor instanceof SinkResolveProcessor) {
      ResultSink resultSink = ((SinkResolveProcessor)processor).getResultSink();
      savedNestingLevel = resultSink.getNestingLevel();
      resultSink.setNestingLevel(savedNestingLevel + 1);
    }

    // The flag is saved before the loop changes it for each class, so every branch and the finally
    // block can put it back.
    final boolean savedProcessStatics = resolveProcessor.getAccessibilityProcessingHandler().isProcessStatics();
    processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_STARTED, clazz);
    try {
      // Starts the hierarchy walk with the generic substitution the caller put in the state, or
      // with EMPTY when there is none.
      JSTypeSubstitutor substitutorAsParameter = ObjectUtils.coalesce(substitutor.get(JSResolveResult.GENERICS),
                                                                      JSTypeSubstitutor.EMPTY);
      boolean result = JSClassUtils.processClassesInHierarchy(clazz, true, (currentClass, substitutor1, processingInterfacesList, staticUsage, level) -> {
        // The class itself is skipped because the caller already processed its members. Classes
        // reached through the interfaces list are skipped, and so are classes reached in static
        // usage when the caller is not processing statics.
        if (currentClass == clazz || processingInterfacesList || staticUsage && !savedProcessStatics) return true;

        // The state is reused unchanged when this step of the hierarchy adds no substitution.
        ResolveState newSubstitutor = substitutor1.isEmpty() ? substitutor : substitutor.put(JSResolveResult.GENERICS, substitutor1);
        resolveProcessor.getAccessibilityProcessingHandler()
          .setProcessStatics(!staticUsage && savedProcessStatics);
        try {
          return TypeScriptQualifiedItemProcessor.processNamespaceChildren(resolveProcessor, newSubstitutor, lastParent, place, currentClass);
        }
        finally {
          // Restored after each class so that one class's setting does not carry over to the next
          // one visited.
          resolveProcessor.getAccessibilityProcessingHandler().setProcessStatics(savedProcessStatics);
        }
      }, Conditions.alwaysTrue(), substitutorAsParameter, 1);

      if (!result) return false;

      // Construct-signature members are instance members, so this lookup is done only when statics
      // are not being processed.
      if (!savedProcessStatics) {
        if (!processNonClassExtendsItem(clazz, processor, substitutor)) return false;
      }

      // The base type found by name is ranked at a fixed nesting level, below everything found in
      // the hierarchy; the caller's level comes back in the finally block.
      if (processor instanceof SinkResolveProcessor) {
        ((SinkResolveProcessor)processor).getResultSink().setNestingLevel(10);
      }


      // Members of the base type are always looked up as instance members.
      resolveProcessor.getAccessibilityProcessingHandler().setProcessStatics(false);
      String baseClassName = getBaseClassName(savedProcessStatics, clazz);

      // place is passed as the context that filters the qualified-name lookup.
      return processClassByQName(baseClassName, place, resolveProcessor, substitutor, lastParent, place);
    }
    finally {
      // Runs even after an early return or an exception, so the caller gets back its static flag
      // and nesting level, and the finished event always pairs with the started event.
      resolveProcessor.getAccessibilityProcessingHandler().setProcessStatics(savedProcessStatics);
      if (processor instanceof SinkResolveProcessor) {
        ((SinkResolveProcessor)processor).getResultSink().setNestingLevel(savedNestingLevel);
      }
      processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_FINISHED, clazz);
    }
  }

  /**
   * Covers an extends clause whose target is not a class but has a type with construct signatures.
   * It offers the properties of the types those signatures construct. Returns true in every case
   * except when addProp is asked to stop on a property that matched by name.
   */
  public static boolean processNonClassExtendsItem(@NotNull TypeScriptInterfaceClass clazz,
                                                   @NotNull PsiScopeProcessor processor,
                                                   @NotNull ResolveState substitutor) {
    // A name to look for is needed, and only JSResolveProcessor provides one.
    if (!(processor instanceof JSResolveProcessor)) return true;
    String name = ((JSResolveProcessor)processor).getName();
    JSReferenceList list = clazz.getExtendsList();
    if (list == null) {
      return true;
    }
    JSReferenceListMember[] members = list.getMembers();
    // Only an extends clause with exactly one entry is handled; zero or several entries give
    // nothing.
    if (members.length != 1) return true;
    String referenceText = members[0].getReferenceText();

    JSType baseClassType;
    boolean allowToPreserveSourceInUnion;
    // Without reference text the extends entry is an expression, so its type is taken from the
    // expression; if that type resolves to a class declaration, the hierarchy walk has already
    // covered it.
    if (referenceText == null) {
      baseClassType = JSResolveUtil.getExpressionJSType(members[0].getExpression());
      if (baseClassType instanceof JSResolvableType) {
        JSResolvedTypeInfo typeInfo = ((JSResolvableType)baseClassType).resolveType();
        if (!typeInfo.getDeclarationsOfType(JSClass.class).isEmpty()) {
          return true;
        }
      }
      // Only properties reached through an expression may later be offered as their original
      // source element.
      allowToPreserveSourceInUnion = true;
    }
    else {
      allowToPreserveSourceInUnion = false;
      // A named entry is resolved through the dialect's import handler. Only the first resolved
      // element is used, and classes are left to the hierarchy walk.
      JSTypeResolveResult result = JSDialectSpecificHandlersFactory.forElement(clazz).getImportHandler().resolveName(referenceText, clazz);
      if (!result.hasElements()) return true;
      PsiElement anyElement = ContainerUtil.getFirstItem(result.getElements());
      if (anyElement == null || anyElement instanceof JSClass) return true;
      baseClassType = JSResolveUtil.getElementJSType(anyElement);
    }

    if (baseClassType == null) return true;

    JSRecordType type = baseClassType.asRecordType();
    List<JSRecordType.CallSignature> signatures = type.getCallSignatures();
    // Keeps only construct signatures, the ones invoked with new; plain call signatures do not
    // describe instances.
    final List<JSRecordType.CallSignature> newInvokeSignatures = ContainerUtil.filter(
      signatures, callSignature -> callSignature.hasNew()
    );

    for (JSRecordType.CallSignature signature : newInvokeSignatures) {
      JSType type1 = signature.getReturnType();
      if (type1 == null) continue;

      JSRecordType type2 = type1.asRecordType();
      JSRecordType.PropertySignature property;

      // A property matching the name is offered alone, and its result ends the method. With no
      // name, or no match, every property of the constructed type is offered and the results are
      // not checked. For example, with name foo and a constructed type holding foo and bar, only
      // foo is offered; with name baz, both are offered.
      property = name == null ? null : type2.findPropertySignature(name);

      if (property != null) {
        return addProp(processor, substitutor, name, property, allowToPreserveSourceInUnion);
      }
      else {
        for (JSRecordType.PropertySignature property1 : type2.getProperties()) {
          addProp(processor, substitutor, property1.getMemberName(), property1, allowToPreserveSourceInUnion);
        }
      }
    }

    return true;
  }

  /**
   * Offers one property in one of three forms, or offers nothing when its source is abstract.
   */
  private static boolean addProp(@NotNull PsiScopeProcessor processor,
                                 @NotNull ResolveState substitutor,
                                 @NotNull final String name,
                                 @NotNull JSRecordType.PropertySignature property,
                                 boolean allowToPreserveSourceInUnion) {
    JSRecordType.MemberSource memberSource = property.getMemberSource();
    final PsiElement singleElement = memberSource.getSingleElement();
    // A property with no single source element is wrapped in a local implicit element that carries
    // only its name and type.
    if (singleElement == null) {
      return processor.execute(
        new JSLocalImplicitElementImpl(name, property.getJSType(), singleElement, JSImplicitElement.Type.Property),
        substitutor
      );
    }
    else if (singleElement instanceof JSAttributeListOwner && JSPsiImplUtils.hasModifier((JSAttributeListOwner)singleElement,
                                                                                         JSAttributeList.ModifierType.ABSTRACT)) {
      // Abstract members give no result, and returning true lets the walk continue.
      return true;
    }
    // An identity source reached through an expression is offered as the declaration itself, not
    // as a wrapper.
    if (allowToPreserveSourceInUnion && memberSource.isIdentity()) {
      return processor.execute(singleElement, substitutor);
    }

    // Otherwise the source is wrapped with the property's computed type and keeps the source's
    // const and optional status.
    return processor.execute(
      new TypeScriptMergedTypeImplicitElementImpl(name, property.getJSType(), singleElement,
                                                  singleElement instanceof JSConstStatusOwner &&
                                                  ((JSConstStatusOwner)singleElement).isConst(),
                                                  singleElement instanceof JSOptionalOwner &&
                                                  ((JSOptionalOwner)singleElement).isOptional(), false,
                                                  JSRecordType.MemberSourceKind.MappedNoStatus),
      substitutor);
  }

  /**
   * When instance members are being processed and there is no call signature, the fallback base is
   * Object. In every other case it is the function type name for the containing file, so static
   * lookups reach the members of functions.
   */
  @NotNull
  protected static String getBaseClassName(final boolean savedProcessStatics, final TypeScriptInterfaceClass clazz) {
    return !savedProcessStatics && !clazz.hasCallSignature()
           ? "Object"
           : JSTypeUtils.getFunctionTypeName(clazz.getContainingFile(), true);
  }

  /**
   * Callers treat null as a processor with no resolve-specific settings.
   */
  @Nullable
  public static ResolveProcessor getResolveProcessor(@NotNull PsiScopeProcessor processor) {
    return processor instanceof ResolveProcessor ? (ResolveProcessor)processor : null;
  }

  /**
   * Offers the type parameters and the declaration itself according to context. In a type context
   * from inside, the parameters come first and then the declaration. In a type context from
   * outside, only the declaration is offered. Outside a type context, the declaration is offered
   * only from outside, and from inside nothing is offered.
   */
  public static boolean processTypeAndTypeParameters(final PsiScopeProcessor processor,
                                                     @Nullable final PsiElement lastParent,
                                                     @NotNull TypeScriptTypeParameterListOwner clazz,
                                                     @NotNull ResolveState substitutor,
                                                     @NotNull final PsiElement place) {
    ResolveProcessor resolveProcessor = getResolveProcessor(processor);
    boolean inTypeContext = resolveProcessor != null && resolveProcessor.isTypeContext();

    if (inTypeContext || lastParent == null) {
      if (inTypeContext && lastParent != null) {
        TypeScriptTypeParameterList parameterList = clazz.getTypeParameterList();
        if (parameterList != null &&
            !parameterList.processDeclarations(processor, substitutor, lastParent, place)) {
          return false;
        }
      }

      if (!processor.execute(clazz, substitutor)) return false;
    }

    return true;
  }

  @Override
  public boolean hasCallSignature() {
    // Subclasses can return true, which makes getBaseClassName pick the function type for instance
    // lookups.
    return false;
  }

  /**
   * Every element found under the qualified name is processed. Because of the combining
   * assignment, later elements are still processed after one of them returns false, and the method
   * returns false if any of them did.
   */
  public static boolean processClassByQName(@NotNull String qname,
                                            @NotNull PsiElement set,
                                            ResolveProcessor processor,
                                            ResolveState substitutor,
                                            PsiElement lastParent,
                                            PsiElement place) {
    Collection<JSQualifiedNamedElement> namespaceElements =
      TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(qname, set);
    boolean result = true;
    for (JSQualifiedNamedElement element : namespaceElements) {
      result &= TypeScriptQualifiedItemProcessor.processNamespaceChildren(processor, substitutor, lastParent, place, element);
    }
    return result;
  }

  @Override
  protected boolean processMembers(PsiScopeProcessor processor, ResolveState substitutor, PsiElement lastParent, PsiElement place) {
    // The members handled by the superclass come first, and a stop request from them ends member
    // processing at once.
    boolean result = super.processMembers(processor, substitutor, lastParent, place);
    if (!result) {
      return false;
    }

    return processIndexSignatureAndComputedNameMembers(processor, substitutor, getMembers(), getIndexSignatures());
  }

  /**
   * Adds two kinds of match by name: members whose computed name matches the looked-up name, and
   * index signatures.
   */
  static boolean processIndexSignatureAndComputedNameMembers(@Nullable PsiScopeProcessor processor,
                                                             @NotNull ResolveState substitutor, @NotNull Iterable<? extends JSElement> members,
                                                             @NotNull TypeScriptIndexSignature[] indexSignatures) {
    if (!(processor instanceof JSResolveProcessor)) {
      return true;
    }

    // Only a QualifiedItemProcessor can ask for statics; any other processor is treated as an
    // instance lookup.
    boolean processStatics = processor instanceof QualifiedItemProcessor
                             && ((QualifiedItemProcessor<?>)processor).getAccessibilityProcessingHandler().isProcessStatics();
    String name = ((JSResolveProcessor)processor).getName();

    // With no name there is no key for a computed name to match, so nothing is added.
    if (name == null) {
      return true;
    }
    // members whose computed name matches the name, then the index signatures

    JSStringLiteralTypeImpl stringLiteralType = new JSStringLiteralTypeImpl(name, false, JSTypeSource.EMPTY);
    // For example, the name foo is compared as the string literal type foo against each member's
    // computed key.
    for (JSElement member : members) {
      // In a static lookup, members in instance context are skipped.
      if (processStatics &&
          (member instanceof JSElementBase) &&
          ((JSElementBase)member).getJSContext() == JSContext.INSTANCE) {
        continue;
      }
      // A non-null type means the member's computed name matched the literal.
      JSType memberType = TypeScriptLiteralKeyUtil.getTypeForComputedNameMember(stringLiteralType, member, null);
      if (memberType != null &&
          !processor.execute(new TypeScriptImplicitMemberForComputedPropertyImpl(name, memberType, member, false), substitutor)) {
        return false;
      }
    }

    // When a name is given, every index signature is offered, whether or not any computed-name
    // member matched.
    for (TypeScriptIndexSignature indexSignature : indexSignatures) {
      if (!processor.execute(indexSignature, substitutor)) {
        return false;
      }
    }
    return true;
  }

  protected TypeScriptIndexSignature[] getIndexSignatures() {
    // Read from stubs when available, so the AST does not need to be loaded.
    return getStubOrPsiChildren(TypeScriptElementTypes.INDEX_SIGNATURE, TypeScriptIndexSignature.ARRAY_FACTORY);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    // The green stub is read without loading the AST. Without a stub, the answer is whether the
    // declaration is a member of a top-level container.
    final JSQualifiedStub stub = (JSQualifiedStub)getGreenStub();
    if (stub != null) {
      return stub.isNamespaceExplicitlyDeclared();
    }
    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  @NotNull
  public TypeScriptFunction[] findFunctionsByNameAndKind(@Nullable final String name, @Nullable final JSFunction.FunctionKind kind) {
    // Each map entry holds either one function or an array of functions sharing the name.
    final Map<String, Object> map = getFunctionsMap();
    final Object o = map.get(name);
    if (o instanceof TypeScriptFunction) {
      TypeScriptFunction fun = (TypeScriptFunction)o;
      // A single function yields a one-element array when its kind matches or no kind was given,
      // and an empty array otherwise.
      TypeScriptFunction[] result = kind == null || fun.getKind() == kind ? new TypeScriptFunction[]{fun} : TypeScriptFunction.EMPTY;
      return result;
    }
    if (o instanceof JSFunction[]) {
      List<TypeScriptFunction> list = new SmartList<>();
      for (JSFunction fun : (JSFunction[])o) {
        // Entries that are not TypeScript functions are dropped from the result even when their
        // kind matches.
        if (fun instanceof TypeScriptFunction && (kind == null || fun.getKind() == kind)) {
          list.add((TypeScriptFunction)fun);
        }
      }
      TypeScriptFunction[] result = list.toArray(TypeScriptFunction.EMPTY);
      return result;
    }
    // A name with no entry, or with any other kind of value, gives an empty array.
    TypeScriptFunction[] result = TypeScriptFunction.EMPTY;
    return result;
  }

  @NotNull
  @Override
  public SearchScope getUseScope() {
    // The scope comes from the shared JavaScript use-scope lookup for this element.
    SearchScope scope = JSUseScopeProvider.findUseScope(this);
    return scope;
  }

  @Override
  public boolean useTypesFromJSDoc() {
    // Types for these classes come from TypeScript syntax, not from JSDoc comments.
    return false;
  }
}

/*
 * Resolves names inside and through TypeScript class-like declarations. processDeclarations first
 * offers the type itself and its type parameters. It then offers its own members, plus any
 * computed-name members and index signatures that match the searched name. Next it walks the
 * declared super classes, resolving aliases and adding their generic arguments to the state. It
 * ends with an implicit base, "Function" or "Object", found by qualified name. The super-class
 * array is cached on each element, and functions are looked up by name and kind from the inherited
 * functions map.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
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
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeScriptClassBase<StubT extends JSQualifiedStub<?>>
  extends JSClassBase<StubT> implements TypeScriptTypeParameterListOwner, TypeScriptInterfaceClass<StubT>, JSSuppressionHolder {
  /**
   * Cache slot for the super classes; the element itself is both the holder and the provider's
   * parameter.
   */
  private static final Key<ParameterizedCachedValue<JSClass[], JSClass>> SUPER_CLASSES_CACHE_KEY = Key.create("ts.super.classes");
  /**
   * Takes the classes referenced in the extends list, or an empty array when there is no extends
   * list; the result is dropped whenever type invalidation fires.
   */
  private static final ParameterizedCachedValueProvider<JSClass[], JSClass> SUPER_CLASSES_CACHE_PROVIDER = jsClass -> {
    JSReferenceList extendsList = jsClass.getExtendsList();
    JSClass[] classes = extendsList != null ? extendsList.getReferencedClasses() : JSClass.EMPTY_ARRAY;
    return CachedValueProvider.Result.create(classes, JSTypeUtils.getTypeInvalidationDependency());
  };

  protected TypeScriptClassBase(ASTNode node) {
    super(node);
  }

  public TypeScriptClassBase(final StubT stub, final IStubElementType<StubT, ?> aClass) {
    super(stub, aClass);
  }

  @Override
  @NotNull
  public JSClass[] getSuperClasses() {
    // Each element computes its super classes once and reuses them until the type invalidation
    // dependency changes.
    final JSClass[] cached =
      CachedValuesManager.getManager(getProject()).getParameterizedCachedValue(this, SUPER_CLASSES_CACHE_KEY, SUPER_CLASSES_CACHE_PROVIDER,
                                                                               false, this);
    return cached;
  }

  @Override
  @Nullable
  public TypeScriptTypeParameterList getTypeParameterList() {
    // Read from the stub when one is loaded, else from the PSI tree; null when the declaration has
    // no type parameters.
    return (TypeScriptTypeParameterList)getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
  }

  /**
   * Processes the type and its type parameters, its own members, then the super classes and the implicit base class.
   */
  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // Null for plain scope processors; members are then always processed and the hierarchy walk is
    // skipped.
    final ResolveProcessor resolveProcessor = getResolveProcessor(processor);

    // A class the processor has already seen is passed over with true, so the search goes on
    // elsewhere and a cyclic extends chain cannot loop.
    if (resolveProcessor != null && resolveProcessor.checkVisited(this)) {
      return true;
    }

    if (!processTypeAndTypeParameters(processor, lastParent, this, state, place)) return false;

    // A null lastParent means the lookup starts outside this declaration, so only the type itself,
    // offered above, is visible, not its members.
    if (lastParent == null) return true;

    processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, this);
    // The skip-once flag suppresses member processing for just this call and is cleared in the
    // else branch, so later classes in the chain are processed normally.
    final boolean toProcessMembers = resolveProcessor == null ||
                                     (!resolveProcessor.isToSkipClassDeclarationOnce() && resolveProcessor.isToProcessMembers());

    if (toProcessMembers) {
      if (!processMembers(processor, state, lastParent, place)) return false;
    }
    else {
      resolveProcessor.setToSkipClassDeclarationsOnce(false);
    }
    // The cast is on the same object as resolveProcessor, so it cannot fail here.
    if (resolveProcessor != null && ((ResolveProcessor)processor).isToProcessHierarchy()) {
      // Results from super classes are recorded one nesting level deeper than this class's own;
      // the old level is restored in the finally block.
      int savedNestingLevel = 0;
      if (processor instanceof SinkResolveProcessor) {
        ResultSink sink = ((SinkResolveProcessor<?>)processor).getResultSink();
        savedNestingLevel = sink.getNestingLevel();
        sink.setNestingLevel(savedNestingLevel + 1);
      }
      // Saved both to choose the base class name and to restore the statics flag after the base
      // class pass changes it.
      boolean savedProcessStatics = resolveProcessor.getAccessibilityProcessingHandler().isProcessStatics();

      processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_STARTED, this);
      try {
        JSClass[] superClasses = getSuperClasses();

        if (superClasses.length > 0) {
          // The true argument is passed through to the resolver together with the extends-list
          // classes, and type aliases in that list come back as classes.
          Collection<JSClass> superJSClasses = TypeScriptUtil.resolveAliasesToClass(superClasses, true);

          for (JSClass aClass : superJSClasses) {
            // For an alias, the state gains the generic substitution this class applies to it;
            // other classes keep the incoming state.
            ResolveState newState = fillGenericArgumentsForAliases(aClass, state);
            if (!TypeScriptQualifiedItemProcessor.processNamespaceChildren(resolveProcessor, newState, lastParent, place, aClass)) return false;
          }
        }

        // The implicit base class is processed at the fixed nesting level 10, however deep the
        // hierarchy is.
        if (processor instanceof SinkResolveProcessor) {
          ((SinkResolveProcessor<?>)processor).getResultSink().setNestingLevel(10);
        }

        // Members of the implicit base are searched with static processing off.
        resolveProcessor.getAccessibilityProcessingHandler().setProcessStatics(false);
        // With statics being processed, the base is "Function"; otherwise "Function" only when
        // hasCallSignature is true, else "Object".
        String baseClassName = getBaseClassName(savedProcessStatics);
        return processClassByQName(baseClassName, place, resolveProcessor, state, lastParent, place);
      }
      finally {
        // Runs on every exit, including an early false from a super class, so the processor's
        // statics flag, sink level and event pairing are always restored.
        resolveProcessor.getAccessibilityProcessingHandler().setProcessStatics(savedProcessStatics);
        if (processor instanceof SinkResolveProcessor) {
          ((SinkResolveProcessor<?>)processor).getResultSink().setNestingLevel(savedNestingLevel);
        }
        processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_FINISHED, this);
      }
    }
    return true;
  }

  @NotNull
  private ResolveState fillGenericArgumentsForAliases(@NotNull JSClass aClass, @NotNull ResolveState state) {
    // Only type aliases need extra generic arguments, since their substitution is computed against
    // this class.
    if (!(aClass instanceof TypeScriptTypeAlias)) return state;

    JSTypeSubstitutor typeSubstitutor = TypeScriptGenericTypesEvaluator.getTypeSubstitutorForExtendClass(this, aClass);
    // An empty substitutor leaves the state unchanged, avoiding a needless new state.
    ResolveState state1 = typeSubstitutor.isEmpty() ? state : state.put(JSResolveResult.GENERICS, mergeSubstitutors(typeSubstitutor, state));
    return state1;
  }

  @NotNull
  private static JSTypeSubstitutor mergeSubstitutors(@NotNull JSTypeSubstitutor typeSubstitutor, @NotNull ResolveState state) {
    // Absent when no enclosing lookup has recorded generics yet; then the new substitutor is used
    // as is.
    final JSTypeSubstitutor oldSubstitutor = state.get(JSResolveResult.GENERICS);

    if (oldSubstitutor != null) {
      // A fresh substitutor keeps the one stored in the incoming state unmodified; the alias
      // entries are copied after the existing ones.
      final JSTypeSubstitutor mergedSubstitutor = new JSTypeSubstitutor();

      mergedSubstitutor.putAll(oldSubstitutor);
      mergedSubstitutor.putAll(typeSubstitutor);

      return mergedSubstitutor;
    }
    else {
      return typeSubstitutor;
    }
  }

  @NotNull
  protected String getBaseClassName(boolean savedProcessStatics) {
    // Subclasses that override hasCallSignature get "Function" as their implicit base even for
    // non-static lookups.
    return (savedProcessStatics || hasCallSignature()) ? "Function" : "Object";
  }

  @Nullable
  private static ResolveProcessor getResolveProcessor(@NotNull PsiScopeProcessor processor) {
    return processor instanceof ResolveProcessor ? (ResolveProcessor)processor : null;
  }

  /**
   * Offers the owner itself when the lookup is in a type context or starts outside it. Type
   * parameters are offered first, but only for a type-context lookup coming from inside the owner.
   * Returns false as soon as the processor asks to stop.
   */
  public static boolean processTypeAndTypeParameters(PsiScopeProcessor processor,
                                                     @Nullable PsiElement lastParent,
                                                     @NotNull TypeScriptTypeParameterListOwner owner,
                                                     @NotNull ResolveState state,
                                                     @NotNull PsiElement place) {
    final ResolveProcessor resolveProcessor = getResolveProcessor(processor);
    boolean typeContext = resolveProcessor != null && resolveProcessor.isTypeContext();

    if (typeContext || lastParent == null) {
      if (typeContext && lastParent != null) {
        TypeScriptTypeParameterList typeParameterList = owner.getTypeParameterList();

        if (typeParameterList != null && !typeParameterList.processDeclarations(processor, state, lastParent, place)) {
          return false;
        }
      }

      if (!processor.execute(owner, state)) return false;
    }
    return true;
  }

  /**
   * False by default, so the implicit base here is "Object" unless statics are being processed.
   */
  protected boolean hasCallSignature() {
    return false;
  }

  public static boolean processClassByQName(@NotNull String qName,
                                            @NotNull PsiElement resolvePlace,
                                            ResolveProcessor processor,
                                            ResolveState state,
                                            PsiElement lastParent,
                                            PsiElement place) {
    // Every element matching the qualified name, filtered by the configuration that applies at
    // resolvePlace, has its namespace children processed; the first false stops the loop.
    Collection<JSQualifiedNamedElement> elements = TypeScriptClassResolver.getInstance().findElementsByQNameFilteredByConfig(qName, resolvePlace);

    for (JSQualifiedNamedElement element : elements) {
      if (!TypeScriptQualifiedItemProcessor.processNamespaceChildren(processor, state, lastParent, place, element)) return false;
    }

    return true;
  }

  @Override
  protected boolean processMembers(PsiScopeProcessor processor, ResolveState substitutor, PsiElement lastParent, PsiElement place) {
    boolean result = super.processMembers(processor, substitutor, lastParent, place);
    if (!result) return false;

    // Runs only when the inherited member processing did not stop, adding computed-name members
    // and index signatures after the regular members.
    return processIndexSignatureAndComputedNameMembers(processor, substitutor, getMembers(), getIndexSignatures());
  }

  /**
   * Only a JSResolveProcessor with a searched name takes part; any other processor yields true
   * untouched. The name becomes a string literal type, for example "foo", and each member whose
   * computed key gives a type for it is offered as an implicit member with that name and type.
   * Every index signature is then offered for any named lookup.
   */
  static boolean processIndexSignatureAndComputedNameMembers(@Nullable PsiScopeProcessor processor, @NotNull ResolveState substitutor, @NotNull Iterable<? extends JSElement> members,
                                                             @NotNull TypeScriptIndexSignature[] indexSignatures) {
    if (processor instanceof JSResolveProcessor) {
      String name = ((JSResolveProcessor)processor).getName();
      if (name != null) {
        JSStringLiteralTypeImpl literalType = new JSStringLiteralTypeImpl(name, true, JSTypeSource.EMPTY);
        for (JSElement member : members) {
          JSType type = TypeScriptLiteralKeyUtil.getTypeForComputedNameMember(literalType, member, null);
          if (type != null && !processor.execute(new TypeScriptImplicitMemberForComputedPropertyImpl(name, type, member, false),
                                                 substitutor)) {
            return false;
          }
        }

        for (TypeScriptIndexSignature signature : indexSignatures) {
          if (!processor.execute(signature, substitutor)) return false;
        }
      }
    }
    return true;
  }

  /**
   * Read from stubs when available, otherwise from the PSI children.
   */
  protected TypeScriptIndexSignature[] getIndexSignatures() {
    return (TypeScriptIndexSignature[])getStubOrPsiChildren(TypeScriptElementTypes.INDEX_SIGNATURE, TypeScriptIndexSignature.ARRAY_FACTORY);
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    // The green stub answers without loading the AST; without one, the tree is checked for
    // top-level container membership.
    final JSQualifiedStub stub = getGreenStub();
    if (stub != null) return stub.isNamespaceExplicitlyDeclared();

    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }

  @Override
  @NotNull
  public TypeScriptFunction[] findFunctionsByNameAndKind(@Nullable final String name, @Nullable JSFunction.FunctionKind kind) {
    // Each name maps either to one function or to a JSFunction array, such as a getter and setter
    // sharing a name; any other value yields an empty result.
    final Map<String, Object> functions = getFunctionsMap();

    final Object o = functions.get(name);

    if (o instanceof TypeScriptFunction) {
      final TypeScriptFunction function = (TypeScriptFunction)o;
      // A null kind matches any kind; a single function of the wrong kind gives an empty array,
      // not null.
      return kind == null || function.getKind() == kind ? new TypeScriptFunction[]{function} : TypeScriptFunction.EMPTY;
    }
    if (o instanceof JSFunction[]) {
      final List<TypeScriptFunction> result = ContainerUtil.newSmartList();

      for (JSFunction fun : (JSFunction[]) o) {
        // Array entries that are not TypeScript functions are dropped. With kind GETTER and a
        // getter plus setter under "x", only the getter is returned.
        if (fun instanceof TypeScriptFunction && (kind == null || fun.getKind() == kind)) {
          result.add((TypeScriptFunction)fun);
        }
      }

      return result.toArray(TypeScriptFunction.EMPTY);
    }

    return TypeScriptFunction.EMPTY;
  }

  @NotNull
  public TypeScriptFunction[] findFunctionsByName(final String name) {
    // Passing a null kind returns every TypeScript function with this name.
    return findFunctionsByNameAndKind(name, null);
  }

  @NotNull
  @Override
  public SearchScope getUseScope() {
    return JSResolveUtil.findUseScope(this);
  }

  @Override
  protected boolean useTypesFromJSDoc() {
    // Returning false keeps type information for this class from being taken from JSDoc comments.
    return false;
  }
}

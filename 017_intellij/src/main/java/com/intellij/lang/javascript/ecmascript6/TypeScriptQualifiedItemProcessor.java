/*
 * Resolves the members of a TypeScript type by looking up the declarations that the type's
 * qualified name resolves to and feeding them to this scope processor. processImpl unwraps the
 * type, resolves it to named elements through getElements, and hands them to
 * processElementsForType; when there is no name, no source element or nothing resolves, it falls
 * back to the superclass. Classes and interfaces are processed first without hierarchy and then
 * through their supers, type aliases are expanded and processed again, and other elements go
 * through processNamespaceChildren. The processStatics, toProcessHierarchy and localResolve flags
 * are shared processor state, saved and restored around each step. executeAcceptedElement replaces
 * overloaded functions with their overload declarations.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptClassBase;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptJSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.SmartList;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptQualifiedItemProcessor<T extends ResultSink> extends QualifiedItemProcessor<T> {

  public TypeScriptQualifiedItemProcessor(T sink, PsiFile containingFile) {
    super(sink, containingFile);
  }

  /**
   * Returns false only when processing reported that it should stop. Variables contribute
   * declarations only while statics are being processed, import statements are skipped but still
   * return true so the caller's iteration goes on, and every other element processes its own
   * declarations.
   */
  public static boolean processNamespaceChildren(ResolveProcessor processor,
                                                 ResolveState state,
                                                 PsiElement lastParent,
                                                 PsiElement place,
                                                 JSQualifiedNamedElement element) {
    if (element instanceof JSVariable) {
      if (processor.getAccessibilityProcessingHandler().isProcessStatics() &&
          !JSResolveUtil.processDeclarationsInScope(element, processor, state, lastParent, place)) {
        return false;
      }
    }
    else if (element instanceof TypeScriptImportStatement) {
      return true;
    }
    else if (!element.processDeclarations(processor, state, lastParent, place)) {
      return false;
    }
    return true;
  }

  /**
   * ActionScript function-expression events are deliberately ignored, so this override does
   * nothing.
   */
  @Override
  protected void handleActionScriptFunctionExpressionEvents(@NotNull PsiScopeProcessor.Event event, Object o) {
  }

  @Override
  public final void processImpl(@NotNull JSType originalType, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    // Decorations are removed first so that the name and source element come from the underlying
    // type.
    JSType type = JSTypeUtils.unwrapDecorations(originalType);
    String name = JSTypeUtils.getQualifiedNameMatchingType(type, false);
    PsiElement sourceElement = type.getSourceElement();
    // Types such as never, void, or null and undefined under strictNullChecks have no members to
    // look up. For a strict TypeScript source, the state is marked resolved and nothing more is
    // processed.
    if (name == null && type.isSourceStrict() && myTypeScript && isUnnamedTypeWithoutProperties(type)) {
      forceResolvedState(type);
      return;
    }
    // Resolution here is by qualified name and source element, so without either the superclass
    // handles the type.
    if (name == null || sourceElement == null) {
      super.processImpl(originalType, evaluateContext, source);
      return;
    }

    Collection<JSQualifiedNamedElement> elements = getElements(type, source, name, sourceElement);
    if (elements.isEmpty()) {
      super.processImpl(originalType, evaluateContext, source);
      return;
    }

    processElementsForType(evaluateContext, source, type, elements);

    // Strict TypeScript sources are marked resolved once their elements are processed, whether or
    // not anything was found.
    if (type.isSourceStrict() && myTypeScript) {
      forceResolvedState(type);
    }
  }

  private void forceResolvedState(@NotNull JSType type) {
    // function types coming from a function declaration or a const-initialized function expression allow extra properties
    resolved = type instanceof TypeScriptJSFunctionTypeImpl && isApplicableFuncSource(type.getSource().getSourceElement())
               ? TypeResolveState.ResolvedAllowsExtras
               : TypeResolveState.Resolved;
  }

  /**
   * Example traces: a plain function declaration returns true, and so does `const f =
   * function(){}`. `let f = function(){}` returns false because isConst is false. A function
   * expression passed as an argument also returns false because its parent is not a variable.
   */
  private static boolean isApplicableFuncSource(@Nullable PsiElement element) {
    if (!(element instanceof JSFunction)) {
      return false;
    }
    else if (!(element instanceof JSExpression)) {
      return true; // not expression function declaration is always const
    }

    PsiElement parent = element.getParent();
    // The identity check makes sure the function is the variable's own initializer and not one
    // nested deeper inside it.
    if (parent instanceof JSVariable && ((JSVariable)parent).getInitializerOrStub() == element) {
      return ((JSVariable)parent).isConst();
    }

    return false;
  }

  public void processElementsForType(@NotNull JSEvaluateContext evaluateContext,
                                     @Nullable PsiElement source,
                                     @NotNull JSType type,
                                     @NotNull Collection<JSQualifiedNamedElement> elements) {
    // The type arguments are mapped onto the type parameters of the first class found among the
    // elements. The substitutor is stored under GENERICS so that processed members see substituted
    // types.
    JSTypeSubstitutor substitutor = getTypeSubstitutor(type, elements);
    ResolveState state =
      substitutor == null
      ? ResolveState.initial()
      : ResolveState.initial().put(JSResolveResult.GENERICS, substitutor);

    // Classes and interfaces are collected so they can be processed together, with their supers,
    // and then skipped in the loop below.
    Set<TypeScriptInterfaceClass>
      classes = elements.stream().filter(el -> el instanceof TypeScriptInterfaceClass).map(el -> (TypeScriptInterfaceClass)el).collect(Collectors.toSet());

    // For a named type, statics are processed only when its context is STATIC. The caller's
    // setting is restored in the finally block even if processing throws.
    boolean savedProcessStatics = getAccessibilityProcessingHandler().isProcessStatics();
    if (type instanceof JSNamedType) {
      getAccessibilityProcessingHandler().setProcessStatics(((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC);
    }
    try {
      processClasses(classes, state);

      for (JSQualifiedNamedElement element : elements) {
        //avoid processing class twice
        if (classes.contains(element)) continue;

        if (element instanceof TypeScriptTypeAlias) {
          JSType declaration = ((TypeScriptTypeAlias)element).getParsedTypeDeclaration();
          if (declaration != null) {
            // The alias body, with generic arguments applied from the substitutor, is fed back
            // through process under JSTypeEvaluator's evaluation guard for the alias element.
            JSTypeEvaluator.processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.DEFAULT, e -> {
              process(JSTypeUtils.applyGenericArguments(declaration, substitutor), evaluateContext, source);
            });
          }
        }
        else {
          processWithLocalResolveForModules(element, state);
        }
      }
    }
    finally {
      getAccessibilityProcessingHandler().setProcessStatics(savedProcessStatics);
    }
  }

  /**
   * Modules are processed with local resolve switched on. The previous flag is restored in the
   * finally block, so nesting does not leak the setting.
   */
  private void processWithLocalResolveForModules(@NotNull JSQualifiedNamedElement element, @NotNull ResolveState state) {
    boolean savedLocalResolve = isLocalResolve();
    try {
      if (element instanceof TypeScriptModule) {
        setLocalResolve(true);
      }
      processNamespaceChildren(this, state, element, place, element);
    }
    finally {
      setLocalResolve(savedLocalResolve);
    }
  }

  /**
   * The first pass gathers only each class's own members. The &= accumulation means supers are
   * skipped if any class asked processing to stop. Supers are walked only if hierarchy processing
   * was enabled on entry.
   */
  private void processClasses(@NotNull Set<TypeScriptInterfaceClass> classes, @NotNull ResolveState state) {
    // process classes without hierarchy
    boolean savedValue = isToProcessHierarchy();
    setToProcessHierarchy(false);

    boolean toProcessSupers = true;
    for (TypeScriptInterfaceClass tsClass : classes) {
      toProcessSupers &= processNamespaceChildren(this, state, tsClass, place, tsClass);
    }

    setToProcessHierarchy(savedValue);

    // process supers with restored this.toProcessHierarchy value
    if (savedValue && toProcessSupers) {
      for (TypeScriptInterfaceClass tsClass : classes) {
        TypeScriptClassBase.processSupers(tsClass, this, state, tsClass, place);
      }
    }
  }

  /**
   * Example: with strictNullChecks off, a null type returns false and is resolved by name like any
   * other type.
   */
  @Contract("null -> false")
  private boolean isUnnamedTypeWithoutProperties(@Nullable JSType type) {
    return type instanceof TypeScriptNeverJSTypeImpl ||
           type instanceof JSVoidType ||
           (type instanceof JSNullType || type instanceof JSUndefinedType) && TypeScriptConfigUtil.strictNullChecks(place);
  }

  @NotNull
  private Collection<JSQualifiedNamedElement> getElements(@NotNull JSType type,
                                                          @Nullable PsiElement source,
                                                          @NotNull String name,
                                                          @NotNull PsiElement sourceElement) {

    // When the type's source lies in a TypeScript library file and a place is known, resolution
    // starts from the usage site instead of the library declaration.
    PsiElement sourceToResolve = sourceElement;
    PsiFile file = sourceElement.getContainingFile();
    if (file != null 
        && TypeScriptLibraryProvider.checkLibraryFile(sourceElement.getProject(), file.getVirtualFile()) 
        && place != null) {
      sourceToResolve = place;
    }
    
    Collection<? extends PsiElement>
      resolveResultElements = resolveElementsByTypeWithContext(type, name, sourceToResolve);
    Collection<JSQualifiedNamedElement> elements = new SmartList<JSQualifiedNamedElement>();
    // Only qualified named elements are kept, so the result may be empty, which makes processImpl
    // fall back to the superclass.
    for (PsiElement element : resolveResultElements) {
      if (element instanceof JSQualifiedNamedElement) {
        elements.add((JSQualifiedNamedElement)element);
      }
    }
    return elements;
  }

  /**
   * Overridable resolution hook. The default resolves by the type through JSImportHandlingUtil
   * from the given source element.
   */
  @NotNull
  protected Collection<? extends PsiElement> resolveElementsByTypeWithContext(@NotNull JSType type,
                                                                              @NotNull String qName,
                                                                              @NotNull PsiElement sourceToResolve) {
    return JSImportHandlingUtil.resolveElementsByType(type, sourceToResolve);
  }

  @Nullable
  private static JSTypeSubstitutor getTypeSubstitutor(@Nullable JSType type, @NotNull Collection<JSQualifiedNamedElement> elements) {
    // Returns null when the type carries no generic arguments, or when the first JSClass among the
    // elements does not own TypeScript type parameters. For `Map<string, number>`, the arguments
    // [string, number] are bound to Map's parameters.
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(type);
    if (arguments == null) return null;

    JSClass candidateClass = null;
    for (JSQualifiedNamedElement element : elements) {
      if (element instanceof JSClass) {
        candidateClass = (JSClass)element;
        break;
      }
    }

    if (candidateClass instanceof TypeScriptTypeParameterListOwner) {
      return TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)candidateClass, arguments);
    }

    return null;
  }

  /**
   * True for members of an interface, abstract members of a class and ambient declarations, all of
   * which are declaration-only overloads.
   */
  private static boolean isOverloadOfDeclareClassOrInterface(@NotNull TypeScriptFunction function) {
    JSClass parent = JSUtils.getMemberContainingClass(function);
    if (parent instanceof TypeScriptInterface) return true;
    if (parent instanceof TypeScriptClass && TypeScriptPsiUtil.isAbstractElement(function)) {
      return true;
    }

    return TypeScriptPsiUtil.isAmbientDeclaration(function);
  }

  @Override
  protected boolean executeAcceptedElement(@NotNull PsiElement element, @NotNull ResolveState state) {
    // For an overloaded implementation, only its overload declarations are passed on. Example:
    // `f(a: string); f(a: number); f(a: any) {}` yields the two signatures but not the body. For a
    // declaration-only overload the element itself is also passed. The &= keeps visiting every
    // overload even after one returns false.
    if (element instanceof TypeScriptFunction && ((TypeScriptFunction)element).hasOverloadDeclarations()) {
      boolean isDeclareOrInterface = isOverloadOfDeclareClassOrInterface((TypeScriptFunction)element);
      boolean isImplementation = ((TypeScriptFunction)element).isOverloadImplementation();
      if (isImplementation || isDeclareOrInterface) {
        boolean result = true;
        for (TypeScriptFunction function : ((TypeScriptFunction)element).getOverloadDeclarations()) {
          result &= super.executeAcceptedElement(function, state);
        }
        if (!isImplementation) {
          result &= super.executeAcceptedElement(element, state);
        }
        return result;
      }
    }

    // Non-overloaded elements, and overloaded functions that are neither implementations nor
    // declaration-only, are passed on unchanged.
    return super.executeAcceptedElement(element, state);
  }
}

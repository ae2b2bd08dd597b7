/*
 * Resolves the members of an ES6 or TypeScript heritage list to the classes they name. Each member
 * is first resolved by its reference text through the import handler. Outside TypeScript there is
 * a direct class lookup as a fallback. A member whose text yields no class is resolved through its
 * expression instead: resolveExpression runs CACHED_VALUE_PROVIDER under an evaluation guard, and
 * the provider either takes a class found among the evaluation sources or picks constructor
 * signatures with getConstructorSignatureType. Each outcome is a ClassExpressionResolve, and
 * results that report an error contribute no classes.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ReferenceListStub;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSReferenceListImpl;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ReferenceListImpl extends JSReferenceListImpl<ES6ReferenceListStub> implements ES6ReferenceList {

  /**
   * Cache slot holding one ClassExpressionResolve per resolved expression; the expression itself
   * is also the provider's parameter.
   */
  public static final Key<ParameterizedCachedValue<ClassExpressionResolve, PsiElement>> CACHE_KEY = Key.create("ES6.Ref.list");
  /**
   * Accepts a type only when asFunctionType can unwrap it, that is a JSFunctionTypeImpl directly
   * or as the base of a JSGenericTypeImpl.
   */
  public static final Condition<JSType> FUNCTION_TYPE_FILTER = type -> isFunctionType(type);
  /**
   * Shared results that carry only an error, with no types and no class; they are returned by
   * reference, so callers must not expect a fresh object.
   */
  public static final ClassExpressionResolve NO_CONSTRUCTOR = create(Errors.NO_CONSTRUCTOR);
  /**
   * Marks a heritage expression whose named type leads back, through super classes, to the class
   * that owns the list.
   */
  public static final ClassExpressionResolve CIRCLE_ERROR = create(Errors.CIRCLE);

  /**
   * Every result, including the error ones, is tied to the type invalidation dependency, so it is
   * recomputed when types change.
   */
  public static final ParameterizedCachedValueProvider<ClassExpressionResolve, PsiElement> CACHED_VALUE_PROVIDER =
    new ParameterizedCachedValueProvider<ClassExpressionResolve, PsiElement>() {
      @Override
      @Nullable
      public CachedValueProvider.Result<ClassExpressionResolve> compute(PsiElement expressionToResolve) {
        Pair<JSType, JSClass> typeWithSource = getExpressionType(expressionToResolve);
        if (typeWithSource != null) {
          JSType type = JSTypeUtils.getValuableType(typeWithSource.first);
          // Only named types get the cycle check; other types go straight on to the class or
          // signature lookup.
          if (type instanceof JSNamedType) {
            if (isCycleDefs(type, expressionToResolve)) {
              return CachedValueProvider.Result.create(CIRCLE_ERROR, JSTypeUtils.getTypeInvalidationDependency());
            }
          }

          // In the ES6 dialect a class found among the evaluation sources wins over constructor
          // signatures, even when a type is also known.
          if (DialectDetector.isES6(expressionToResolve) && typeWithSource.second != null) {
            return CachedValueProvider.Result.create(new ClassExpressionResolve(null, typeWithSource.second, Errors.NO_ERROR),
                                                     JSTypeUtils.getTypeInvalidationDependency());
          }
          // With a non-null type, the outcome rests entirely on which constructor signatures fit.
          if (type != null) {
            ClassExpressionResolve pair = getConstructorSignatureType(type, expressionToResolve);
            return CachedValueProvider.Result.create(pair, JSTypeUtils.getTypeInvalidationDependency());
          }
          // The type reduced to null, so only the class (possibly null) is kept, with a null error
          // that hasError treats as no error.
          ClassExpressionResolve value = new ClassExpressionResolve(null, typeWithSource.second, null);
          return CachedValueProvider.Result.create(value, JSTypeUtils.getTypeInvalidationDependency());
        }
        // No type could be found for the expression at all.
        return CachedValueProvider.Result.create(NO_CONSTRUCTOR, JSTypeUtils.getTypeInvalidationDependency());
      }
    };

  @Nullable
  public static JSFunctionTypeImpl asFunctionType(@Nullable JSType type) {
    if (type instanceof JSFunctionTypeImpl) {
      return (JSFunctionTypeImpl)type;
    }
    else if (type instanceof JSGenericTypeImpl) {
      JSType jsType = ((JSGenericTypeImpl)type).getType();
      return jsType instanceof JSFunctionTypeImpl ? (JSFunctionTypeImpl)jsType : null;
    }
    return null;
  }

  public ES6ReferenceListImpl(final ASTNode node) {
    super(node);
  }

  public ES6ReferenceListImpl(final ES6ReferenceListStub stub) {
    super(stub);
  }

  @Override
  @NotNull
  public JSClass[] getReferencedClasses() {
    JSReferenceListMember[] members = getMembers();
    if (members.length == 0) {
      return JSClass.EMPTY_ARRAY;
    }

    JSImportHandler importHandler = getImportHandler();

    Collection<JSClass> supers = new ArrayList<>(members.length);
    for (JSReferenceListMember member : members) {
      String text = member.getReferenceText();
      if (text != null) {
        Collection<JSClass> classes = resolveTextReferenceClasses(importHandler, text, this);
        // The direct lookup by text is used only outside TypeScript.
        if (classes.isEmpty() && !DialectDetector.isTypeScript(this)) {
          classes = resolveDirectlyToClasses(text);
        }
        if (classes.size() > 0) {
          supers.addAll(classes);
          continue;
        }
      }

      // Reached when the reference text is null or names no class.
      JSExpression element = member.getExpression();
      if (element != null) {
        resolveExpression(element, supers);
      }
    }

    return supers.isEmpty() ? JSClass.EMPTY_ARRAY : ContainerUtil.toArray(supers, new JSClass[supers.size()]);
  }

  /**
   * Adds nothing for an error result; otherwise adds the directly resolved class and every class
   * named by the return type of the first matched constructor type.
   */
  private static void resolveExpression(PsiElement element,
                                        Collection<JSClass> supers) {
    ClassExpressionResolve classExpressionResolve = resolveExpression(element);

    if (classExpressionResolve.hasError()) return;

    if (classExpressionResolve.resolveElement != null) {
      supers.add(classExpressionResolve.resolveElement);
    }

    if (classExpressionResolve.types != null) {
      // When several signatures matched, getConstructorSignatureType has already required their
      // return types to be equivalent, so the first stands for all.
      JSType functionType = ContainerUtil.getFirstItem(classExpressionResolve.types);

      JSType returnType = getReturnType(functionType);

      Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(returnType);

      for (PsiElement psiElement : elements) {
        if (psiElement instanceof JSClass) {
          supers.add((JSClass)psiElement);
        }
      }
    }
  }

  @Nullable
  private static Pair<JSType, JSClass> getExpressionType(PsiElement element) {
    JSType type = null;
    if (element instanceof JSExpression) {
      JSTypeEvaluationResult typeResult = JSTypeEvaluator.getExpressionType((JSExpression)element);
      if (typeResult != null) {
        type = typeResult.getType();
        Optional<JSClass> possibleClass = typeResult.getResults().stream().map(el -> el.getSource())
          .filter(el -> el instanceof JSClass).map(el -> (JSClass)el).findAny();
        return Pair.create(type, possibleClass.orElse(null));
      }
    }
    else {
      type = JSTypeUtils.getTypeOfElement(element);
    }

    return type == null ? null : Pair.create(type, null);
  }

  /** What a member of a heritage list resolves to, with the constructor type its expression evaluates to. */
  @NotNull
  public static ClassExpressionResolve resolveReferenceListMember(@NotNull com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember member) {
    JSExpression expression = member.getExpression();
    // Without an expression there is nothing to evaluate, and constructorType stays null.
    if (expression == null) return NO_CONSTRUCTOR;
    ClassExpressionResolve resolve = resolveExpression(expression);
    // Evaluated again outside the cache, so that the raw expression type can be recorded next to
    // the cached result.
    Pair<JSType, JSClass> typeWithSource = getExpressionType(expression);
    return new ClassExpressionResolve(resolve.types, resolve.resolveElement, resolve.constructorError,
                                      typeWithSource == null ? null : typeWithSource.first);
  }

  @NotNull
  public static ClassExpressionResolve resolveExpression(@NotNull final PsiElement expression) {
    // If the guard never runs the callback, ref stays empty and NO_CONSTRUCTOR is returned.
    Ref<ClassExpressionResolve> ref = Ref.create();
    JSTypeEvaluator.processWithEvaluationGuard(expression, JSEvaluateContext.JSEvaluationPlace.CLASS_REFERENCE_LIST, el -> {
      ClassExpressionResolve result =
        CachedValuesManager.getManager(expression.getProject())
          .getParameterizedCachedValue(el, CACHE_KEY, CACHED_VALUE_PROVIDER, false, el);
      ref.set(result);
    });

    return ref.isNull() ? NO_CONSTRUCTOR : ref.get();
  }

  @NotNull
  public static ClassExpressionResolve getConstructorSignatureType(@Nullable JSType type, @Nullable PsiElement element) {
    if (type == null) return NO_CONSTRUCTOR;

    if (type instanceof JSGenericTypeImpl) {
      // Generic types are replaced by their record form before function types are looked for.
      type = type.asRecordType();
    }

    Collection<JSType> allFunctionTypes = JSTypeUtils.getFunctionType(type, true).collect(Collectors.toList());
    if (allFunctionTypes.isEmpty()) {
      return new ClassExpressionResolve(ContainerUtil.createMaybeSingletonList(type), null, Errors.NO_CONSTRUCTOR);
    }

    // Function types exist but none can be unwrapped to a JSFunctionTypeImpl, so there is no
    // usable constructor.
    Collection<JSType> types = ContainerUtil.filter(allFunctionTypes, FUNCTION_TYPE_FILTER);
    if (types.isEmpty()) {
      return new ClassExpressionResolve(ContainerUtil.createMaybeSingletonList(type), null, Errors.NO_CONSTRUCTOR);
    }

    Collection<JSType> matched = ContainerUtil.newSmartList();

    List<JSType> argumentsForExpression = ContainerUtil.emptyList();

    if (element instanceof JSExpression) {
      // The type arguments come from the expression's parent; for example, `extends Base<A, B>`
      // gives two.
      argumentsForExpression =
        TypeScriptGenericTypesEvaluator.getTypeArgumentsForDeclarations(TypeScriptPsiUtil.getNestedTypeArguments(element.getParent()), null);
    }

    int argSize = argumentsForExpression.size();

    for (JSType constructorType : types) {
      JSFunctionTypeImpl functionType = asFunctionType(constructorType);
      if (functionType != null) {
        JSType returnType = functionType.getReturnType();
        if (returnType != null) {
          // With two type arguments, only signatures whose source declares exactly two type
          // parameters match. A source that is not a type parameter list owner counts as zero, so
          // it matches only when no arguments are written.
          if (argSize == getParameterListSize(constructorType)) {
            matched.add(constructorType);
          }
        }
      }
    }

    // Signatures exist, but none fits the number of type arguments.
    if(matched.isEmpty()) {
      return new ClassExpressionResolve(ContainerUtil.createMaybeSingletonList(type), null, Errors.NO_COUNT_TYPE_ARGUMENTS);
    }

    if (matched.size() > 1) {
      JSType item = getReturnType(ContainerUtil.getFirstItem(matched));
      // Entries in matched are either function types whose return type was checked non-null or
      // generic types that getReturnType returns as themselves, so item is non-null.
      assert item != null;

      boolean isFirst = true;
      for (JSType jsType : matched) {
        if (isFirst) {
          isFirst = false;
          continue;
        }

        // A single differing return type rejects the whole set; if all are equivalent, every
        // matched signature is kept.
        if (!item.isEquivalentTo(getReturnType(jsType), null)) {
          return new ClassExpressionResolve(ContainerUtil.createMaybeSingletonList(type), null, Errors.MANY_CONSTRUCTORS_WITH_DIFF_TYPES);
        }
      }
    }

    return new ClassExpressionResolve(matched, null, Errors.NO_ERROR);
  }

  private static ClassExpressionResolve create(@Nullable Errors constructorError) {
    return new ClassExpressionResolve(null, null, constructorError);
  }

  /**
   * Counts the type parameters declared on the signature's source element, and gives zero when it
   * has none or is not a type parameter list owner.
   */
  private static int getParameterListSize(JSType constructorType) {
    PsiElement sourceElement = constructorType.getSource().getSourceElement();
    if (!(sourceElement instanceof TypeScriptTypeParameterListOwner)) {
      return 0;
    }
    TypeScriptTypeParameterListOwner owner = (TypeScriptTypeParameterListOwner)sourceElement;
    TypeScriptTypeParameterList list = owner.getTypeParameterList();
    if (list == null) return 0;
    return list.getTypeParameters().length;
  }

  public static boolean isCycleDefs(@NotNull JSType type, @NotNull PsiElement expressionToResolve) {
    // The class being declared is the parent of the nearest enclosing reference list; the elements
    // the type resolves to, and their super class chains, are searched for it.
    Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(type);

    PsiElement refList = PsiTreeUtil.getParentOfType(expressionToResolve, JSReferenceList.class);
    if (refList != null) {
      PsiElement parentClass = refList.getParent();
      if (matchCycleDefs(elements, parentClass, ContainerUtil.newHashSet())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The visited set is shared across the recursion, and meeting an element a second time also
   * counts as a cycle. Interfaces are not descended into. Example: with class A extends B and
   * class B extends A, resolving A's list gives {B}; B is not A, B's supers are {A}, and A
   * matches, so the result is true.
   */
  private static boolean matchCycleDefs(@NotNull Collection<? extends PsiElement> elements,
                                        @Nullable PsiElement toFind,
                                        @NotNull Collection<PsiElement> visited) {
    if (elements.isEmpty()) return false;
    if (toFind == null) return false;
    for (PsiElement element : elements) {
      if (!visited.add(element)) return true;
      if (element.isEquivalentTo(toFind)) return true;
      if (element instanceof JSClass) {
        JSClass jsClass = (JSClass)element;
        if (jsClass.isInterface()) continue;
        JSClass[] classes = jsClass.getSuperClasses();
        if (classes.length > 0) {
          if (matchCycleDefs(ContainerUtil.newArrayList(classes), toFind, visited)) return true;
        }
      }
    }

    return false;
  }

  @Override
  @NotNull
  public Collection<Pair<JSReferenceListMember, Collection<JSClass>>> getResolvedExpressions() {
    JSReferenceListMember[] members = getMembers();
    if (members.length == 0) {
      return ContainerUtil.emptyList();
    }

    JSImportHandler handler = getImportHandler();
    List<Pair<JSReferenceListMember, Collection<JSClass>>> resolvedList = ContainerUtil.newSmartList();
    for (JSReferenceListMember member : members) {
      String text = member.getReferenceText();
      if (text != null) {
        Collection<JSClass> classes = resolveTextReferenceClasses(handler, text, this);
        if (classes.isEmpty() && !DialectDetector.isTypeScript(this)) {
          classes = resolveDirectlyToClasses(text);
        }
        if (classes.size() > 0) {
          resolvedList.add(Pair.create(member, classes));
          continue;
        }
      }

      // Receives whatever resolveExpression adds, which is nothing when the result has an error.
      List<JSClass> expectedClasses = ContainerUtil.newSmartList();
      resolveExpression(member.getExpression(), expectedClasses);
      resolvedList.add(Pair.create(member, expectedClasses));
    }

    return resolvedList;
  }

  @NotNull
  public static Collection<JSClass> resolveTextReferenceClasses(@NotNull JSImportHandler importHandler,
                                                                @Nullable String text,
                                                                @NotNull PsiElement thisElement) {
    if (text == null) return ContainerUtil.emptyList();
    final JSTypeResolveResult result = importHandler.resolveName(text, thisElement);
    if (result.hasElements()) {
      List<JSClass> resultClasses = ContainerUtil.newSmartList();
      for (PsiElement element : result.getElements()) {
        if (element instanceof JSClass) {
          resultClasses.add((JSClass)element);
        }
      }

      if (resultClasses.size() > 0) return resultClasses;
    }
    return ContainerUtil.emptyList();
  }

  @Nullable
  private static JSType getReturnType(@Nullable JSType type) {
    return type instanceof JSFunctionTypeImpl ? ((JSFunctionTypeImpl)type).getReturnType() : type;
  }

  /** Whether a function type is a mixin constructor: its only parameter is a rest parameter of type any[]. */
  public static boolean isMixinConstructor(@NotNull com.intellij.lang.javascript.psi.JSFunctionType type) {
    List<com.intellij.lang.javascript.psi.JSParameterTypeDecorator> parameters = type.getParameters();
    if (parameters.size() != 1 || !parameters.get(0).isRest()) return false;
    JSType restType = parameters.get(0).getSimpleType();
    return restType != null && JSTypeUtils.isAnyType(JSTypeUtils.getIndexableComponentType(restType));
  }

  private static boolean isFunctionType(JSType type) {
    JSFunctionTypeImpl jsType = asFunctionType(type);
    return jsType != null;
  }

  /**
   * Outcome of resolving one heritage expression: candidate constructor types, a class found
   * directly, an error kind, and optionally the expression's own type.
   */
  public static class ClassExpressionResolve {
    @Nullable
    public final Collection<JSType> types;
    @Nullable
    public final JSClass resolveElement;
    @Nullable
    public final Errors constructorError;

    /** The type the resolved expression evaluates to (the constructor), where it was asked for. */
    @Nullable
    public final JSType constructorType;

    /**
     * Leaves constructorType null; only resolveReferenceListMember fills it.
     */
    public ClassExpressionResolve(@Nullable Collection<JSType> types, @Nullable JSClass resolve, @Nullable Errors constructorError) {
      this(types, resolve, constructorError, null);
    }

    public ClassExpressionResolve(@Nullable Collection<JSType> types, @Nullable JSClass resolve, @Nullable Errors constructorError,
                                  @Nullable JSType constructorType) {
      this.types = types;
      this.resolveElement = resolve;
      this.constructorError = constructorError;
      this.constructorType = constructorType;
    }

    public boolean hasError() {
      return constructorError != null && constructorError != Errors.NO_ERROR;
    }
  }
}

/*
 * Resolves the expressions of an ES6 or TypeScript heritage list (such as an extends clause) to
 * the JSClass elements they denote. Plain references are first resolved by name through the import
 * handler, with a direct class lookup as fallback outside TypeScript. Any other expression, or one
 * whose name does not resolve, is resolved by evaluating its type and choosing a constructor
 * signature whose type parameter count equals the expression's type argument count. The classes
 * come from that signature's return type. The per-element type analysis is cached under CACHE_KEY
 * and also reports errors: a cycle back to the owning class, a missing constructor, a type
 * argument count mismatch, or overloads that return different types.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ReferenceListStub;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSReferenceListImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ReferenceListImpl extends JSReferenceListImpl<ES6ReferenceListStub> implements ES6ReferenceList {
  /**
   * Keeps only concrete function types, so that getConstructorSignatureType can cast each survivor
   * to JSFunctionTypeImpl and read its return type.
   */
  public static final Condition<JSType> FUNCTION_TYPE_FILTER = new Condition<JSType>() {
    @Override
    public boolean value(JSType type) {
      return type instanceof JSFunctionTypeImpl;
    }
  };
  /**
   * Shared result for elements with no evaluable type; its collection is null, so callers must
   * check the error before they read the second component.
   */
  public static final Pair<Errors, Collection<JSType>> NO_CONSTRUCTOR = Pair.create(Errors.NO_CONSTRUCTOR, (Collection<JSType>)null);
  public static final Pair<Errors, Collection<JSType>> CIRCLE_ERROR = Pair.create(Errors.CIRCLE, (Collection<JSType>)null);
  public static final Key<ParameterizedCachedValue<Pair<Errors, Collection<JSType>>, PsiElement>> CACHE_KEY = Key.create("ES6.Ref.list");
  /**
   * Computes the cached analysis for one element: it reports a cycle first, then the constructor
   * signature check, and NO_CONSTRUCTOR when no type is found, all invalidated by the type
   * invalidation dependency.
   */
  public static final ParameterizedCachedValueProvider<Pair<Errors, Collection<JSType>>, PsiElement> CACHED_VALUE_PROVIDER =
    new ParameterizedCachedValueProvider<Pair<Errors, Collection<JSType>>, PsiElement>() {
      @Override
      @Nullable
      public CachedValueProvider.Result<Pair<Errors, Collection<JSType>>> compute(PsiElement expressionToResolve) {
        // The evaluated type of the element, passed through JSTypeUtils.getValuableType before it
        // is inspected.
        JSType type = JSTypeUtils.getValuableType(getExpressionType(expressionToResolve));
        if (type instanceof JSNamedType) {
          Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(type);
          // The element's parent is taken as the reference list and the grandparent as the
          // declaring class, so an element resolving to that class or to one of its non-interface
          // ancestors is reported as a circular definition.
          PsiElement refList = expressionToResolve.getParent();
          if (refList != null) {
            PsiElement parentClass = refList.getParent();
            if (matchCycleDefs(elements, parentClass, ContainerUtil.<PsiElement>newHashSet())) {
              return CachedValueProvider.Result.create(CIRCLE_ERROR, JSTypeUtils.getTypeInvalidationDependency());
            }
          }
        }
        if (type != null) {
          Pair<Errors, Collection<JSType>> pair = getConstructorSignatureType(type, expressionToResolve);
          return CachedValueProvider.Result.create(pair, JSTypeUtils.getTypeInvalidationDependency());
        }
        return CachedValueProvider.Result.create(NO_CONSTRUCTOR, JSTypeUtils.getTypeInvalidationDependency());
      }
    };

  private class ExpressionsHolder {
    private JSExpression[] myExpressions = null;

    JSExpression[] get() {
      if (myExpressions == null) {
        myExpressions = getExpressions();
      }
      return myExpressions;
    }
  }

  public ES6ReferenceListImpl(final ASTNode node) {
    super(node);
  }

  public ES6ReferenceListImpl(final ES6ReferenceListStub stub) {
    super(stub);
  }

  @Override
  @NotNull
  public JSExpression[] getNotQualifiedNameExpressions() {
    // When a stub records that no such expressions exist, the AST is not loaded and an empty array
    // is returned.
    ES6ReferenceListStub stub = getStub();
    if (stub == null || stub.hasNotQualifiedNameExpressions()) {
      JSExpression[] expressions = getExpressions();
      if (expressions.length == 0) {
        return JSExpression.EMPTY_ARRAY;
      }
      List<JSExpression> result = ContainerUtil.newSmartList();
      for (JSExpression expression : expressions) {
        // Keeps every expression that is not an accurate reference expression, for example a call
        // expression, because those cannot be resolved from reference text alone.
        if (!(expression instanceof JSReferenceExpression) || !JSSymbolUtil.isAccurateReferenceExpression((JSReferenceExpression)expression)) {
          result.add(expression);
        }
      }
      if (result.size() == 0) {
        return JSExpression.EMPTY_ARRAY;
      }
      return result.toArray(new JSExpression[result.size()]);
    }
    return JSExpression.EMPTY_ARRAY;
  }

  @Override
  @NotNull
  public JSClass[] getReferencedClasses() {
    // Both sources feed resolution: reference texts go by name first, and the non-qualified
    // expressions go straight to type-based resolution.
    String[] texts = getReferenceTexts();
    JSExpression[] notQualifiedExpressions = getNotQualifiedNameExpressions();
    if (texts.length == 0 && notQualifiedExpressions.length == 0) {
      return JSClass.EMPTY_ARRAY;
    }

    JSImportHandler importHandler = getImportHandler();
    Collection<PsiElement> notClassesOrNotResolved = ContainerUtil.newSmartList(notQualifiedExpressions);
    Collection<JSClass> supers = new ArrayList<JSClass>(texts.length);
    // Expressions are fetched lazily, at most once, and only when some text fails to resolve by
    // name.
    JSExpression[] expressions = null;

    for (String text : texts) {
      Collection<JSClass> classes = ES6ReferenceListImpl.resolveTextReferenceClasses(importHandler, text, this);
      if (classes.isEmpty() && !DialectDetector.isTypeScript(this)) {
        classes = resolveDirectlyToClasses(text);
      }
      if (classes.size() > 0) {
        supers.addAll(classes);
      }
      else {
        if (expressions == null) {
          expressions = getExpressions();
        }
        // With a single expression it is taken as the unresolved one without comparing text; with
        // several, every expression whose text equals the failed text is queued, duplicates
        // included.
        if (expressions.length == 1) {
          notClassesOrNotResolved.add(expressions[0]);
        }
        else {
          for (JSExpression expression : expressions) {
            if (text.equals(expression.getText())) {
              notClassesOrNotResolved.add(expression);
            }
          }
        }
      }
    }

    // Each queued element adds classes only when its type analysis ends with NO_ERROR; failed ones
    // are silently skipped.
    for (PsiElement element : notClassesOrNotResolved) {
      resolveExpression(element, supers);
    }

    return supers.isEmpty() ? JSClass.EMPTY_ARRAY : ContainerUtil.toArray(supers, new JSClass[supers.size()]);
  }

  private void resolveExpression(PsiElement element, Collection<JSClass> supers) {
    Pair<Errors, Collection<JSType>> pair = resolveExpression(element);
    if (pair.first != Errors.NO_ERROR) {
      return;
    }
    // Taking the first matched signature is enough, because getConstructorSignatureType returns
    // NO_ERROR with several matches only when their return types are equivalent.
    JSType functionType = ContainerUtil.getFirstItem(pair.second);
    JSType returnType = getReturnType(functionType);
    Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(returnType);
    for (PsiElement psiElement : elements) {
      if (psiElement instanceof JSClass) {
        supers.add((JSClass)psiElement);
      }
    }
  }

  @Nullable
  private static JSType getReturnType(@Nullable JSType type) {
    // Non-function types are returned unchanged, so a type that is already the instance type
    // resolves directly.
    return type instanceof JSFunctionTypeImpl ? ((JSFunctionTypeImpl)type).getReturnType() : type;
  }

  @Nullable
  public static JSType getExpressionType(PsiElement element) {
    JSType type = null;
    if (element instanceof JSExpression) {
      // Expressions use the full expression type evaluator, while other PSI elements use the
      // element type lookup; a null evaluation result yields null.
      JSTypeEvaluationResult typeResult = JSTypeEvaluator.getExpressionType((JSExpression)element);
      if (typeResult != null) {
        type = typeResult.getType();
      }
    }
    else {
      type = JSTypeUtils.getTypeOfElement(element);
    }
    return type;
  }

  @NotNull
  public static Pair<Errors, Collection<JSType>> resolveExpression(@NotNull final PsiElement expression) {
    // The result is cached on the element itself under CACHE_KEY, with the element also passed as
    // the provider parameter, so repeated calls reuse one analysis until types are invalidated.
    Pair<Errors, Collection<JSType>> parameterizedCachedValue =
      CachedValuesManager.getManager(expression.getProject()).getParameterizedCachedValue(
        expression,
        CACHE_KEY,
        CACHED_VALUE_PROVIDER,
        false,
        expression);
    assert parameterizedCachedValue != null;
    return parameterizedCachedValue;
  }

  @NotNull
  public static Pair<Errors, Collection<JSType>> getConstructorSignatureType(@Nullable JSType type, @NotNull PsiElement element) {

    if (type == null) {
      return NO_CONSTRUCTOR;
    }

    // Every failing branch returns the original non-null type as a singleton collection alongside
    // the error, so callers can still report which type failed.
    Collection<JSType> allFunctionTypes = JSTypeUtils.getFunctionType(type, true);
    if (allFunctionTypes.isEmpty()) {
      return Pair.create(Errors.NO_CONSTRUCTOR, ContainerUtil.createMaybeSingletonList(type));
    }

    Collection<JSType> types = ContainerUtil.filter(allFunctionTypes, FUNCTION_TYPE_FILTER);
    if (types.isEmpty()) {
      return Pair.create(Errors.NO_CONSTRUCTOR, ContainerUtil.createMaybeSingletonList(type));
    }

    Collection<JSType> matched = ContainerUtil.newSmartList();

    // Elements that are not expressions are treated as having zero type arguments, so only
    // constructors without type parameters can match for them.
    List<JSType> argumentsForExpression = ContainerUtil.emptyList();
    if (element instanceof JSExpression) {
      argumentsForExpression = TypeScriptGenericTypesEvaluator.getTypeArgumentsForExpression((JSExpression)element, null);
    }
    int argSize = argumentsForExpression.size();
    // Example: for an expression with one type argument, such as Base<string>, a signature with no
    // type parameters is rejected and one with a single type parameter is kept; signatures without
    // a return type are always rejected.
    for (JSType constructorType : types) {
      JSType returnType = ((JSFunctionTypeImpl)constructorType).getReturnType();
      if (returnType != null && argSize == getParameterListSize(constructorType)) {
        matched.add(constructorType);
      }
    }

    if (matched.isEmpty()) {
      return Pair.create(Errors.NO_COUNT_TYPE_ARGUMENTS, ContainerUtil.createMaybeSingletonList(type));
    }
    else if (matched.size() > 1) {
      // Several matching signatures are accepted only if every return type after the first is
      // equivalent to the first; the first mismatch yields MANY_CONSTRUCTORS_WITH_DIFF_TYPES.
      JSType item = getReturnType(ContainerUtil.getFirstItem(matched));
      assert item != null;
      boolean isFirst = true;
      for (JSType jsType : matched) {
        if (isFirst) {
          isFirst = false;
          continue;
        }
        if (!item.isEquivalentTo(getReturnType(jsType), null)) {
          return Pair.create(Errors.MANY_CONSTRUCTORS_WITH_DIFF_TYPES, ContainerUtil.createMaybeSingletonList(type));
        }
      }
    }
    return Pair.create(Errors.NO_ERROR, matched);
  }

  private static int getParameterListSize(JSType constructorType) {
    // The count comes from the type parameter list of the signature's source element; a missing
    // source element or a missing list counts as zero type parameters.
    PsiElement sourceElement = constructorType.getSource().getSourceElement();
    if (sourceElement == null) {
      return 0;
    }
    // The cast requires each signature's source element to own a type parameter list, otherwise a
    // ClassCastException is thrown.
    TypeScriptTypeParameterListOwner owner = ((TypeScriptTypeParameterListOwner)sourceElement);
    TypeScriptTypeParameterList list = owner.getTypeParameterList();
    if (list == null) {
      return 0;
    }
    return list.getTypeParameters().length;
  }

  /**
   * Depth-first search of the given elements and their superclass chains for an element equivalent
   * to toFind, sharing one visited set across the recursion.
   */
  private static boolean matchCycleDefs(@NotNull Collection<? extends PsiElement> elements,
                                               @Nullable PsiElement toFind,
                                               @NotNull Collection<PsiElement> visited) {
    if (!elements.isEmpty() && toFind != null) {
      for (PsiElement element : elements) {
        // Meeting an element a second time also counts as a cycle, which stops the recursion on
        // self-referencing hierarchies.
        if (!visited.add(element)) return true;// dead cycle
        if (element.isEquivalentTo(toFind)) {
          return true;
        }
        if (element instanceof JSClass) {
          JSClass jsClass = (JSClass)element;
          // Interfaces are not expanded, so only class inheritance chains are followed.
          if (!jsClass.isInterface()) {
            JSClass[] classes = jsClass.getSuperClasses();
            if (classes.length > 0) {
              boolean b = matchCycleDefs(ContainerUtil.newArrayList(classes), toFind, visited);
              if (b) return true;
            }
          }
        }
      }
    }
    return false;
  }

  @Override
  @NotNull
  public Collection<Pair<JSExpression, Collection<JSClass>>> getResolvedExpressions() {
    JSExpression[] expressions = getExpressions();
    if (expressions.length == 0) return ContainerUtil.emptyList();

    JSImportHandler handler = getImportHandler();
    List<Pair<JSExpression, Collection<JSClass>>> resolvedList = ContainerUtil.newSmartList();
    for (JSExpression expression : expressions) {
      // Only accurate reference expressions are tried by name; everything else, and names that
      // resolve to no class, falls through to type-based resolution.
      if (isAccurateRefExpression(expression)) {

        String text = expression.getText();
        Collection<JSClass> classes = resolveTextReferenceClasses(handler, text, this);
        if (classes.isEmpty() && !DialectDetector.isTypeScript(this)) {
          classes = resolveDirectlyToClasses(text);
        }

        if (classes.size() > 0) {
          resolvedList.add(Pair.create(expression, classes));
          continue;
        }
      }
      List<JSClass> expectedClasses = ContainerUtil.newSmartList();
      resolveExpression(expression, expectedClasses);
      // A pair is added even when no class was found, so the result holds one entry per
      // expression, in source order.
      resolvedList.add(Pair.create(expression, expectedClasses));
    }
    return resolvedList;
  }

  @NotNull
  public static Collection<JSClass> resolveTextReferenceClasses(@NotNull final JSImportHandler importHandler,
                                                                @Nullable final String text,
                                                                @NotNull final PsiElement thisElement) {
    if (text == null) return ContainerUtil.emptyList();
    // Resolves the text in the scope of thisElement and keeps only JSClass elements; a null text,
    // or a name that resolves to no class, gives an empty list.
    JSTypeResolveResult result = importHandler.resolveName(text, thisElement);
    if (result.hasElements()) {
      List<JSClass> resultClasses = ContainerUtil.newSmartList();
      for (PsiElement element : result.getElements()) {
        if (element instanceof JSClass) {
          resultClasses.add((JSClass)element);
        }
      }

      if (resultClasses.size() > 0) {
        return resultClasses;
      }
    }
    return ContainerUtil.emptyList();
  }
}

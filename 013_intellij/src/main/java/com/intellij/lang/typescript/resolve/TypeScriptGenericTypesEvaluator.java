/*
 * Works out which concrete types stand in for TypeScript type parameters and substitutes them into
 * member, call and constructor types, extending the base JavaScript evaluator. Arguments come from
 * explicit call type arguments, from matching argument expressions against generic parameter
 * types, from the qualifier's type arguments, and from walking extends and implements lists up to
 * the class that declares the generic member. The results are collected in JSTypeSubstitutor maps
 * from parameter name to type and applied with JSTypeUtils.applyGenericArguments. The class keeps
 * no mutable state; a single shared instance is used, and most helpers are static.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.JavaScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGenericTypesEvaluator extends JSGenericTypesEvaluator {

  /**
   * Shared instance handed out by getInstance; the evaluator keeps no fields, so one instance
   * serves every caller.
   */
  private static final TypeScriptGenericTypesEvaluator INSTANCE = new TypeScriptGenericTypesEvaluator();

  /**
   * Protected rather than private, so subclasses can still be created while other callers go
   * through getInstance.
   */
  protected TypeScriptGenericTypesEvaluator() {
  }

  public static TypeScriptGenericTypesEvaluator getInstance() {
    return INSTANCE;
  }

  /**
   * Collects the names of the type parameters declared by a generic owner, or returns an empty set
   * for any other element, including null. reorderByDependencies uses the set to tell the
   * function's own type parameters apart from unrelated generic names.
   */
  @NotNull
  private static Set<String> getGenericNames(@Nullable PsiElement resolvedFunction) {
    if (resolvedFunction instanceof TypeScriptTypeParameterListOwner) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(resolvedFunction);
      return Arrays.stream(parameters).map(p -> p.getName()).collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  /**
   * Records under the argument index ownName each of the given type-parameter names that appears
   * anywhere inside the parameter type. For example, the type (x: T) => U with names {T, U} at
   * index 1 adds T and U under key 1.
   */
  private static void addGenericDependencyFromType(@NotNull Set<String> names,
                                                   @NotNull MultiMap<Integer, String> results,
                                                   int ownName,
                                                   @Nullable JSType type) {
    if (type == null) return;
    new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSTypeImpl(JSType type) {
        if (type instanceof JSGenericParameterImpl && names.contains(((JSGenericParameterImpl)type).getName())) {
          results.putValue(ownName, ((JSGenericParameterImpl)type).getName());
        }
      }
    }.visitJSType(type);
  }

  /**
   * Returns a permutation of the argument indices 0..length-1, sorted with a comparator that
   * places one index before another when their parameter types mention a shared type-parameter
   * name. Arguments beyond the parameter list get no dependency entries.
   */
  @NotNull
  private static Integer[] reorderByDependencies(@NotNull JSExpression[] arguments,
                                                 @NotNull List<JSType> parameterTypes,
                                                 @NotNull Set<String> names) {
    final int length = arguments.length;
    final Integer[] result = new Integer[length];
    final MultiMap<Integer, String> results = new MultiMap<>();

    // Starts from the identity order; only indices that have a declared parameter type contribute
    // dependency entries.
    for (int i = 0; i < length; i++) {
      result[i] = i;
      if (i < parameterTypes.size()) {
        addGenericDependencyFromType(names, results, i, parameterTypes.get(i));
      }
    }
    // The comparator never returns 0. Pairs with no shared name always compare as 1, so their
    // relative order is left to the sort algorithm.
    Arrays.sort(result, (r1, r2) -> {
      final Collection<String> all1 = results.get(r1);
      final Collection<String> all2 = results.get(r2);

      return all1.stream().anyMatch(i1 -> all2.contains(i1)) ? -1 : 1;
    });
    return result;
  }

  /**
   * Infers candidate types for each type parameter by matching every argument's type against its
   * parameter type. The multimap keeps all candidates per name, so callers can see conflicts.
   * Arguments are visited in the order from reorderByDependencies, and unique bindings found so
   * far are fed into later parameter types.
   */
  @Override
  @NotNull
  public MultiMap<String, JSType> inferGenericArgumentsFromCall(List<JSType> parameterTypes,
                                                                final JSExpression[] arguments,
                                                                int callArgumentToSkip,
                                                                PsiElement resolvedFunction) {
    Set<String> names = getGenericNames(resolvedFunction);
    Integer[] newIndices = reorderByDependencies(arguments, parameterTypes, names);

    final MultiMap<String, JSType> genericArguments = MultiMap.createSmart();
    // Holds only names that currently have exactly one candidate. Applying it to later parameters
    // lets, for example, T inferred from the first argument make a callback parameter (x: T) => U
    // concrete before U is matched.
    final JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    ProcessingContext processingContext = new ProcessingContext();
    // matchGenericTypes in the base class writes its findings into the multimap stored under this
    // key, which is why the loop reads genericArguments after each match.
    processingContext.put(ourGenericArgumentsMapKey, genericArguments);

    for (int i = 0; i < arguments.length; i++) {
      int j = newIndices[i];
      // The index is compared after reordering, so the skipped argument is excluded by its
      // original position, not by its place in the loop.
      if (j == callArgumentToSkip) continue;
      // Stops the whole loop at the first reordered index that has no parameter type, for example
      // an extra argument passed to a non-rest function.
      if (j >= parameterTypes.size()) {
        break;
      }
      JSType paramType = parameterTypes.get(j);
      // A typeof type is replaced by the type it refers to, so generic parameters inside that type
      // can be seen and matched.
      if (paramType instanceof JSTypeofTypeImpl) {
        paramType = paramType.substitute();
      }
      if (!substitutor.isEmpty()) {
        paramType = JSTypeUtils.applyGenericArguments(paramType, substitutor, true);
      }
      // Arguments whose parameter type is already fully concrete are never evaluated, which avoids
      // computing expression types that could not add a binding.
      if (JSTypeUtils.hasGenericParameter(paramType)) {
        JSExpression argument = arguments[j];
        JSType exprType = getParameterExpressionType(argument);

        // For TypeScript-sourced argument types, implicit (inferred) parts become any, so only
        // explicitly typed parts constrain the type parameters.
        if (exprType != null && exprType.getSource().isTypeScript()) {
          exprType = getExplicitTypeOrAny(argument, exprType);
        }

        matchGenericTypes(processingContext, exprType, paramType, resolvedFunction);

        for (Map.Entry<String, Collection<JSType>> entry : genericArguments.entrySet()) {
          final String key = entry.getKey();
          final Collection<JSType> types = entry.getValue();

          // Only unambiguous names feed the running substitutor. If T has candidates string and
          // number, it stays unbound for later parameters. putIfAbsent keeps the first unique
          // binding even if a later pass would produce another.
          if (types.size() == 1) {
            substitutor.putIfAbsent(key, types.iterator().next());
          }
        }
      }
    }
    return genericArguments;
  }

  /**
   * Specialises a member's type using the expression it is accessed through. For example, a method
   * returning T, read through a qualifier of type Box<string>, yields string. Polymorphic this
   * types are replaced by the qualifier's type first.
   */
  @Override
  @NotNull
  public JSType evaluateGenericsFromQualifier(@NotNull JSType type,
                                              @NotNull JSExpression qualifier,
                                              @NotNull JSExpression methodExpression) {
    // TypeScript-sourced types skip the base JavaScript evaluation; others get it first and then
    // go through the same TypeScript handling.
    if (!type.getSource().isTypeScript()) {
      type = super.evaluateGenericsFromQualifier(type, qualifier, methodExpression);
    }

    final boolean hasGenerics = JSTypeUtils.hasGenericParameter(type);
    final boolean hasThisGenericType = JSTypeUtils.hasThisGenericType(type);
    // A type with no generics and no this type is returned as is, unless it is resolvable and its
    // resolution is missing or local. Those cases still go through qualifier substitution.
    if (!hasGenerics && !hasThisGenericType) {
      if (!(type instanceof JSResolvableType)) return type;
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();
      if (resolvedType != null && !resolvedType.isLocal()) return type;
    }

    JSType rawQualifier = JSResolveUtil.getExpressionJSType(qualifier);

    if (rawQualifier != null && hasThisGenericType) {
      type = evaluateThisType(type, rawQualifier);
    }

    // The source element of the member's type identifies the declaring class, which
    // getTypeSubstitutorFromQualifierType walks towards.
    final PsiElement sourceElement = type.getSource().getSourceElement();
    type = evaluateGenericsFromQualifierType(type, rawQualifier, sourceElement, methodExpression);

    return type;
  }

  /**
   * A record type can stand in for this only when it was built from a class expression; other
   * record qualifiers leave the this type untouched.
   */
  private static boolean isApplicableRecordTypeForThis(@NotNull JSRecordType recordType) {
    final PsiElement sourceElement = recordType.getSource().getSourceElement();
    return sourceElement instanceof JSClassExpression;
  }

  /**
   * Rewrites every polymorphic this type inside the hierarchy of the given type into the
   * qualifier's type, subject to isApplicableRecordTypeForThis for record qualifiers.
   */
  private static JSType evaluateThisType(@NotNull JSType type, @NotNull final JSType qualifierType) {
    return type.transformTypeHierarchy(jsType -> {
      if (jsType instanceof TypeScriptGenericThisTypeImpl) {
        if (!(qualifierType instanceof JSRecordType) || isApplicableRecordTypeForThis((JSRecordType)qualifierType)) {
          return qualifierType;
        }
      }
      return jsType;
    });
  }

  /**
   * Builds a substitutor from the recursively expanded qualifier type and applies it only when
   * non-empty. A null type or qualifier returns the type unchanged, which is why a non-null type
   * always gives a non-null result.
   */
  @Contract("!null,_,_,_ -> !null")
  private static JSType evaluateGenericsFromQualifierType(@Nullable JSType type, @Nullable JSType qualifierType, @Nullable PsiElement sourceElement, @NotNull JSExpression methodExpression) {
    if (type != null && qualifierType != null) {
      JSTypeSubstitutor substitutor = getTypeSubstitutorFromQualifierType(TypeScriptTypeRelations.expandTypeRecursive(qualifierType), sourceElement, methodExpression);
      if (!substitutor.isEmpty()) {
        type = JSTypeUtils.applyGenericArguments(type, substitutor);
      }
    }
    return type;
  }

  /**
   * Derives parameter-name bindings from a qualifier type. The branches handle intersections,
   * generic instantiations, record types and this types. The remaining code then maps the
   * qualifier's type arguments through the class hierarchy up to the class that declares
   * sourceElement.
   */
  @NotNull
  private static JSTypeSubstitutor getTypeSubstitutorFromQualifierType(@NotNull JSType qualifierType,
                                                                       @Nullable PsiElement sourceElement, @Nullable PsiElement place) {
    JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
    qualifierType = JSTypeUtils.unwrapDecorations(qualifierType);
    // Each member of an intersection contributes its own bindings, merged in order, and the result
    // is returned without the hierarchy walk below.
    if (qualifierType instanceof JSIntersectionTypeImpl) {
      for (JSType typeToProcess : ((JSIntersectionTypeImpl)qualifierType).getTypes()) {
        JSTypeSubstitutor candidate = getTypeSubstitutorFromQualifierType(typeToProcess, sourceElement, place);
        substitutor.putAll(candidate);
      }
      return substitutor;
    }
    else if (qualifierType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)qualifierType;
      Map<String, JSType> outerArguments = genericType.getOuterArguments();
      // Outer arguments carry bindings of enclosing generic scopes. They seed the substitutor
      // before the hierarchy walk adds the class's own parameters.
      if (outerArguments != null) {
        substitutor.putAll(outerArguments);
      }
      // A generic instantiation over a this type is rebuilt over the substituted this type, so the
      // qualified-name lookup below sees a real class name.
      if (genericType.getType() instanceof TypeScriptGenericThisTypeImpl) {
        qualifierType = new JSGenericTypeImpl(genericType.getSource(), genericType.getType().substitute(), genericType.getArguments(),
                                              genericType.getOuterArguments());
      }
    }
    else if (qualifierType instanceof JSRecordType) {
      // For a record type, the declared shape of its source is rebuilt (object type literal, class
      // or object literal). It is then compared with the actual record to read off the values that
      // generic parameters took.
      final PsiElement qualifierSource = qualifierType.getSource().getSourceElement();
      JSType objectType = null;
      if (qualifierSource instanceof TypeScriptObjectType) {
        objectType = TypeScriptTypeParser.buildTypeFromTypeScript(((TypeScriptObjectType)qualifierSource));
      }
      else if (qualifierSource instanceof JSClass) {
        objectType = TypeScriptTypeParser.buildTypeFromClass((JSClass)qualifierSource, false);
      }
      else if (qualifierSource instanceof JSObjectLiteralExpression) {
        objectType = JSResolveUtil.getExpressionJSType((JSExpression)qualifierSource);
      }
      if (objectType != null) {
        MultiMap<String, JSType> generics = findGenericsTypeValues(qualifierType, objectType);
        // Non-empty matches are collapsed by intersectGenerics into single bindings and returned
        // at once; the class-hierarchy walk is not needed for record qualifiers.
        if (!generics.isEmpty()) {
          JSTypeSubstitutor candidate = intersectGenerics(generics, sourceElement, null);
          substitutor.putAll(candidate);
          return substitutor;
        }
      }
    }
    else if (qualifierType instanceof TypeScriptGenericThisTypeImpl) {
      qualifierType = qualifierType.substitute();
    }

    // When the qualifier is an unbound type parameter, its constraint is used instead. For
    // example, a qualifier T extends Box<string> is treated as Box<string>.
    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
    if (arguments == null && qualifierType instanceof JSGenericParameterImpl) {
      final JSType constraintType = ((JSGenericParameterImpl)qualifierType).getConstraintType();
      if (constraintType != null) {
        qualifierType = constraintType;
        arguments = JSTypeUtils.getGenericTypeArguments(qualifierType);
      }
    }
    // The walk runs only for a known member and either a generic type with a resolvable qualified
    // name or a plain JSTypeImpl. The && binds tighter than ||, so a JSTypeImpl qualifier
    // qualifies even without type arguments.
    final boolean needSubstitution = sourceElement != null && (arguments != null && JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false) != null || qualifierType instanceof JSTypeImpl);
    if (needSubstitution) {
      // The class declaring the member is the target of the walk; members outside any class get no
      // hierarchy-based bindings.
      JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(sourceElement, JSClass.class);
      if (parentClass != null) {
        Collection<JSClass> qualifierClasses = getQualifierClasses(qualifierType, place);
        for (JSClass qualifierClass : qualifierClasses) {
          // Explicit type arguments win. Otherwise an instance-context type such as a bare class
          // reference falls back to the class's parameter defaults via
          // getArgumentsListForQualifierType.
          final List<JSType> argumentsList = arguments != null && !arguments.isEmpty() ? arguments : getArgumentsListForQualifierType(qualifierType, qualifierClass);
          Ref<JSTypeSubstitutor> ref = Ref.create(substitutor);
          processClassWithGenericArguments(qualifierClass, argumentsList, parentClass, ref);
          // The walk may store null in the ref when no bindings could be formed, so the previous
          // substitutor is kept in that case.
          if (!ref.isNull()) substitutor = ref.get();
        }
      }
    }
    return substitutor;
  }

  /**
   * Gives default types for each type parameter of qualifierClass, but only when the qualifier is
   * a JSTypeImpl in instance context. Any other case yields an empty list, which leaves the
   * class's own parameters unbound.
   */
  @NotNull
  private static List<JSType> getArgumentsListForQualifierType(@NotNull JSType qualifierType, @NotNull JSClass qualifierClass) {
    if (isInstanceJSTypeImpl(qualifierType)) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(qualifierClass);
      if (parameters.length > 0) {
        return Arrays.stream(parameters).map(JSGenericTypesEvaluator::getTypeParameterDefaultType).collect(Collectors.toList());
      }
    }
    return ContainerUtil.emptyList();
  }

  private static boolean isInstanceJSTypeImpl(@NotNull JSType qualifierType) {
    return qualifierType instanceof JSTypeImpl && ((JSTypeImpl)qualifierType).getTypeContext().toJSContext() == JSContext.INSTANCE;
  }

  /**
   * Runs the hierarchy walk from aClass towards requiredParentClass, starting with an empty ref,
   * and applies whatever bindings it produced to appliedGenerics.
   */
  @NotNull
  public static JSType processClassWithGenericArguments(@Nullable final JSClass aClass,
                                                        @NotNull final List<JSType> typeArgumentsList,
                                                        @Nullable final JSClass requiredParentClass,
                                                        @NotNull JSType appliedGenerics) {
    Ref<JSTypeSubstitutor> substitutor = Ref.create();
    processClassWithGenericArguments(aClass, typeArgumentsList, requiredParentClass, substitutor);
    return JSTypeUtils.applyGenericArguments(appliedGenerics, substitutor.get());
  }

  /**
   * Entry point that starts the walk with an empty visited set.
   */
  public static void processClassWithGenericArguments(@Nullable JSClass contextClass,
                                                      @NotNull List<JSType> typeArgumentsList,
                                                      @Nullable JSClass expectedGenericOwnerClass,
                                                      @NotNull Ref<JSTypeSubstitutor> substitutor) {
    processClassWithGenericArguments(contextClass, typeArgumentsList, expectedGenericOwnerClass, substitutor, ContainerUtil.newHashSet());
  }

  /**
   * Walks from contextClass through its extends and implements references until it reaches a class
   * equivalent to expectedGenericOwnerClass. At each step the type arguments are translated into
   * that class's parameters, and the final mapping is stored in the ref. Returns false when the
   * search should stop (owner found or a class revisited) and true when the caller may try other
   * branches.
   */
  public static boolean processClassWithGenericArguments(@Nullable JSClass contextClass,
                                                         @NotNull List<JSType> typeArgumentsList,
                                                         @Nullable JSClass expectedGenericOwnerClass,
                                                         @NotNull Ref<JSTypeSubstitutor> substitutor,
                                                         @NotNull Set<JSClass> visitedClasses) {
    if (contextClass instanceof TypeScriptTypeParameterListOwner && expectedGenericOwnerClass != null) {
      // Reached the owner: its parameters are bound to the arguments carried down to here. For
      // example, Box<T> reached with [string] gives T to string.
      if (contextClass.isEquivalentTo(expectedGenericOwnerClass)) {
        final JSTypeSubstitutor genericArguments =
          getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)contextClass, typeArgumentsList);
        final JSTypeSubstitutor oldSubstitutor = substitutor.get();
        // Entries already in the ref are copied over the new mapping, so bindings gathered earlier
        // are kept alongside the owner's. If no mapping could be formed, null is stored.
        if (oldSubstitutor != null && genericArguments != null) {
          genericArguments.putAll(oldSubstitutor);
        }
        substitutor.set(genericArguments);
        return false;
      }

      Collection<Pair<JSReferenceListMember, Collection<JSClass>>> superReferences = ContainerUtil.newArrayList();
      final JSReferenceList extendsList = contextClass.getExtendsList();
      final JSReferenceList implementsList = contextClass.getImplementsList();
      if (extendsList != null) {
        superReferences.addAll(extendsList.getResolvedExpressions());
      }
      if (implementsList != null) {
        superReferences.addAll(implementsList.getResolvedExpressions());
      }
      if (!superReferences.isEmpty()) {
        // Binds contextClass's own parameters to the incoming arguments, so references like
        // extends Base<T[]> can be expressed in the caller's terms. This is null when the incoming
        // list is empty.
        Map<String, JSType> typeArguments =
          getSubstitutorForTypeArguments((TypeScriptTypeParameterListOwner)contextClass, typeArgumentsList);

        for (Pair<JSReferenceListMember, Collection<JSClass>> reference : superReferences) {
          // References that resolved to no class cannot lead to the owner and are skipped.
          if (reference.second.isEmpty()) continue;
          List<JSType> superclassTypeArguments = getTypeArgumentsForDeclarations(reference.first.getTypeArguments(), typeArguments);
          for (JSClass jsSuperClass : reference.second) {
            // Only branches that lead to the expected owner are descended, which keeps unrelated
            // interfaces out of the walk.
            if (JSInheritanceUtil.isParentClass(jsSuperClass, expectedGenericOwnerClass, false)) {
              // A class reached a second time ends the whole search, which stops cyclic
              // hierarchies from recursing forever.
              if (!visitedClasses.add(jsSuperClass)) return false;
              if (!processClassWithGenericArguments(jsSuperClass, superclassTypeArguments, expectedGenericOwnerClass, substitutor, visitedClasses)) {
                return false;
              }
            }
          }
        }
      }
      return true;
    }
    return true;
  }

  /**
   * Turns written type-argument declarations into types and rewrites them in terms of the supplied
   * bindings. For example, the declaration T[] with T mapped to number yields number[]. A null map
   * leaves the built types as they are.
   */
  @NotNull
  public static List<JSType> getTypeArgumentsForDeclarations(@NotNull JSTypeDeclaration[] declarations,
                                                             @Nullable Map<String, JSType> typeArguments) {
    List<JSType> mappedArguments = ContainerUtil.newSmartList();
    for (JSTypeDeclaration typeArgument: declarations) {
      JSType expandedType = TypeScriptTypeParser.buildTypeFromTypeScript(
        typeArgument
      );
      if (typeArguments != null) {
        expandedType = JSTypeUtils.applyGenericArguments(expandedType, typeArguments);
      }
      mappedArguments.add(expandedType);
    }
    return mappedArguments;
  }

  /**
   * Returns null when the given type carries no generic arguments, so callers can tell "not
   * generic" from "generic with no bindings".
   */
  @Nullable
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterListOwner typeParameterListOwner,
                                                                 @Nullable JSType genericType) {

    List<JSType> arguments = JSTypeUtils.getGenericTypeArguments(genericType);
    return arguments == null ? null : getSubstitutorForTypeArguments(typeParameterListOwner, arguments);
  }

  /**
   * Null owner gives null; otherwise defers to the owner's parameter list.
   */
  @Nullable
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterListOwner typeParameterListOwner,
                                                                 @NotNull List<JSType> typeArgumentsList) {

    if (typeParameterListOwner == null) return null;

    return getSubstitutorForTypeArguments(typeParameterListOwner.getTypeParameterList(), typeArgumentsList);
  }

  /**
   * Returns null when there are no arguments or the owner declares no parameter list,
   * distinguishing those cases from an empty mapping.
   */
  @Nullable
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@Nullable TypeScriptTypeParameterList typeParameterList,
                                                                 @NotNull List<JSType> typeArgumentsList) {
    if (!typeArgumentsList.isEmpty() && typeParameterList != null) {
      TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
      return getSubstitutorForTypeArguments(parameters, typeArgumentsList);
    }
    return null;
  }

  /**
   * Binds parameters to arguments by position, falling back to each parameter's default when the
   * argument is missing or null. For example, parameters <K, V = string> with [number] give K to
   * number and V to V's default. Unnamed parameters are skipped, and empty input gives an empty
   * substitutor.
   */
  @NotNull
  public static JSTypeSubstitutor getSubstitutorForTypeArguments(@NotNull TypeScriptTypeParameter[] parameters,
                                                                 @NotNull List<JSType> typeArgumentsList) {
    if (typeArgumentsList.size() != 0 && parameters.length != 0) {
      final JSTypeSubstitutor genericArguments = new JSTypeSubstitutor();
      for (int i = 0; i < parameters.length; i++) {
        TypeScriptTypeParameter parameter = parameters[i];

        JSType type = null;
        if (typeArgumentsList.size() > i) {
          type = typeArgumentsList.get(i);
        }
        if (type == null) {
          type = getTypeParameterDefaultType(parameter);
        }

        final String name = parameter.getName();
        if (name != null) {
          genericArguments.put(name, type);
        }
      }
      return genericArguments;
    }
    return new JSTypeSubstitutor();
  }

  /**
   * Extends the base evaluation with explicit call type arguments, and with super-constructor
   * calls that must see the type arguments written in the class's extends clause.
   */
  @Override
  @Nullable
  public JSType evaluateGenerics(@Nullable JSType type,
                                 @Nullable JSExpression methodExpression,
                                 @Nullable PsiElement resolvedFunction,
                                 @Nullable GenericErrorReporter reporter,
                                 int paramToSkip) {

    if (!canHaveGenericParameters(type)) return type;
    if (methodExpression != null) {
      PsiElement callExpression = methodExpression.getParent();
      // The call expression is the method expression's parent. The returned map is null when the
      // resolved function declares no type parameters.
      final Map<String, JSType> map = addExplicitGenericArgumentsFromCall(resolvedFunction, callExpression, null);

      if (isConstructorSuperCall(resolvedFunction, methodExpression)) {
        final TypeScriptClass tsClass = PsiTreeUtil.getStubOrPsiParentOfType(methodExpression, TypeScriptClass.class);
        if (tsClass != null && resolvedFunction instanceof TypeScriptFunction) {
          final JSReferenceList list = tsClass.getExtendsList();
          if (list != null) {
            // An indirect super constructor takes its type arguments from the first extends entry.
            // For example, class C extends Base<string> binds the constructor's parameters to
            // [string], merged into the explicit map.
            if (tsClass.getIndirectSuperConstructors().contains(resolvedFunction)) {
              final JSExpression element = ArrayUtil.getFirstElement(list.getExpressions());
              final List<JSType> typesForGenerics = element != null ?
                                                    getTypeArgumentsForDeclarations(
                                                      TypeScriptPsiUtil.getNestedTypeArguments(element.getParent()),
                                                      null
                                                    )
                                                   : ContainerUtil.emptyList();
              TypeScriptFunction tsFunction = (TypeScriptFunction)resolvedFunction;
              final JSTypeSubstitutor argumentsFromSuper = getSubstitutorForTypeArguments(tsFunction, typesForGenerics);
              if (map != null && argumentsFromSuper != null) {
                map.putAll(argumentsFromSuper);
              }
            }
            else {
              // Otherwise the type is rewritten by walking from the calling class to the class
              // declaring the constructor, with no starting arguments.
              JSClass parentClass = PsiTreeUtil.getStubOrPsiParentOfType(resolvedFunction, JSClass.class);
              type = processClassWithGenericArguments(tsClass, ContainerUtil.emptyList(), parentClass, type);
            }
          }
        }
      }

      type = JSTypeUtils.applyGenericArguments(type, map, false, reporter);
    }

    return super.evaluateGenerics(type, methodExpression, resolvedFunction, reporter, paramToSkip);
  }

  /**
   * Combines bindings for a member used at a place, in this order: the caller's substitutor, types
   * inferred from the call's arguments, bindings from the qualifier, and explicit call type
   * arguments. Later sources are merged over earlier ones. Non-qualified members or a missing
   * place yield the shared empty substitutor.
   */
  @NotNull
  public JSTypeSubstitutor getTypeSubstitutorForMember(@Nullable PsiElement member,
                                                       @Nullable PsiElement place,
                                                       @Nullable JSType qualifierType,
                                                       @Nullable final JSTypeSubstitutor additionalSubstitutor) {

    // Proxy elements are replaced by the element they point to, so the checks below see the real
    // declaration and its type parameters.
    if (member instanceof TypeScriptProxyImplicitElement) {
      member = ((TypeScriptProxyImplicitElement)member).getExplicitElement();
    }
    if (place != null && member instanceof JSQualifiedNamedElement) {
      JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
      if (additionalSubstitutor != null) {
        substitutor.putAll(additionalSubstitutor);
      }
      final PsiElement parent = place.getParent();
      // Inference from arguments is only meaningful when the place is the callee of a call and the
      // member declares type parameters.
      final boolean isFunctionCallContext = (parent instanceof JSCallExpression) && member instanceof TypeScriptTypeParameterListOwner;
      if (isFunctionCallContext) {
        final JSTypeSubstitutor candidate = inferGenericTypesForCall(member, (JSCallExpression)parent, null);
        candidate.forEach((key, value) -> {
          // Any candidates are dropped so they cannot overwrite a more useful binding from another
          // source.
          if (!(value instanceof JSAnyType)) {
            substitutor.put(key, value);
          }
        });
      }
      if (qualifierType != null) {
        JSTypeSubstitutor candidate = getTypeSubstitutorFromQualifierType(qualifierType, member, place);
        substitutor.putAll(candidate);
      }
      if (isFunctionCallContext) {
        // Explicit arguments, for example f<number>(...), are merged last so they take precedence
        // over inferred and qualifier bindings.
        substitutor.putAll(addExplicitGenericArgumentsFromCall(member, parent, substitutor));
      }
      return substitutor;
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * TypeScript-only variant keyed by a reference expression. For calls it uses the first signature
   * chosen by TypeScriptSignatureChooser, together with that signature's substitutor, instead of
   * the given member.
   */
  @NotNull
  public JSTypeSubstitutor getTypeSubstitutorForMember(@Nullable JSElement member, @NotNull PsiElement place) {
    if (member != null && DialectDetector.isTypeScript(member) && place instanceof JSReferenceExpression) {
      final JSReferenceExpression referenceExpression = (JSReferenceExpression)place;
      final JSExpression qualifier = referenceExpression.getQualifier();
      JSType qualifierType = null;
      if (qualifier != null) {
        qualifierType = JSResolveUtil.getExpressionJSType(qualifier);
      }

      if (referenceExpression.getParent() instanceof JSCallExpression) {
        List<JSFunctionWithSubstitutor> elements = TypeScriptSignatureChooser.getFunctionElementsWithCheckParameterTypes(referenceExpression);
        JSFunctionWithSubstitutor functionWithSubstitutor = ContainerUtil.getFirstItem(elements);
        if (functionWithSubstitutor != null) {
          final JSFunctionItem functionItem = functionWithSubstitutor.myFunctionItem;
          final JSTypeSubstitutor additionalSubstitutor = functionWithSubstitutor.myTypeSubstitutor;

          return getTypeSubstitutorForMember(functionItem, place, qualifierType, additionalSubstitutor);
        }
      }

      return getTypeSubstitutorForMember(member, place, qualifierType, null);
    }
    return JSTypeSubstitutor.EMPTY;
  }

  /**
   * True only for super(...) calls whose target resolves to a constructor.
   */
  private static boolean isConstructorSuperCall(final PsiElement resolveResult, final PsiElement callExpression) {
    return callExpression instanceof JSSuperExpression && callExpression.getParent() instanceof JSCallExpression &&
           resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor();
  }

  /**
   * Evaluates an argument's type under the PARAMETER_TYPE evaluation guard; the result is null
   * when the guard skips evaluation. Several evaluated variants are merged into a composite type
   * whose source is strict only if every part is strict.
   */
  @Nullable
  public static JSType getParameterExpressionType(@NotNull JSExpression expression) {
    Ref<JSTypeEvaluationResult> exprTypeRef = Ref.create(null);
    JSTypeEvaluator.processWithEvaluationGuard(
      expression,
      JSEvaluateContext.JSEvaluationPlace.PARAMETER_TYPE,
      e -> exprTypeRef.set(JSTypeEvaluator.getExpressionType(e))
    );

    JSTypeEvaluationResult result = exprTypeRef.get();
    if (result == null) {
      return null;
    }

    List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    if (results.size() <= 1) {
      //common use case: we have 0 or 1 variant to evaluate, so avoid creating composite types
      return JSTypeUtils.getValuableType(result.getType());
    }

    List<JSType> types = ContainerUtil.newArrayList();
    JSTypeSource source = null;

    // Variants without a valuable type are dropped. For example, three variants of which one
    // yields null give a two-part composite.
    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
      JSType type = JSTypeUtils.getValuableType(element.getType());
      if (type != null) {
        types.add(type);
        JSTypeSource typeSource = type.getSource();
        source = source == null ? typeSource : JSTypeSourceFactory.copyTypeSource(source, source.isStrict() && typeSource.isStrict());
      }
    }

    if (types.size() <= 1) {
      return ContainerUtil.getFirstItem(types);
    }
    return new JSCompositeTypeImpl(source == null ? JSTypeSource.EMPTY_TS : source, types);
  }

  /**
   * Writes explicit type arguments into the map by position. When some arguments are written but
   * one is missing, that parameter gets its default. An existing entry is overwritten only by a
   * non-null type, so f() with no written arguments keeps earlier bindings and adds null only for
   * unbound names.
   */
  public static void fillExplicitGenericArguments(@NotNull TypeScriptTypeParameter[] typeParameters,
                                                  @NotNull JSTypeDeclaration[] typeArguments,
                                                  @NotNull Map<String, JSType> genericArguments) {
    if (typeParameters.length == 0) return;

    for (int i = 0; i < typeParameters.length; i++) {
      TypeScriptTypeParameter parameter = typeParameters[i];

      final JSTypeDeclaration typeArgument = typeArguments.length > i ? typeArguments[i] : null;
      JSType type = typeArgument != null ? TypeScriptTypeParser.buildTypeFromTypeScript(
        typeArgument
      ) : null;
      if (typeArguments.length > 0 && type == null) {
        type = getTypeParameterDefaultType(parameter);
      }

      final String name = parameter.getName();
      if (name != null && (!genericArguments.containsKey(name) || type != null)) {
        genericArguments.put(name, type);
      }
    }
  }

  /**
   * Builds a new substitutor from the given one and adds the explicit type arguments of the call
   * for the function's own parameters. It also adds new-expression type arguments for the
   * enclosing class's parameters. Non-generic targets return a new substitutor built from the
   * input, or null when the input is null.
   */
  @Contract("_,_,!null -> !null")
  public static JSTypeSubstitutor addExplicitGenericArgumentsFromCall(final PsiElement resolveResult,
                                                                      final PsiElement callExpression,
                                                                      @Nullable final JSTypeSubstitutor genericArguments) {
    if (!(resolveResult instanceof TypeScriptTypeParameterListOwner)) {
      return genericArguments == null ? null : new JSTypeSubstitutor(genericArguments);
    }

    final JSTypeSubstitutor substitutor = genericArguments == null ? new JSTypeSubstitutor() : new JSTypeSubstitutor(genericArguments);

    TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)resolveResult).getTypeParameterList();
    if (typeParameterList != null) {
      final TypeScriptTypeParameter[] typeParameters = typeParameterList.getTypeParameters();

      JSTypeDeclaration[] typeArguments = TypeScriptPsiUtil.getNestedTypeArguments(callExpression);
      fillExplicitGenericArguments(typeParameters, typeArguments, substitutor);
    }
    final JSClass clazz = PsiTreeUtil.getStubOrPsiParentOfType(resolveResult, JSClass.class);
    if (clazz instanceof TypeScriptTypeParameterListOwner) {
      final TypeScriptTypeParameter[] typeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(clazz);
      if (typeParameters.length > 0) {
        JSTypeDeclaration[] typeArguments = TypeScriptPsiUtil.getNewExpressionTypeArguments(callExpression);
        fillExplicitGenericArguments(typeParameters, typeArguments, substitutor);
      }
    }

    return substitutor;
  }

  @NotNull
  public static List<JSType> getArgumentTypesForSignatureChecking(@NotNull JSCallExpression callExpression) {
    return getArgumentTypesForSignatureChecking(callExpression.getArguments());
  }

  /**
   * The dialect of the first argument decides for all arguments. TypeScript arguments get implicit
   * parts replaced by any, others fall back to any only when untyped. An empty array gives an
   * empty list.
   */
  @NotNull
  public static List<JSType> getArgumentTypesForSignatureChecking(JSExpression[] arguments) {
    if (arguments.length == 0) return ContainerUtil.emptyList();
    DialectOptionHolder holder = DialectDetector.dialectOfElement(ArrayUtil.getFirstElement(arguments));
    final boolean isTypeScript = holder != null && holder.isTypeScript;
    List<JSType> argumentTypes = ContainerUtil.newSmartList();
    for (JSExpression expression : arguments) {
      JSType type = getParameterExpressionType(expression);
      argumentTypes.add(isTypeScript ? getExplicitTypeOrAny(expression, type) : type != null ? type : JSAnyType.get(expression, false));
    }
    return argumentTypes;
  }

  /**
   * A missing type becomes any for the expression; otherwise implicit parts of the type become
   * any.
   */
  @NotNull
  public static JSType getExplicitTypeOrAny(@NotNull JSExpression expression, @Nullable JSType jsType) {
    jsType = jsType == null ? JSAnyType.get(expression, false) : JSTypeUtils.replaceImplicitTypesWithAny(jsType);
    return jsType;
  }

  /**
   * Resolves the qualifier type's qualified name from the location of its source element and keeps
   * only class results. It gives an empty list when the name or source element is missing.
   */
  @NotNull
  public static Collection<JSClass> getQualifierClasses(@Nullable JSType qualifierType, @Nullable PsiElement place) {
    if (qualifierType == null) return ContainerUtil.emptyList();
    final JSTypeSource source = qualifierType.getSource();
    String type = JSTypeUtils.getQualifiedNameMatchingType(qualifierType, false);
    PsiElement element = source.getSourceElement();
    if (type == null || element == null) return ContainerUtil.emptyList();

    final Collection<? extends PsiElement> elements = getElementsForQualifierClassName(type, element, place);
    final List<JSClass> result = ContainerUtil.newSmartList();
    for (PsiElement psiElement : elements) {
      if (psiElement instanceof JSClass) {
        result.add((JSClass)psiElement);
      }
    }
    return result;
  }

  @NotNull
  private static Collection<? extends PsiElement> getElementsForQualifierClassName(@NotNull String type,
                                                                                   @NotNull PsiElement element,
                                                                                   @Nullable PsiElement place) {
    // Plain JavaScript places referring to non-TypeScript or predefined library elements are
    // resolved through global type lookup; everything else goes through TypeScript module
    // resolution from the element.
    boolean isJSPlace = place != null && !DialectDetector.isTypeScript(place);
    if (isJSPlace && (!DialectDetector.isTypeScript(element) || JSCorePredefinedLibrariesProvider.isLibraryElement(element))) {
      return JavaScriptQualifiedItemProcessor.resolveGlobalTypeElementsByName(type, place);
    }

    JSTypeResolveResult resolveResults = TypeScriptImportHandler.getInstance().resolveMainElementName(type, element);
    return resolveResults.getElements();
  }

  @NotNull
  public static List<JSType> buildGenericParameters(@NotNull TypeScriptTypeParameter[] parameters) {
    return buildGenericParameters(parameters, false);
  }

  /**
   * Creates one generic parameter type per named type parameter, carrying its constraint. callEnv
   * is passed through to each created parameter.
   */
  @NotNull
  public static List<JSType> buildGenericParameters(@NotNull TypeScriptTypeParameter[] parameters, boolean callEnv) {
    List<JSType> generics = ContainerUtil.newArrayList();

    for (TypeScriptTypeParameter parameter : parameters) {
      TypeScriptType constraint = parameter.getTypeConstraint();
      JSType constraintType = null;

      if (constraint != null) {
        constraintType = TypeScriptTypeParser.buildTypeFromTypeScript(constraint);
      }

      final String name = parameter.getName();
      if (name != null) {
        generics.add(new JSGenericParameterImpl(name, JSTypeSourceFactory.createTypeSource(parameter, true), constraintType, callEnv));
      }
    }

    return generics;
  }

  @NotNull
  public static JSType applyTypeScriptGenericArguments(@NotNull JSFunctionTypeImpl functionType,
                                                       @NotNull JSCallExpression callExpression) {
    return applyTypeScriptGenericArguments(functionType,
                                           callExpression.getMethodExpression(),
                                           callExpression instanceof JSNewExpression,
                                           TypeScriptPsiUtil.getNestedTypeArguments(callExpression));
  }

  /**
   * For new expressions on TypeScript classes, the return type is wrapped as a generic instance of
   * the class before evaluation. Parameter defaults collected during wrapping are applied
   * afterwards, so they fill only what evaluation left unbound.
   */
  @NotNull
  public static JSType applyTypeScriptGenericArguments(@NotNull final JSFunctionTypeImpl functionType,
                                                       @Nullable final JSExpression methodExpression, boolean isNewExpression,
                                                       @NotNull final JSTypeDeclaration[] typeArguments) {
    PsiElement sourceElement = functionType.getSource().getSourceElement();
    final JSTypeSubstitutor defaultParamsSubstitutor = new JSTypeSubstitutor();
    final JSType resultType = isNewExpression && sourceElement instanceof TypeScriptClass ?
                              wrapNewExpressionReturnTypeWithGenerics(functionType, defaultParamsSubstitutor, typeArguments) : functionType;
    JSType evaluatedType = getInstance().evaluateGenerics(resultType, methodExpression, sourceElement);
    return JSTypeUtils.applyGenericArguments(evaluatedType, defaultParamsSubstitutor);
  }

  @NotNull
  private static JSType wrapNewExpressionReturnTypeWithGenerics(@NotNull JSFunctionTypeImpl functionType,
                                                                @NotNull final JSTypeSubstitutor defaultParamsSubstitutor,
                                                                @NotNull final JSTypeDeclaration[] typeArguments) {
    PsiElement sourceElement = functionType.getSource().getSourceElement();
    JSType returnType = functionType.getReturnType();

    TypeScriptTypeParameter[] typeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(sourceElement);

    // Wrapping happens only for a generic class whose return type is named. Otherwise the function
    // type is returned unchanged.
    if (typeParameters.length > 0 && returnType instanceof JSNamedType) {

      List<JSType> defaultGenerics;
      // With no written type arguments, each parameter's default goes into the substitutor, and
      // the return type is parameterised by the parameters themselves, for example Box<T>.
      // evaluateGenerics can then bind T from the constructor arguments before defaults apply.
      if (typeArguments.length == 0) {
        Arrays.stream(typeParameters).forEach(el -> {
          JSType type = defaultParamsSubstitutor.put(el.getName(), getTypeParameterDefaultType(el));
        });
        defaultGenerics = buildGenericParameters(typeParameters);
      }
      else {
        // With written arguments, for example new Box<string>(), the return type uses those types
        // directly. The substitutor is still empty here, so no rewriting takes place.
        defaultGenerics = getTypeArgumentsForDeclarations(typeArguments, defaultParamsSubstitutor);
      }

      JSGenericTypeImpl newReturnType = new JSGenericTypeImpl(functionType.getSource(), returnType, defaultGenerics);
      JSFunctionTypeImpl impl = new JSFunctionTypeImpl(functionType.getSource(), functionType.getParameters(), newReturnType);
      return impl;
    }
    return functionType;
  }

  /**
   * Bindings of genericOwner's parameters as seen from contextClass, found by walking from
   * contextClass with no starting arguments. Owners without type parameters, and walks that
   * produced no mapping, give the shared empty substitutor.
   */
  @NotNull
  public static JSTypeSubstitutor getTypeSubstitutorForExtendClass(@NotNull final JSClass contextClass, @NotNull final JSClass genericOwner) {
    if (!(genericOwner instanceof TypeScriptTypeParameterListOwner)) return JSTypeSubstitutor.EMPTY;
    TypeScriptTypeParameterList typeParameterList = ((TypeScriptTypeParameterListOwner)genericOwner).getTypeParameterList();
    if (typeParameterList == null) return JSTypeSubstitutor.EMPTY;
    final TypeScriptTypeParameter[] parameters = typeParameterList.getTypeParameters();
    if (parameters.length <= 0) return JSTypeSubstitutor.EMPTY;

    final Ref<JSTypeSubstitutor> substitutor = Ref.create(new JSTypeSubstitutor());
    processClassWithGenericArguments(contextClass, ContainerUtil.emptyList(), genericOwner, substitutor);
    final JSTypeSubstitutor result = substitutor.get();
    return result == null ? JSTypeSubstitutor.EMPTY : result;
  }
}

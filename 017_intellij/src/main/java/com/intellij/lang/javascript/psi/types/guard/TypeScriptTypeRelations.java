/*
 * Decides how TypeScript types relate (subtype, assignable, comparable, subset or derived) and
 * rewrites types by expanding aliases, filtering union members, turning literal enums into unions
 * of their members and stripping decorators. Several relation checks first split unions member by
 * member and then reduce to isTypeRelatedTo, which normalizes wrapped, exotic and widening literal
 * types before calling isDirectlyAssignableType on its first argument. Alias expansion walks a
 * type recursively, carrying a set of resolved type ids that detects cycles and caps depth. The
 * public expansion entry point caches its result on the type through a local type key and a
 * resolved flag. All members are static and most take an optional ProcessingContext, which
 * isTypeSubtypeOf requires to already hold the subtyping marker.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.types.JSAliasTypeImpl;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSExoticStringLiteralType;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSKeyofType;
import com.intellij.lang.javascript.psi.types.JSLiteralType;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeComparingCache;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.lang.javascript.psi.types.JSWrapperType;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptMappedJSTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.resolve.TypeScriptTypeHelper;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeRelations {
  //Number of visited types after which alias expansion is treated as an infinite type substitution.
  public static final int INFINITE_SUBSTITUTION_LIMIT = 50;
  /**
   * Key under which expandAndOptimizeTypeRecursive caches the expanded form of a type, read back
   * before any new expansion.
   */
  private static final JSType.LocalTypeKey EXPAND_TYPE_KEY = JSType.createLocalTypeKey("expand.type.recursive");
  /**
   * Key for the cached enum-values union built by getAsUnionTypeIfEnumWithLiterals.
   */
  private static final JSType.LocalTypeKey ENUM_VALUES_UNION_TYPE_KEY = JSType.createLocalTypeKey("enum.values.union.type");
  /**
   * Set on an expansion result so that passing it back in returns it at once instead of expanding
   * again.
   */
  private static final Key<Boolean> IS_EXPANDED = Key.create("type.is.expanded");
  /**
   * Set on generic types whose arguments have been expanded, whether the type was rebuilt or found
   * unchanged.
   */
  private static final Key<Boolean> ARGUMENTS_ARE_EXPANDED = Key.create("generic.arguments.are.expanded");

  /**
   * Is the first type derived from the second type?
   */
  public static boolean isTypeDerivedFrom(@Nullable JSType source,
                                          @Nullable JSType target,
                                          @NotNull ProcessingContext subtypingContext) {
    // A union source is derived only if every member is, so an empty source union counts as
    // derived. Sources are split before targets, so for union-to-union each source member needs
    // some matching target member.
    if (source instanceof JSUnionType) {
      return StreamEx.of(((JSUnionType)source).getTypes()).allMatch(el -> isTypeDerivedFrom(el, target, subtypingContext));
    }
    // An empty target union matches nothing and yields false.
    if (target instanceof JSUnionType) {
      return StreamEx.of((((JSUnionType)target).getTypes())).anyMatch(el -> isTypeDerivedFrom(source, el, subtypingContext));
    }
    // Primitives are compared by class assignability, with the primitive as base and the target as
    // the type checked, rather than by subtyping.
    if (source instanceof JSPrimitiveType) {
      return hasBaseType((JSNamedType)source, target);
    }
    // isTypeSubtypeOf asserts that the context already holds the subtyping marker, so callers must
    // set it before reaching here.
    return isTypeSubtypeOf(source, target, subtypingContext);
  }

  /**
   * Works only on named types, or on intersections containing them.
   * <p>
   * Returns true if toCheck is class-assignable to base.
   */
  public static boolean hasBaseType(@NotNull JSNamedType base, @Nullable JSType toCheck) {
    if (toCheck instanceof JSNamedType) {
      return TypeScriptTypeHelper.areNamedTypesClassAssignable(base, (JSNamedType)toCheck).isAssignable();
    }
    // Any member of the intersection having the base is enough; unions and all other types give
    // false.
    if (toCheck instanceof JSIntersectionTypeImpl) {
      return StreamEx.of(((JSIntersectionTypeImpl)toCheck).getTypes()).anyMatch(el -> hasBaseType(base, el));
    }
    return false;
  }


  /**
   * @see TypeScriptTypeRelations#isTypeSubsetOf
   * @see TypeScriptTypeRelations#isTypeDerivedFrom
   */
  public static boolean isTypeSubtypeOf(@Nullable JSType source,
                                        @Nullable JSType target,
                                        @NotNull ProcessingContext processingContext) {
    // Null on either side is never a subtype, unlike isTypeSubsetOf where two nulls count as a
    // subset.
    if (source == null || target == null) return false;
    assert processingContext.get(JSTypeComparingCache.SUBTYPING_CONTEXT) != null;
    // Arguments are swapped so that target.isDirectlyAssignableType(source) is asked, i.e. whether
    // source can be assigned to target.
    return isTypeRelatedTo(target, source, processingContext);
  }

  public static boolean areTypesComparable(@Nullable JSType type1,
                                           @Nullable JSType type2,
                                           @Nullable ProcessingContext context) {
    // Comparability in either direction is enough.
    return isTypeComparableTo(type1, type2, context) || isTypeComparableTo(type2, type1, context);
  }

  public static boolean isTypeComparableTo(@Nullable JSType source,
                                           @Nullable JSType target,
                                           @Nullable ProcessingContext context) {
    // A source union is comparable when any member is; only when none is does control fall through
    // to the whole-type check below.
    if (source instanceof JSUnionType) {
      for (JSType sourceSubType : ((JSUnionType)source).getTypes()) {
        if (isTypeComparableTo(sourceSubType, target, context)) {
          return true;
        }
      }
    }
    else if (target instanceof JSUnionType) {
      // Target members are tested with isTypeRelatedTo directly rather than by recursion, so
      // unions nested inside the target are not split further.
      for (JSType targetSubType : ((JSUnionType)target).getTypes()) {
        if (isTypeRelatedTo(source, targetSubType, context)) {
          return true;
        }
      }
    }

    // Also reached when no union member matched, giving the whole types one last direct check.
    return isTypeRelatedTo(source, target, context);
  }

  /**
   * Works like real type.isAssignableTo(target).
   */
  public static boolean isTypeAssignableTo(@Nullable JSType source,
                                           @Nullable JSType target,
                                           @Nullable ProcessingContext context) {
    // Swapped like isTypeSubtypeOf, asking target.isDirectlyAssignableType(source), but without
    // requiring the subtyping marker and accepting a null context.
    return isTypeRelatedTo(target, source, context);
  }

  /**
   * Attempts to determine whether source is narrowing of target, or the same.
   */
  public static boolean isTypeSubsetOf(@Nullable JSType source, @Nullable JSType target, @Nullable ProcessingContext context) {
    // Two nulls count as a subset of each other; a single null never does.
    if (source == null || target == null) {
      return source == target;
    }
    final JSType sourceCanonical = getCanonicalType(source);
    final JSType targetCanonical = getCanonicalType(target);

    // Decoration and exotic string literal forms are removed first, so a decorated type equals its
    // plain original here.
    if (sourceCanonical.isEquivalentTo(targetCanonical, context)) {
      return true;
    }
    // A non-union target matches only by equivalence; a union target matches when source, or every
    // member of a source union, is one of its members.
    if (targetCanonical instanceof JSUnionType) {
      return isTypeSubsetOfUnionType(sourceCanonical, (JSUnionType)targetCanonical, context);
    }
    return false;
  }

  public static JSType getCanonicalType(@Nullable JSType type) {
    // Decoration is dropped before literal canonicalization, so a decorated exotic literal ends up
    // as its simple literal type.
    if (type instanceof JSDecoratedType) {
      type = ((JSDecoratedType)type).getOriginalType();
    }
    return getCanonicalTypeForExoticLiterals(type);
  }

  @Contract("!null->!null")
  public static JSType getCanonicalTypeForExoticLiterals(@Nullable JSType type) {
    // Exotic string literals are compared as their simple literal form; every other type,
    // including null, passes through.
    if (type instanceof JSExoticStringLiteralType) {
      return ((JSExoticStringLiteralType)type).asSimpleLiteralType();
    }
    return type;
  }

  /** Whether the type is of the class, or a union every member of which is (an empty union counts). */
  public static boolean isTypeOrUnionOf(@Nullable JSType expressionJSType, @NotNull Class<? extends JSType> expectedType) {
    if (expressionJSType == null) return false;
    if (expectedType.isInstance(expressionJSType)) return true;
    return expressionJSType instanceof JSUnionType && ((JSUnionType)expressionJSType).getTypes().stream().allMatch(expectedType::isInstance);
  }

  public static boolean isTypeRelatedTo(@Nullable JSType source, @Nullable JSType target, @Nullable ProcessingContext context) {
    // Both sides are normalized by getRegularTypeOfLiteralType, so a literal that may widen is
    // compared as a non-widening literal. A null source gives false; a null target is passed on as
    // null.
    return source != null && getRegularTypeOfLiteralType(source).isDirectlyAssignableType(getRegularTypeOfLiteralType(target), context);
  }

  public static boolean typeMaybeAssignableTo(@Nullable JSType source, @Nullable JSType target, @Nullable ProcessingContext context) {
    // One assignable member of a source union suffices, so a union is maybe assignable when any
    // case could be; an empty union yields false.
    if (source instanceof JSUnionType) {
      return ((JSUnionType)source).getTypes().stream().anyMatch(el -> typeMaybeAssignableTo(el, target, context));
    }
    return isTypeAssignableTo(source, target, context);
  }

  /** Attempts to determine whether every type in source is included in target */
  public static boolean isTypeSubsetOfUnionType(@NotNull JSType source,
                                                @NotNull JSUnionType target,
                                                @Nullable ProcessingContext context) {
    final List<JSType> types = target.getTypes();
    // Every member of a source union must be found, so an empty source union is a subset of any
    // union.
    if (source instanceof JSUnionType) {
      final List<JSType> subTypes = ((JSUnionType)source).getTypes();
      for (JSType type : subTypes) {
        if (!containsType(types, type, context)) {
          return false;
        }
      }
      return true;
    }
    else {
      return (containsType(types, source, context));
    }
  }

  public static boolean containsType(@NotNull List<? extends JSType> types,
                                     @NotNull JSType sourceType,
                                     @Nullable ProcessingContext context) {
    // Membership means equivalence after canonicalizing both sides, not identity, so a decorated
    // member still matches its undecorated form.
    return types.stream().anyMatch(el -> getCanonicalType(el).isEquivalentTo(getCanonicalType(sourceType), context));
  }

  /**
   * Expands type aliases recursively and optimizes the resulting composite type; the result is cached on the type.
   */
  @Contract("!null -> !null; null -> null")
  public static JSType expandAndOptimizeTypeRecursive(@Nullable JSType type) {
    if (type == null) return null;
    // Utility types and results already flagged as expanded are returned as they are.
    if (type instanceof JSUtilType || type.getResolvedFlag(IS_EXPANDED) == Boolean.TRUE) {
      return type;
    }
    // A previously cached expansion for this type is reused.
    JSType expandedType = type.getResolvedFlag(EXPAND_TYPE_KEY);
    if (expandedType != null) {
      return expandedType;
    }
    // Aliases are expanded first and the outcome is then optimized if composite; a cyclic alias
    // comes back as any from the public expandAliasesRecursive.
    JSType after = JSCompositeTypeImpl.optimizeTypeIfComposite(expandAliasesRecursive(type));
    // Results containing a typeof type anywhere in a union, intersection or wrapper are returned
    // without being cached or flagged, so they are recomputed on every call.
    if (isInstanceOfOrUnionTypePart(after, JSTypeofTypeImpl.class)) {
      return after;
    }
    // The expansion is stored on the input type under EXPAND_TYPE_KEY, which the lookup above
    // reads on later calls.
    JSType result = type.getLocalCachedType(() -> after, EXPAND_TYPE_KEY);
    if (result instanceof JSUtilType) {
      return result;
    }
    // Flagging the result lets a later call with the expanded type itself return at once.
    result.setResolvedFlag(IS_EXPANDED, Boolean.TRUE);

    return result;
  }

  private static boolean isInstanceOfOrUnionTypePart(@NotNull JSType result,
                                                     @NotNull Class<? extends JSType> typeClass) {
    if (typeClass.isInstance(result)) {
      return true;
    }
    // Union and intersection members are searched recursively and wrappers are looked through to
    // their original type; an empty union or intersection gives false.
    if (result instanceof JSUnionOrIntersectionType) {
      final List<JSType> types = ((JSUnionOrIntersectionType)result).getTypes();
      return types.size() > 0 && types.stream().anyMatch(el -> isInstanceOfOrUnionTypePart(el, typeClass));
    }
    else if (result instanceof JSWrapperType) {
      return isInstanceOfOrUnionTypePart(((JSWrapperType)result).getOriginalType(), typeClass);
    }
    return false;
  }

  @Deprecated
  @Contract("!null->!null")
  public static JSType expandAliasesRecursive(@Nullable JSType originalType) {
    if (originalType == null) return null;

    // Each call starts with an empty visited set, so cycle detection covers this one expansion
    // only.
    JSType type = expandAliasesRecursive(originalType, null, ContainerUtil.newTroveSet());
    // A null from the private overload signals a cyclic or too-deep alias; it is replaced by any
    // carrying the original source, so non-null input never yields null.
    return type == null ? JSAnyType.get(originalType.getSource()) : type;
  }

  @NotNull
  public static JSType expandAliasesForGenericArguments(@NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      if (type.getResolvedFlag(ARGUMENTS_ARE_EXPANDED) == Boolean.TRUE) return type;

      List<JSType> oldArguments = ((JSGenericTypeImpl)type).getArguments();
      List<JSType> newArguments = ContainerUtil.map2List(oldArguments, TypeScriptTypeRelations::expandAndOptimizeTypeRecursive);
      // Identity comparison: when every argument expanded to the same instance, the original
      // generic is kept and flagged instead of building a new object.
      if (ContainerUtil.equalsIdentity(newArguments, oldArguments)) {
        type.setResolvedFlag(ARGUMENTS_ARE_EXPANDED, Boolean.TRUE);
        return type;
      }
      // Otherwise a new generic over the same base type is built and flagged; the input itself
      // stays unflagged.
      JSGenericTypeImpl expanded = new JSGenericTypeImpl(type.getSource(), ((JSGenericTypeImpl)type).getType(), newArguments);
      expanded.setResolvedFlag(ARGUMENTS_ARE_EXPANDED, Boolean.TRUE);
      return expanded;
    }
    else if (type instanceof JSUnionOrIntersectionType) {
      // Unions and intersections are rebuilt with each member handled the same way, so generics
      // nested in them get expanded arguments; other types pass through.
      return ((JSUnionOrIntersectionType)type).transformTypes(TypeScriptTypeRelations::expandAliasesForGenericArguments);
    }
    return type;
  }

  public static boolean isInstantiable(@NotNull JSType type) {
    // Only these four kinds count as instantiable; anything else, including generic types and
    // unions, gives false.
    return type instanceof JSKeyofType ||
           type instanceof TypeScriptMappedJSTypeImpl ||
           type instanceof JSGenericParameterImpl ||
           type instanceof TypeScriptConditionalTypeJSTypeImpl;
  }

  @Nullable //maybe null if TypeALias is recursive and it's impossible to make type for that alias
  private static JSType expandAliasesRecursive(@NotNull JSType originalType,
                                               @Nullable JSGenericTypeImpl genericOwner,
                                               @NotNull Set<JSResolvedTypeId> visited) {
    // Lets long expansions be cancelled through the platform progress machinery.
    ProgressManager.checkCanceled();
    // Depth guard: past the limit an error is logged and null returned, which the public overload
    // turns into any.
    if (visited.size() > INFINITE_SUBSTITUTION_LIMIT) {
      Logger.getInstance(TypeScriptTypeRelations.class)
        .error("Infinite type substitution " + originalType.getTypeText());
      return null;
    }
    // When the valuable type differs from the input, the input's id is recorded before following
    // it; meeting the same id again means a cycle and yields null.
    JSType valuableType = JSTypeUtils.getValuableType(originalType, false, false, false);
    if (valuableType != originalType) {
      if (!visited.add(originalType.getResolvedTypeId())) return null;
      return expandAliasesRecursive(valuableType, genericOwner, visited);
    }
    if (originalType instanceof JSDecoratedTypeImpl) {
      JSDecoratedTypeImpl decoratedType = ((JSDecoratedTypeImpl)originalType);
      JSType nestedType = decoratedType.getType();
      // The decorated type id is recorded before recursing. The decorated wrapper is rebuilt only
      // when the nested type actually changed.
      if (!visited.add(originalType.getResolvedTypeId())) return null;
      JSType expandedNested = expandAliasesRecursive(nestedType, genericOwner, visited);
      // A cyclic nested type makes the whole decorated type null.
      if (expandedNested == null) return null;
      return expandedNested == nestedType ? originalType :
             new JSDecoratedTypeImpl(originalType.getSource(), expandedNested, decoratedType.getDecorations());
    }

    if (originalType instanceof JSGenericTypeImpl) {
      PsiElement sourceElement = originalType.getSource().getSourceElement();
      // Generics whose source is a JSDoc comment skip this branch and fall through to the checks
      // below.
      if (!(sourceElement instanceof JSDocComment)) {
        JSType nestedType = ((JSGenericTypeImpl)originalType).getType();
        // The base type is expanded with this generic as owner, so an alias base can substitute
        // these type arguments; an unchanged base keeps the original generic instance.
        JSType expanded = expandAliasesRecursive(nestedType, (JSGenericTypeImpl)originalType, visited);
        return expanded == nestedType ? originalType : expanded;
      }
    }

    if (originalType instanceof JSResolvableType) {
      // Alias references are resolved and expanded, with the generic owner, if any, supplying type
      // arguments.
      return expandForSingleType((JSResolvableType)originalType, genericOwner, visited);
    }

    if (originalType instanceof JSUnionOrIntersectionType) {
      List<JSType> types = ((JSUnionOrIntersectionType)originalType).getTypes();
      if (!visited.add(originalType.getResolvedTypeId())) return null;
      // Each member gets its own copy of visited, so a type appearing under two sibling members is
      // not mistaken for a cycle, while ids from enclosing levels still are. Members expanding to
      // null are dropped.
      List<JSType> expandedTypes =
        ContainerUtil.mapNotNull(types, (el) -> expandAliasesRecursive(el, genericOwner, ContainerUtil.newTroveSet(visited)));
      int expandedSize = expandedTypes.size();
      // Example: A | B where A is a cyclic alias leaves one survivor, so B's expansion is returned
      // alone; two or more survivors are rebuilt and marked non-strict; none makes the whole type
      // null.
      if (types.size() != expandedSize) {
        if (expandedSize == 0) return null;
        if (expandedSize == 1) return expandedTypes.get(0);
        JSType result = createTypeBy(originalType, expandedTypes);
        return result.copyWithStrict(false);
      }
      // No member changed identity, so the original union or intersection is reused.
      if (ContainerUtil.equalsIdentity(types, expandedTypes)) {
        return originalType;
      }
      return createTypeBy(originalType, expandedTypes);
    }
    return originalType;
  }

  @NotNull
  private static JSType createTypeBy(@NotNull JSType originalType, @NotNull List<JSType> expandedTypes) {
    // Rebuilds a union or intersection of the same kind around the expanded members; any other
    // kind is returned as it was, ignoring the new members.
    if (originalType instanceof JSContextualUnionTypeImpl) {
      return new JSContextualUnionTypeImpl(originalType.getSource(), expandedTypes);
    }
    else if (originalType instanceof JSCompositeTypeImpl) {
      return new JSCompositeTypeImpl(originalType.getSource(), expandedTypes);
    }
    else if (originalType instanceof JSIntersectionTypeImpl) {
      return new JSIntersectionTypeImpl(originalType.getSource(), expandedTypes);
    }
    return originalType;
  }


  @Nullable
  private static JSType expandForSingleType(@NotNull JSResolvableType toApply,
                                            @Nullable JSGenericTypeImpl genericType,
                                            @NotNull Set<JSResolvedTypeId> expanded) {
    JSResolvedTypeInfo info = toApply.resolveType();
    TypeScriptTypeAlias alias = info.getDeclarationOfType(TypeScriptTypeAlias.class);
    // The reference is returned unchanged when it does not resolve to a type alias, when its
    // declarations are not all aliases of one name, or when no aliased type is known.
    if (alias == null) return toApply;
    if (!validateAliases(info, alias)) return toApply;
    JSType declaration = info.getAliasedType();
    if (declaration == null) return toApply;
    // For a generic reference, the alias type parameters are replaced by the reference's arguments
    // before expansion.
    if (genericType != null) {
      JSTypeSubstitutor generics = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(alias, genericType);
      declaration = JSTypeUtils.applyGenericArguments(declaration, generics);
    }

    // The id is recorded only after these checks; meeting it again inside the body means the alias
    // refers to itself, and the result is null.
    if (!expanded.add(toApply.getResolvedTypeId())) return null;
    // The owner is null because arguments have already been substituted into the body.
    JSType afterProcessing = expandAliasesRecursive(declaration, null, expanded);
    // Record and mapped results are wrapped in an alias type that keeps the reference, rebuilt as
    // a generic with its original arguments when needed, so the alias stays attached to its
    // expansion; other results are returned bare.
    if (afterProcessing instanceof JSRecordType || afterProcessing instanceof TypeScriptMappedJSTypeImpl) {
      JSType aliasType = toApply;
      if (genericType != null) {
        aliasType = new JSGenericTypeImpl(genericType.getSource(), aliasType, genericType.getArguments());
      }
      return new JSAliasTypeImpl(aliasType, afterProcessing, afterProcessing.getSource());
    }
    return afterProcessing;
  }

  // Valid only if every declaration is a type alias with the same name
  private static boolean validateAliases(@NotNull JSResolvedTypeInfo info,
                                         @NotNull TypeScriptTypeAlias alias) {
    final Collection<? extends PsiElement> declarations = info.getDeclarations();
    final String name = alias.getName();
    // A nameless alias is never valid; every declaration is compared by name with the given alias.
    if (name == null || declarations.stream()
      .anyMatch(e -> !(e instanceof TypeScriptTypeAlias) || !name.equals(((TypeScriptTypeAlias)e).getName()))) {
      return false;
    }
    return true;
  }

  @NotNull
  public static JSType filterType(@Nullable JSType type, @NotNull Predicate<? super JSType> filter, @NotNull PsiElement context) {
    // A missing type filters to never, with a source built from the context element.
    if (type == null) return new TypeScriptNeverJSTypeImpl(JSTypeSourceFactory.createTypeSource(context, true));
    if (type instanceof JSCompositeTypeImpl) {
      final List<JSType> types = ((JSCompositeTypeImpl)type).getTypes();
      final List<JSType> resultTypes = ContainerUtil.filter(types, el -> filter.apply(el));
      // When no member is removed the same instance is returned; otherwise the surviving members
      // are joined with getUnionType under the original source.
      return types.size() == resultTypes.size() ? type : getUnionType(resultTypes, type.getSource());
    }
    // A non-composite type is kept whole or replaced by never carrying its own source.
    return filter.apply(type) ? type : new TypeScriptNeverJSTypeImpl(type.getSource());
  }

  @Contract("!null -> !null")
  public static JSType getAsUnionTypeIfEnumWithLiterals(@Nullable JSType type) {
    // Only TypeScript resolvable types that resolve to an enum with literal member values are
    // converted; all others are returned unchanged.
    if (type instanceof JSResolvableType && type.isTypeScript()) {
      JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      if (info.isEnumWithLiteralValues()) {
        // The union is cached on the type under ENUM_VALUES_UNION_TYPE_KEY; when it cannot be
        // built, the type itself is what gets cached and returned.
        return type.getLocalCachedType(() -> {
          JSType result = createEnumValuesUnionType(type, info);
          return result == null ? type : result;
        }, ENUM_VALUES_UNION_TYPE_KEY);
      }
      return type;
    }
    return type;
  }

  @NotNull
  public static JSType getUnionType(@NotNull Collection<? extends JSType> resultTypes, @NotNull JSTypeSource source) {
    return JSCompositeTypeImpl.getCommonType(resultTypes, source, true);
  }

  @Contract("!null -> !null")
  public static JSType getRegularTypeOfLiteralType(@Nullable JSType valueType) {
    // Only one wrapper layer is removed before exotic literals are canonicalized.
    if (valueType instanceof JSWrapperType) {
      valueType = ((JSWrapperType)valueType).getOriginalType();
    }

    valueType = getCanonicalTypeForExoticLiterals(valueType);

    // A literal that may still widen is copied with widening switched off, so comparisons see the
    // literal itself; other types, including null, pass through.
    if (valueType instanceof JSLiteralType && ((JSLiteralType)valueType).allowWidening()) {
      return ((JSLiteralType)valueType).copyWithAllowWidening(false);
    }
    return valueType;
  }

  public static @Nullable JSType createEnumValuesUnionType(@NotNull JSType elementType, @NotNull JSResolvedTypeInfo resolvedType) {
    final TypeScriptEnum enumDeclaration = resolvedType.getDeclarationOfType(TypeScriptEnum.class);
    if (enumDeclaration == null) return null;
    final JSField[] members = enumDeclaration.getFields();
    // An enum with no fields gives null, as does a type that does not resolve to an enum.
    if (members.length == 0) {
      return null;
    }
    List<JSType> combinedTypeMembers = ContainerUtil.newArrayListWithCapacity(members.length);
    // Each member becomes a named type whose text is the enum type text, a dot and the member
    // name; for type text Color with members Red and Green the result is the union Color.Red |
    // Color.Green.
    for (JSElement member : members) {
      combinedTypeMembers.add(JSNamedType.createType(
        elementType.getTypeText() + "." + member.getName(),
        JSTypeSourceFactory.createTypeSource(member, true), JSTypeContext.INSTANCE, false
      ));
    }
    // The union's source is the enum declaration, not the input type.
    return new JSCompositeTypeImpl(JSTypeSourceFactory.createTypeSource(enumDeclaration, true), combinedTypeMembers);
  }

  @Nullable
  public static JSType getBestChoiceType(@Nullable JSType lType, @Nullable JSType rType, @NotNull PsiElement context) {
    // A null side yields the other side, and two nulls yield null.
    if (lType == null) return rType;
    if (rType == null) return lType;

    // Any loses to the other type, which is returned as a non-strict copy.
    if (lType instanceof JSAnyType) {
      return replaceTypeSourceByNotStrict(rType);
    }
    if (rType instanceof JSAnyType) {
      return replaceTypeSourceByNotStrict(lType);
    }

    // Outside TypeScript the common type of both is returned without assignability checks.
    if (!DialectDetector.isTypeScript(context)) return JSTypeUtils.getCommonType(lType, rType, DialectDetector.dialectOfElement(context), true);

    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(context);

    final boolean firstAssignableToSecond = isTypeAssignableTo(lType, rType, processingContext);
    final boolean secondAssignableToFirst = isTypeAssignableTo(rType, lType, processingContext);

    // When exactly one direction holds, the wider type wins: if rType is assignable to lType but
    // not back, lType is returned, and symmetrically for rType.
    if (secondAssignableToFirst && !firstAssignableToSecond) {
      return lType;
    }
    else if (firstAssignableToSecond && !secondAssignableToFirst) {
      return rType;
    }

    // When both or neither direction holds, the check is repeated with the subtyping marker set on
    // the context, preferring lType on ties; failing both, the common type is returned.
    processingContext.put(JSTypeComparingCache.SUBTYPING_CONTEXT, true);
    if (lType.isDirectlyAssignableType(rType, processingContext)) return lType;
    if (rType.isDirectlyAssignableType(lType, processingContext)) return rType;

    return JSTypeUtils.getCommonType(lType, rType, DialectDetector.dialectOfElement(context), true);
  }

  @NotNull
  private static JSType replaceTypeSourceByNotStrict(JSType partType) {
    // Strictness is cleared recursively throughout the type, not only at its top.
    return JSTypeUtils.copyWithStrictRecursive(partType, false);
  }

  public static boolean checkEnumTypeForPrimitive(@NotNull JSResolvedTypeInfo resolvedType,
                                                  @NotNull Class<?> primitiveClass) {
    // Only the constant value of an enum member declaration is inspected; any other resolved
    // declaration gives false.
    final TypeScriptEnumField declaration = (TypeScriptEnumField)resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
    if (declaration == null) return false;

    EnumConstantValue value = declaration.getConstantValue();
    // The value's expanded type is tested with isInstance, so primitiveClass names the type class
    // to match.
    return primitiveClass.isInstance(value.getExpandedJSType(null));
  }

  public static boolean isNotNullInferredPrimitive(@Nullable JSType expressionJSType) {
    return hasExplicitDecorators(expressionJSType, JSTypeGuardChecker.NOTNULL_PRIMITIVE);
  }

  public static boolean hasExplicitDecorators(@Nullable JSType expressionJSType,
                                              @NotNull Set<JSDecoratedType.TypeDecoration> decorators) {
    // A union qualifies only if it is non-empty and every member carries all the decorators,
    // unlike isTypeOrUnionOf where an empty union counts.
    if (expressionJSType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)expressionJSType).getTypes();
      return types.size() > 0 && types.stream().allMatch(cur -> hasExplicitDecorators(cur, decorators));
    }

    // A decorated type must carry every decorator in the set; an empty set is satisfied by any
    // decorated type but by no undecorated one.
    if (!(expressionJSType instanceof JSDecoratedType)) return false;
    JSDecoratedType decoratedType = (JSDecoratedType)expressionJSType;
    for (JSDecoratedType.TypeDecoration decorator : decorators) {
      if (!decoratedType.hasDecorator(decorator)) return false;
    }
    return true;
  }

  @Contract("!null->!null")
  public static JSType removeInferredDecorators(@Nullable JSType type) {
    if (type instanceof JSDecoratedType) {
      JSType original = ((JSDecoratedType)type).getOriginalType();
      Set<JSDecoratedType.TypeDecoration> decorations = ((JSDecoratedType)type).getDecorations();
      // Only the JSDoc nullability decorations are kept; all others are treated as inferred and
      // dropped.
      Set<JSDecoratedType.TypeDecoration> newDecorators = decorations.stream()
        .filter(el -> el == JSDecoratedType.TypeDecoration.JSDOC_NULLABLE || el == JSDecoratedType.TypeDecoration.JSDOC_NOTNULL)
        .collect(Collectors.toSet());
      // With nothing left, the bare original is returned instead of an empty decorated wrapper.
      return newDecorators.isEmpty() ? original : new JSDecoratedTypeImpl(type.getSource(), original, newDecorators);
    }
    else if (type instanceof JSUnionType) {
      // Unions are rebuilt with each member stripped the same way; other types pass through
      // unchanged.
      return ((JSUnionType)type).transformTypes(TypeScriptTypeRelations::removeInferredDecorators);
    }
    return type;
  }
}

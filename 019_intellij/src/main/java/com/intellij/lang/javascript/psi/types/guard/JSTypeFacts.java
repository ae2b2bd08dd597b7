/*
 * Works out which runtime checks (typeof comparisons, equality with undefined or null, truthiness)
 * a value of a given JavaScript type could pass, and narrows types by those checks. getFacts
 * expands a type, picks a predefined fact set by the kind of type, and joins the sets of union or
 * intersection members through getTypeFactsOfTypes. The fact All stands for a type it cannot
 * classify, so any check may hold for it. getTypeWithFact builds a predicate from hasFact and
 * passes it to filterType, which keeps only the composite members that can satisfy the fact.
 * Strict null checks are off, so only the non-strict sets are chosen.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Predicate;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.psi.types.guard.JSTypeFacts.SimpleFact.*;

public class JSTypeFacts {
  /**
   * Each constant names a condition that a value may satisfy; a type's set lists the conditions
   * that can be true for some value of it. Discriminatable appears only in the object and function
   * sets, and All means no restriction.
   */
  enum SimpleFact {
    TypeofEQString,
    TypeofEQNumber,
    TypeofEQBoolean,
    TypeofEQSymbol,
    TypeofEQObject,
    TypeofEQFunction,
    TypeofEQHostObject,
    TypeofNEString,
    TypeofNENumber,
    TypeofNEBoolean,
    TypeofNESymbol,
    TypeofNEObject,
    TypeofNEFunction,
    TypeofNEHostObject,
    EQUndefined,
    EQNull,
    EQUndefinedOrNull,
    NEUndefined,
    NENull,
    NEUndefinedOrNull,
    Truthy,
    Falsy,
    Discriminatable,
    All;



    /**
     * Strict base for strings: typeof is "string" and never undefined or null. Truthiness is added
     * by the sets below because it depends on whether the string can be empty.
     */
    public static final EnumSet<SimpleFact> BaseStringStrictFacts = EnumSet.of(
      TypeofEQString,
      TypeofNENumber,
      TypeofNEBoolean,
      TypeofNESymbol,
      TypeofNEObject,
      TypeofNEFunction,
      TypeofNEHostObject,
      NEUndefined,
      NENull,
      NEUndefinedOrNull
    );
    /**
     * The non-strict variant adds the undefined and null equalities and Falsy, since without
     * strict null checks a string-typed value may also be undefined or null.
     */
    public static final EnumSet<SimpleFact> BaseStringFacts = unionEnumSets(BaseStringStrictFacts, EnumSet.of(
      EQUndefined,
      EQNull,
      EQUndefinedOrNull,
      Falsy
    ));
    /**
     * A general string can be either empty or non-empty, so both Truthy and Falsy are possible.
     */
    public static final EnumSet<SimpleFact> StringStrictFacts = unionEnumSets(BaseStringStrictFacts, EnumSet.of(
      Truthy,
      Falsy
    ));
    public static final EnumSet<SimpleFact> StringFacts = addValues(BaseStringFacts, Truthy);
    /**
     * An empty literal is only falsy. The non-strict form needs no addition because
     * BaseStringFacts already holds Falsy.
     */
    public static final EnumSet<SimpleFact> EmptyStringStrictFacts = addValues(BaseStringStrictFacts, Falsy);
    public static final EnumSet<SimpleFact> EmptyStringFacts = BaseStringFacts;
    public static final EnumSet<SimpleFact> NonEmptyStringStrictFacts = addValues(BaseStringStrictFacts, Truthy);
    /**
     * Still contains Falsy from BaseStringFacts, because the value may be null or undefined even
     * though the literal itself is truthy.
     */
    public static final EnumSet<SimpleFact> NonEmptyStringFacts = addValues(BaseStringFacts, Truthy);


    /**
     * Numbers follow the string pattern, with zero in place of the empty string as the only falsy
     * literal.
     */
    public static final EnumSet<SimpleFact> BaseNumberStrictFacts = EnumSet.of(
      TypeofEQNumber,
      TypeofNEString,
      TypeofNEBoolean,
      TypeofNESymbol,
      TypeofNEObject,
      TypeofNEFunction,
      TypeofNEHostObject,
      NEUndefined,
      NENull,
      NEUndefinedOrNull
    );
    public static final EnumSet<SimpleFact> BaseNumberFacts = addValues(BaseNumberStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
    public static final EnumSet<SimpleFact> NumberStrictFacts = addValues(BaseNumberStrictFacts, Truthy, Falsy);
    public static final EnumSet<SimpleFact> NumberFacts = addValues(BaseNumberFacts, Truthy);
    public static final EnumSet<SimpleFact> ZeroStrictFacts = addValues(BaseNumberStrictFacts, Falsy);
    public static final EnumSet<SimpleFact> ZeroFacts = BaseNumberFacts;
    public static final EnumSet<SimpleFact> NonZeroStrictFacts = addValues(BaseNumberStrictFacts, Truthy);
    public static final EnumSet<SimpleFact> NonZeroFacts = addValues(BaseNumberFacts, Truthy);


    /**
     * Booleans follow the same pattern, with false as the falsy literal and true as the truthy
     * one.
     */
    public static final EnumSet<SimpleFact> BaseBooleanStrictFacts = EnumSet.of(
      TypeofEQBoolean,
      TypeofNEString,
      TypeofNENumber,
      TypeofNESymbol,
      TypeofNEObject,
      TypeofNEFunction,
      TypeofNEHostObject,
      NEUndefined,
      NENull,
      NEUndefinedOrNull
    );
    public static final EnumSet<SimpleFact> BaseBooleanFacts = addValues(BaseBooleanStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
    public static final EnumSet<SimpleFact> BooleanStrictFacts = addValues(BaseBooleanStrictFacts, Truthy, Falsy);
    public static final EnumSet<SimpleFact> BooleanFacts = addValues(BaseBooleanFacts, Truthy);
    public static final EnumSet<SimpleFact> FalseStrictFacts = addValues(BaseBooleanStrictFacts, Falsy);
    public static final EnumSet<SimpleFact> FalseFacts = BaseBooleanFacts;
    public static final EnumSet<SimpleFact> TrueStrictFacts = addValues(BaseBooleanStrictFacts, Truthy);
    public static final EnumSet<SimpleFact> TrueFacts = addValues(BaseBooleanFacts, Truthy);


    /**
     * Every symbol is truthy, so the strict set has Truthy and no Falsy. Only the non-strict
     * SymbolFacts adds Falsy, to cover null and undefined.
     */
    public static final EnumSet<SimpleFact> SymbolStrictFacts = EnumSet.of(
      TypeofEQSymbol,
      TypeofNEString,
      TypeofNENumber,
      TypeofNEBoolean,
      TypeofNEObject,
      TypeofNEFunction,
      TypeofNEHostObject,
      NEUndefined,
      NENull,
      NEUndefinedOrNull,
      Truthy
    );
    public static final EnumSet<SimpleFact> SymbolFacts = addValues(SymbolStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);

    /**
     * Objects allow both TypeofEQObject and TypeofEQHostObject, are always truthy when strict, and
     * are the first set to include Discriminatable.
     */
    public static final EnumSet<SimpleFact> ObjectStrictFacts = EnumSet.of(
      TypeofEQObject,
      TypeofEQHostObject,
      TypeofNEString,
      TypeofNENumber,
      TypeofNEBoolean,
      TypeofNESymbol,
      TypeofNEFunction,
      NEUndefined,
      NENull,
      NEUndefinedOrNull,
      Truthy,
      Discriminatable
    );
    public static final EnumSet<SimpleFact> ObjectFacts = addValues(ObjectStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);


    /**
     * The same as objects except that typeof gives "function" instead of "object".
     */
    public static final EnumSet<SimpleFact> FunctionStrictFacts = EnumSet.of(
      TypeofEQFunction,
      TypeofEQHostObject,
      TypeofNEString,
      TypeofNENumber,
      TypeofNEBoolean,
      TypeofNESymbol,
      TypeofNEObject,
      NEUndefined,
      NENull,
      NEUndefinedOrNull,
      Truthy,
      Discriminatable
    );
    public static final EnumSet<SimpleFact> FunctionFacts = addValues(FunctionStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);

    /**
     * Shared by undefined and void and used whatever the strictness. It excludes EQNull and
     * NEUndefined, and includes EQUndefinedOrNull because undefined is loosely equal to null.
     */
    public static final EnumSet<SimpleFact> UndefinedFacts = EnumSet.of(
      TypeofNEString,
      TypeofNENumber,
      TypeofNEBoolean,
      TypeofNESymbol,
      TypeofNEObject,
      TypeofNEFunction,
      TypeofNEHostObject,
      EQUndefined,
      EQUndefinedOrNull,
      NENull,
      Falsy
    );

    /**
     * Includes TypeofEQObject because typeof null evaluates to "object" in JavaScript.
     */
    public static final EnumSet<SimpleFact> NullFacts = EnumSet.of(
      TypeofEQObject,
      TypeofNEString,
      TypeofNENumber,
      TypeofNEBoolean,
      TypeofNESymbol,
      TypeofNEFunction,
      TypeofNEHostObject,
      EQNull,
      EQUndefinedOrNull,
      NEUndefined,
      Falsy
    );
  }

  /**
   * A shared instance; the class has no instance fields, so sharing it carries no state between
   * callers.
   */
  public static final JSTypeFacts TYPE_FACTS = new JSTypeFacts();

  /**
   * Maps the string on the right of a typeof equality to its fact. "undefined" maps to
   * EQUndefined, because a typeof result of "undefined" happens only for undefined values. Any
   * other string gives null from get.
   */
  public static final Map<String, SimpleFact> typeofEQFacts = ContainerUtil.<String, SimpleFact>immutableMapBuilder()
    .put("string", TypeofEQString)
    .put("number", TypeofEQNumber)
    .put("boolean", TypeofEQBoolean)
    .put("symbol", TypeofEQSymbol)
    .put("undefined", EQUndefined)
    .put("object", TypeofEQObject)
    .put("function", TypeofEQFunction)
    .build();
  /**
   * The inequality counterpart of typeofEQFacts, with the same keys.
   */
  public static final Map<String, SimpleFact> typeofNEFacts = ContainerUtil.<String, SimpleFact>immutableMapBuilder()
    .put("string", TypeofNEString)
    .put("number", TypeofNENumber)
    .put("boolean", TypeofNEBoolean)
    .put("symbol", TypeofNESymbol)
    .put("undefined", NEUndefined)
    .put("object", TypeofNEObject)
    .put("function", TypeofNEFunction)
    .build();


  /**
   * Copies start before adding, so neither argument, which may be a shared constant, is changed.
   */
  @NotNull
  private static EnumSet<SimpleFact> unionEnumSets(@NotNull EnumSet<SimpleFact> start, @NotNull EnumSet<SimpleFact> end) {
    EnumSet<SimpleFact> result = EnumSet.copyOf(start);
    result.addAll(end);
    return result;
  }

  /**
   * Also copies first. For example, addValues(BaseNumberStrictFacts, Falsy) yields ZeroStrictFacts
   * and leaves BaseNumberStrictFacts unchanged.
   */
  @NotNull
  private static EnumSet<SimpleFact> addValues(@NotNull EnumSet<SimpleFact> start, @NotNull SimpleFact... facts) {
    EnumSet<SimpleFact> result = EnumSet.copyOf(start);
    ContainerUtil.addAll(result, facts);
    return result;
  }

  /**
   * Returns shared constant sets, so callers must not modify the result. Each literal branch comes
   * before its general branch so that literals get the finer sets.
   */
  @NotNull
  public Set<SimpleFact> getFacts(@Nullable JSType type, @NotNull PsiElement context) {
    // An empty set means no check can hold, so hasFact reports false and filterType drops the
    // type.
    if (type == null) {
      return Collections.emptySet();
    }
    boolean strictNullChecks = isStrictNulls(context);
    // Works on the expanded type, so every instanceof test below sees the type that
    // JSTypeUtils.getValuableType resolves to.
    JSType valuableType = expandType(type);
    type = valuableType;
    if (type instanceof JSStringLiteralTypeImpl) {
        JSStringLiteralTypeImpl literal = (JSStringLiteralTypeImpl)type;
        boolean isEmpty = StringUtil.isEmpty(literal.getLiteral());
        return strictNullChecks
               ? isEmpty ? EmptyStringStrictFacts : NonEmptyStringStrictFacts
               : isEmpty ? EmptyStringFacts : NonEmptyStringFacts;
    } else if (type instanceof JSStringType) {
        return strictNullChecks ? StringStrictFacts : StringFacts;
    } else if (type instanceof JSNumberLiteralTypeImpl) {
      // Compares as a double, so literals 0 and -0 both give ZeroFacts (only Falsy), while 5 gives
      // NonZeroFacts.
      final boolean isZero = ((JSNumberLiteralTypeImpl)type).getLiteral().doubleValue() == 0.0;
      return strictNullChecks
             ? isZero ? ZeroStrictFacts : NonZeroStrictFacts
             : isZero ? ZeroFacts : NonZeroFacts;
    } else if (type instanceof JSNumberType) {
        return strictNullChecks ? NumberStrictFacts : NumberFacts;
    } else if (type instanceof JSTypeImpl && ((JSTypeImpl)type).isEnum()) {
        return strictNullChecks ? NumberStrictFacts : NumberFacts;
    } else if (type instanceof JSBooleanType) {
      // Only boolean literals that report isStrict get the true or false sets. Any other boolean
      // type falls through to the general boolean sets.
      if (type instanceof JSBooleanLiteralTypeImpl && ((JSBooleanLiteralTypeImpl) type).isStrict()) {
        JSBooleanLiteralTypeImpl literalType = (JSBooleanLiteralTypeImpl)type;
        boolean value = literalType.getLiteral();
        return strictNullChecks
               ? value ? TrueStrictFacts : FalseStrictFacts
               : value ? TrueFacts : FalseFacts;
      }
      return strictNullChecks ? BooleanStrictFacts : BooleanFacts;
    } else if (type instanceof JSVoidType || type instanceof JSUndefinedType) {
      return UndefinedFacts;
    } else if (type instanceof JSNullType) {
      return NullFacts;
    } else if (type instanceof JSSymbolType) {
      return strictNullChecks ? SymbolStrictFacts : SymbolFacts;
    } else if (type instanceof JSUnionOrIntersectionType) {
      // Joins the member sets. For example, string | undefined combines StringFacts with
      // UndefinedFacts, so both TypeofEQString and EQUndefined can hold.
      return getTypeFactsOfTypes(((JSUnionOrIntersectionType)type).getTypes(), context);
    }
    // Any type not matched above may pass any check.
    return EnumSet.of(SimpleFact.All);
  }

  /**
   * Collects into a new set, so the shared constants are never changed. The loop stops at the
   * first member whose facts include All and returns that member's set. An empty collection gives
   * an empty set.
   */
  @NotNull
  private Set<SimpleFact> getTypeFactsOfTypes(@NotNull Collection<JSType> types, @NotNull PsiElement context) {
    Set<SimpleFact> result = ContainerUtil.newHashSet();
    for (JSType type : types) {
      Set<SimpleFact> facts = getFacts(type, context);
      if (facts.contains(SimpleFact.All)) {
        return facts;
      }
      result.addAll(facts);
    }
    return result;
  }

  private static JSType expandType(@Nullable JSType type) {
    return JSTypeUtils.getValuableType(type);
  }

  /**
   * Narrows type to the parts that can pass the check. For example, with TypeofEQString, string |
   * number | undefined becomes string.
   */
  @Nullable
  public JSType getTypeWithFact(@Nullable JSType type, @NotNull SimpleFact fact, @NotNull PsiElement context) {
    return filterType(type, el -> hasFact(el, fact, context), context);
  }

  /**
   * A null type becomes never, with a source built from context. A composite has each member
   * tested on its own, while any other type is tested as a whole.
   */
  @NotNull
  public static JSType filterType(@Nullable JSType type, @NotNull Predicate<JSType> filter, @NotNull PsiElement context) {
    if (type == null) {
      return new TypeScriptNeverType(JSTypeSourceFactory.createTypeSource(context, true));
    }
    type = expandType(type);
    if (type instanceof JSCompositeTypeImpl) {
      List<JSType> types = ((JSCompositeTypeImpl)type).getTypes();
      List<JSType> resultTypes = types.stream().filter(el -> filter.apply(el)).collect(Collectors.toList());
      // When every member passes, the same expanded instance is returned, not a rebuilt composite.
      if (types.size() == resultTypes.size()) {
        return type;
      } else if (resultTypes.size() == 1) {
        return resultTypes.get(0);
      } else if (resultTypes.size() == 0) {
        return new TypeScriptNeverType(type.getSource());
      } else {
        return new JSCompositeTypeImpl(type.getSource(), resultTypes);
      }
    }
    return filter.apply(type) ? type : new TypeScriptNeverType(type.getSource());
  }

  /**
   * A type whose facts include All is taken to satisfy any requested fact.
   */
  private boolean hasFact(@Nullable JSType type, @NotNull SimpleFact fact, @NotNull PsiElement context) {
    Set<SimpleFact> facts = getFacts(type, context);
    return facts.contains(SimpleFact.All) || facts.contains(fact);
  }

  // Strict null checks are always treated as disabled.
  private static boolean isStrictNulls(@NotNull PsiElement context) {
    return false;
  }
}

/*
 * Computes which outcomes of JavaScript narrowing tests (typeof comparisons, equality with
 * undefined or null, truthiness) a given JSType can still satisfy, expressed as sets of SimpleFact
 * values. getFacts classifies a type into one of the precomputed constant sets in SimpleFact. For
 * unions and intersections it recurses into each member and merges the results. getTypeWithFact
 * uses these sets as a predicate for TypeScriptTypeRelations.filterType, keeping only the parts of
 * a type that can satisfy a requested fact. The two name maps and getFactsForPrimitiveType turn
 * the string from a typeof test into the fact to check.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeFacts {
  /**
   * Each constant is one outcome a value of the type may produce. All marks a type that can
   * satisfy every test. Discriminatable appears only in the object-like sets.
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
    All,
    ;

    /**
     * Strict sets model strict null checks, where a plain string cannot be undefined or null. The
     * non-strict variants add EQUndefined, EQNull, EQUndefinedOrNull and Falsy, because the value
     * may also be undefined or null.
     */
    public static final EnumSet<SimpleFact> BaseStringStrictFacts = EnumSet.of(TypeofEQString, TypeofNENumber, TypeofNEBoolean, TypeofNESymbol, TypeofNEObject, TypeofNEFunction, TypeofNEHostObject, NEUndefined, NENull, NEUndefinedOrNull);
    public static final EnumSet<SimpleFact> BaseStringFacts = JSTypeFacts.unionEnumSets(BaseStringStrictFacts, EnumSet.of(EQUndefined, EQNull, EQUndefinedOrNull, Falsy));
    /**
     * A general string may be empty or not, so both Truthy and Falsy are possible. The Empty and
     * NonEmpty sets below keep only the side the literal's value allows.
     */
    public static final EnumSet<SimpleFact> StringStrictFacts = JSTypeFacts.unionEnumSets(BaseStringStrictFacts, EnumSet.of(Truthy, Falsy));
    public static final EnumSet<SimpleFact> StringFacts = JSTypeFacts.addValues(BaseStringFacts, Truthy);
    public static final EnumSet<SimpleFact> EmptyStringStrictFacts = JSTypeFacts.addValues(BaseStringStrictFacts, Falsy);
    public static final EnumSet<SimpleFact> EmptyStringFacts = BaseStringFacts;
    public static final EnumSet<SimpleFact> NonEmptyStringStrictFacts = JSTypeFacts.addValues(BaseStringStrictFacts, Truthy);
    /**
     * Non-strict non-empty strings still carry Falsy from BaseStringFacts, because the value may
     * be undefined or null rather than the literal.
     */
    public static final EnumSet<SimpleFact> NonEmptyStringFacts = JSTypeFacts.addValues(BaseStringFacts, Truthy);
    public static final EnumSet<SimpleFact> BaseNumberStrictFacts = EnumSet.of(TypeofEQNumber, TypeofNEString, TypeofNEBoolean, TypeofNESymbol, TypeofNEObject, TypeofNEFunction, TypeofNEHostObject, NEUndefined, NENull, NEUndefinedOrNull);
    public static final EnumSet<SimpleFact> BaseNumberFacts = JSTypeFacts.addValues(BaseNumberStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
    public static final EnumSet<SimpleFact> NumberStrictFacts = JSTypeFacts.addValues(BaseNumberStrictFacts, Truthy, Falsy);
    public static final EnumSet<SimpleFact> NumberFacts = JSTypeFacts.addValues(BaseNumberFacts, Truthy);
    /**
     * Zero is the only number literal treated as falsy here. Any other literal gets NonZero sets
     * containing only Truthy among the truthiness facts.
     */
    public static final EnumSet<SimpleFact> ZeroStrictFacts = JSTypeFacts.addValues(BaseNumberStrictFacts, Falsy);
    public static final EnumSet<SimpleFact> ZeroFacts = BaseNumberFacts;
    public static final EnumSet<SimpleFact> NonZeroStrictFacts = JSTypeFacts.addValues(BaseNumberStrictFacts, Truthy);
    public static final EnumSet<SimpleFact> NonZeroFacts = JSTypeFacts.addValues(BaseNumberFacts, Truthy);
    public static final EnumSet<SimpleFact> BaseBooleanStrictFacts = EnumSet.of(TypeofEQBoolean, TypeofNEString, TypeofNENumber, TypeofNESymbol, TypeofNEObject, TypeofNEFunction, TypeofNEHostObject, NEUndefined, NENull, NEUndefinedOrNull);
    public static final EnumSet<SimpleFact> BaseBooleanFacts = JSTypeFacts.addValues(BaseBooleanStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
    public static final EnumSet<SimpleFact> BooleanStrictFacts = JSTypeFacts.addValues(BaseBooleanStrictFacts, Truthy, Falsy);
    public static final EnumSet<SimpleFact> BooleanFacts = JSTypeFacts.addValues(BaseBooleanFacts, Truthy);
    public static final EnumSet<SimpleFact> FalseStrictFacts = JSTypeFacts.addValues(BaseBooleanStrictFacts, Falsy);
    public static final EnumSet<SimpleFact> FalseFacts = BaseBooleanFacts;
    public static final EnumSet<SimpleFact> TrueStrictFacts = JSTypeFacts.addValues(BaseBooleanStrictFacts, Truthy);
    public static final EnumSet<SimpleFact> TrueFacts = JSTypeFacts.addValues(BaseBooleanFacts, Truthy);
    /**
     * A symbol is always truthy, so the strict set has Truthy and no Falsy.
     */
    public static final EnumSet<SimpleFact> SymbolStrictFacts = EnumSet.of(TypeofEQSymbol, TypeofNEString, TypeofNENumber, TypeofNEBoolean, TypeofNEObject, TypeofNEFunction, TypeofNEHostObject, NEUndefined, NENull, NEUndefinedOrNull, Truthy);
    public static final EnumSet<SimpleFact> SymbolFacts = JSTypeFacts.addValues(SymbolStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
    /**
     * HostObjectFacts is the shared base for objects, functions and callable objects; each of
     * those adds its own typeof outcomes. CallableObject adds both TypeofEQFunction and
     * TypeofEQObject, since either typeof test may succeed for it.
     */
    private static final EnumSet<SimpleFact> HostObjectFacts = EnumSet.of(TypeofEQHostObject, TypeofNEString, TypeofNENumber, TypeofNEBoolean, TypeofNESymbol, NEUndefined, NENull, NEUndefinedOrNull, Truthy, Discriminatable);
    public static final EnumSet<SimpleFact> ObjectStrictFacts = JSTypeFacts.addValues(HostObjectFacts, TypeofEQObject, TypeofNEFunction);
    public static final EnumSet<SimpleFact> ObjectFacts = JSTypeFacts.addValues(ObjectStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
    public static final EnumSet<SimpleFact> FunctionStrictFacts = JSTypeFacts.addValues(HostObjectFacts, TypeofEQFunction, TypeofNEObject);
    public static final EnumSet<SimpleFact> FunctionFacts = JSTypeFacts.addValues(FunctionStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
    public static final EnumSet<SimpleFact> CallableObjectStrictFacts = JSTypeFacts.addValues(HostObjectFacts, TypeofEQFunction, TypeofEQObject);
    public static final EnumSet<SimpleFact> CallableObjectFacts = JSTypeFacts.addValues(CallableObjectStrictFacts, EQUndefined, EQNull, EQUndefinedOrNull, Falsy);
    /**
     * Undefined and null use one set regardless of strictNulls. Null includes TypeofEQObject
     * because typeof null yields "object" in JavaScript.
     */
    public static final EnumSet<SimpleFact> UndefinedFacts = EnumSet.of(TypeofNEString, TypeofNENumber, TypeofNEBoolean, TypeofNESymbol, TypeofNEObject, TypeofNEFunction, TypeofNEHostObject, EQUndefined, EQUndefinedOrNull, NENull, Falsy);
    public static final EnumSet<SimpleFact> NullFacts = EnumSet.of(TypeofEQObject, TypeofNEString, TypeofNENumber, TypeofNEBoolean, TypeofNESymbol, TypeofNEFunction, TypeofNEHostObject, EQNull, EQUndefinedOrNull, NEUndefined, Falsy);
  }

  /**
   * Returns a fresh copy so the constant passed as start is never modified. The initializers above
   * derive new constants from earlier ones this way.
   */
  @NotNull
  private static EnumSet<SimpleFact> unionEnumSets(@NotNull EnumSet<SimpleFact> start, @NotNull EnumSet<SimpleFact> end) {
    EnumSet<SimpleFact> union = EnumSet.copyOf(start);
    union.addAll(end);
    return union;
  }

  /**
   * Like unionEnumSets, but takes individual facts. The copy keeps the base constant unchanged.
   */
  @NotNull
  private static EnumSet<SimpleFact> addValues(@NotNull EnumSet<SimpleFact> start, @NotNull SimpleFact... facts) {
    EnumSet<SimpleFact> set = EnumSet.copyOf(start);
    ContainerUtil.addAll(set, facts);
    return set;
  }

  @NotNull
  public static SimpleFact getFactsForPrimitiveType(@NotNull String primitiveTypeName, boolean assumeTrue) {
    SimpleFact fact;
    if (assumeTrue) {
      fact = JSTypeFacts.typeofEQFacts.get(primitiveTypeName);
      if (fact == null) {
        return JSTypeFacts.SimpleFact.TypeofEQHostObject;
      }
    } else {
      fact = JSTypeFacts.typeofNEFacts.get(primitiveTypeName);
      if (fact == null) {
        return JSTypeFacts.SimpleFact.TypeofNEHostObject;
      }
    }

    return fact;
  }

  /**
   * The class has no instance state, so this single instance can serve all callers.
   */
  public static final JSTypeFacts TYPE_FACTS = new JSTypeFacts();
  /**
   * "undefined" maps to EQUndefined rather than a typeof fact, so typeof x === "undefined" is
   * checked like x === undefined.
   */
  public static final Map<String, SimpleFact> typeofEQFacts = ContainerUtil.<String, SimpleFact>immutableMapBuilder()
    .put("string", SimpleFact.TypeofEQString)
    .put("number", SimpleFact.TypeofEQNumber)
    .put("boolean", SimpleFact.TypeofEQBoolean)
    .put("symbol", SimpleFact.TypeofEQSymbol)
    .put("undefined", SimpleFact.EQUndefined)
    .put("object", SimpleFact.TypeofEQObject)
    .put("function", SimpleFact.TypeofEQFunction)
    .build();
  public static final Map<String, SimpleFact> typeofNEFacts = ContainerUtil.<String, SimpleFact>immutableMapBuilder()
    .put("string", SimpleFact.TypeofNEString)
    .put("number", SimpleFact.TypeofNENumber)
    .put("boolean", SimpleFact.TypeofNEBoolean)
    .put("symbol", SimpleFact.TypeofNESymbol)
    .put("undefined", SimpleFact.NEUndefined)
    .put("object", SimpleFact.TypeofNEObject)
    .put("function", SimpleFact.TypeofNEFunction)
    .build();

  @NotNull
  public Set<JSTypeFacts.SimpleFact> getFacts(@Nullable JSType type, @NotNull PsiElement context, boolean strictNulls) {
    Set<JSTypeFacts.SimpleFact> facts = this.getFacts(type, context, strictNulls, null);
    return facts;
  }

  @NotNull
  private Set<SimpleFact> getFacts(@Nullable JSType type, @NotNull PsiElement context, boolean strictNulls, @Nullable Set<JSResolvedTypeId> processed) {
    // types already seen while walking a union/intersection yield no facts, which stops recursion
    if (type != null && (processed == null || processed.add(type.getResolvedTypeId()))) {
      // Expansion happens before the instanceof checks, so aliases and similar wrappers are
      // classified by what they expand to.
      type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

      // The literal checks come before the general string and number checks, so an empty string
      // literal can receive the Falsy-only set instead of both truthiness outcomes.
      if (type instanceof JSStringLiteralTypeImpl) {
        JSStringLiteralTypeImpl literal = (JSStringLiteralTypeImpl) type;
        boolean isEmpty = StringUtil.isEmpty(literal.getLiteral());
        EnumSet<SimpleFact> set =
            strictNulls ? (isEmpty ? SimpleFact.EmptyStringStrictFacts : SimpleFact.NonEmptyStringStrictFacts) :
                (isEmpty ? SimpleFact.EmptyStringFacts : SimpleFact.NonEmptyStringFacts);
        return set;
      }

      if (type instanceof JSStringType) {
        EnumSet<SimpleFact> set = strictNulls ? SimpleFact.StringStrictFacts : SimpleFact.StringFacts;
        return set;
      }

      if (type instanceof JSNumberLiteralTypeImpl) {
        JSNumberLiteralTypeImpl literal = (JSNumberLiteralTypeImpl) type;
        // Comparing the double value treats 0 and 0.0 alike. A literal 0 under strictNulls gives
        // ZeroStrictFacts, so filtering for Truthy drops it.
        boolean isZero = literal.getLiteral().doubleValue() == 0d;
        EnumSet<SimpleFact> set =
            strictNulls ? (isZero ? SimpleFact.ZeroStrictFacts : SimpleFact.NonZeroStrictFacts) :
                (isZero ? SimpleFact.ZeroFacts : SimpleFact.NonZeroFacts);
        return set;
      }

      if (type instanceof JSNumberType) {
        EnumSet<SimpleFact> set = strictNulls ? SimpleFact.NumberStrictFacts : SimpleFact.NumberFacts;
        return set;
      }

      if (type instanceof JSResolvableType) {
        JSResolvableType rtype = (JSResolvableType) type;
        JSResolvedTypeInfo typeInfo = rtype.resolveType();
        // Enum types are given number facts. This check is reached only after string and number
        // types have returned.
        if (typeInfo != null && typeInfo.isEnum()) {
          EnumSet<SimpleFact> set = strictNulls ? SimpleFact.NumberStrictFacts : SimpleFact.NumberFacts;
          return set;
        }
      }

      if (type instanceof JSBooleanType) {
        // A boolean literal that allows widening is classified as plain boolean with both
        // outcomes. Only a fixed literal narrows to TrueFacts or FalseFacts.
        if (type instanceof JSBooleanLiteralTypeImpl && !((JSBooleanLiteralTypeImpl) type).allowWidening()) {
          JSBooleanLiteralTypeImpl literal = (JSBooleanLiteralTypeImpl) type;
          boolean isFalse = !literal.getLiteral();
          EnumSet<SimpleFact> set =
              strictNulls ? (isFalse ? SimpleFact.FalseStrictFacts : SimpleFact.TrueStrictFacts) :
                  (isFalse ? SimpleFact.FalseFacts : SimpleFact.TrueFacts);
          return set;
        }

        EnumSet<SimpleFact> set = strictNulls ? SimpleFact.BooleanStrictFacts : SimpleFact.BooleanFacts;
        return set;
      }

      if (type instanceof JSVoidType || type instanceof JSUndefinedType) {
        EnumSet<SimpleFact> set = SimpleFact.UndefinedFacts;
        return set;
      }

      if (type instanceof JSNullType) {
        EnumSet<SimpleFact> set = SimpleFact.NullFacts;
        return set;
      }

      if (type instanceof JSSymbolType) {
        EnumSet<SimpleFact> set = strictNulls ? SimpleFact.SymbolStrictFacts : SimpleFact.SymbolFacts;
        return set;
      }

      if (type instanceof JSUnionOrIntersectionType) {
        // The same processed set is shared by every nested call below this union. A member type id
        // seen a second time yields the empty set, which ends cycles and skips duplicates without
        // changing the merged result.
        Set<JSResolvedTypeId> s = processed != null ? processed : ContainerUtil.newHashSet();
        Set<SimpleFact> set = getTypeFactsOfTypes(((JSUnionOrIntersectionType) type).getTypes(), context, strictNulls, s);
        return set;
      }

      if ((type instanceof JSFunctionTypeImpl) || (type instanceof JSPrimitiveFunctionType)) {
        EnumSet<SimpleFact> set = strictNulls ? SimpleFact.FunctionStrictFacts : SimpleFact.FunctionFacts;
        return set;
      }

      // Primitives not matched by any earlier check yield All, so hasFact accepts them for every
      // fact and filtering keeps them.
      if (type instanceof JSPrimitiveType) {
        EnumSet<SimpleFact> set = EnumSet.of(SimpleFact.All);
        return set;
      }

      // A record type with at least one call signature can be both called and used as an object.
      // Record types without call signatures fall through to the plain object sets.
      if (type instanceof JSRecordType && ((JSRecordType)type).getCallSignatures().size() > 0) {
        EnumSet<SimpleFact> set = strictNulls ? SimpleFact.CallableObjectStrictFacts : SimpleFact.CallableObjectFacts;
        return set;
      }

      EnumSet<SimpleFact> set = strictNulls ? SimpleFact.ObjectStrictFacts : SimpleFact.ObjectFacts;
      return set;
    }

    // Reached for a null type or a type id already in processed; an empty set contributes nothing
    // to a union.
    Set<JSTypeFacts.SimpleFact> set = Collections.emptySet();
    return set;
  }

  @NotNull
  private Set<SimpleFact> getTypeFactsOfTypes(@NotNull Collection<JSType> types, @NotNull PsiElement context, boolean strictNulls, @Nullable Set<JSResolvedTypeId> processed) {
    Set<SimpleFact> facts = ContainerUtil.newHashSet();

    for (JSType type : types) {
      Set<SimpleFact> t = this.getFacts(type, context, strictNulls, processed);
      if (t.contains(SimpleFact.All)) {
        return t;
      }

      facts.addAll(t);
    }

    return facts;
  }

  @NotNull
  public JSType getTypeWithFact(@Nullable JSType type, @NotNull SimpleFact fact, @NotNull PsiElement context, boolean strictNulls) {
    return TypeScriptTypeRelations.filterType(type, el -> {
      return this.hasFact(el, fact, context, strictNulls);
    }, context);
  }

  private boolean hasFact(@Nullable JSType type, @NotNull SimpleFact fact, @NotNull PsiElement context, boolean strictNulls) {
    // Each element is classified afresh through the public getFacts, so no processed set is shared
    // between elements.
    Set<JSTypeFacts.SimpleFact> facts = this.getFacts(type, context, strictNulls);
    return facts.contains(SimpleFact.All) || facts.contains(fact);
  }

  private static boolean isStrictNulls(@NotNull PsiElement context) {
    return false;
  }
}

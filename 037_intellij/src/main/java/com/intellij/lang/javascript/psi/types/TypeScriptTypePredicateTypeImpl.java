/*
 * Models a TypeScript type predicate such as `x is T` or `this is T` as a type that holds a guard
 * type, a parameter name and a parameter index, while standing for a plain boolean. Its text
 * depends on the format: boolean when presentable, a `#guard` form when serialized, and `name is
 * T` otherwise. Two predicates are assignable or equivalent only when their indices match and
 * their guard types are related in the same way. Substitution, the qualified name and `asBoolean`
 * all turn it back into boolean.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Synthetic type which represents foo is A or this is A
 */
public class TypeScriptTypePredicateTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSNamespace {
  /**
   * Written into the serialized text in place of the parameter name when that name is null or
   * empty.
   */
  public static final char NO_NAME_HOLDER = '?';

  /**
   * Position of the guarded parameter; assignability and equivalence compare only this index,
   * never the parameter name.
   */
  private final int myParameterIndex;
  @Nullable private final JSType myType;
  @Nullable private final String myParameterName;
  /** @param guardType type that this one is asserting for {@code parameterName} */
  public TypeScriptTypePredicateTypeImpl(@Nullable JSType guardType, @NotNull JSTypeSource source, @Nullable String parameterName, int parameterIndex) {
    super(source);
    myType = guardType;
    myParameterName = parameterName;
    myParameterIndex = parameterIndex;
  }

  @Nullable
  public JSType getGuardType() {
    return myType;
  }

  @Nullable
  public String getParameterName() {
    return myParameterName;
  }

  public boolean isThisParameter() {
    // Calling equals on the literal means a null name simply yields false.
    return "this".equals(myParameterName);
  }

  public int getParameterIndex() {
    return myParameterIndex;
  }

  @Override
  public @NotNull
  String getTypeText(JSType.TypeTextFormat format) {
    if (format == TypeTextFormat.PRESENTABLE) {
      return "boolean";
    }
    else if (format == TypeTextFormat.SERIALIZED) {
      // The name follows `#guard` with no space, so name "x", index 0 and guard string serialize
      // as "#guardx 0 string", and a missing name gives "#guard? 0 string".
      StringBuilder result = new StringBuilder();
      result.append("#guard");
      result.append(StringUtil.isEmpty(myParameterName) ? NO_NAME_HOLDER : myParameterName);
      result.append(" ");
      result.append(myParameterIndex);
      result.append(" ");

      // Parentheses are added only when the utility reports that the guard needs wrapping; a null
      // guard is written as "any".
      boolean shouldWrap = JSTypeUtils.isNeedWrapTypeForSerialization(myType);
      if (shouldWrap) result.append("(");
      result.append(myType != null ? myType.getTypeText(format) : "any");
      if (shouldWrap) result.append(")");
      return result.toString();
    }
    // A null name falls back to "param" and a null guard leaves nothing after "is ", giving "param
    // is ".
    return (myParameterName == null ? "param" : myParameterName) + " is " + (myType == null ? "" : myType.getTypeText(format));
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(getClass(), JSTypeResolvedHashCodeUtil.getResolvedHashCodeSafe(myType), myParameterName, myParameterIndex);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // A predicate that fails the predicate-specific rule still gets the base class check below.
    if (elementType instanceof TypeScriptTypePredicateTypeImpl) {
      if (isDirectlyAssignableTypeForPredicate(((TypeScriptTypePredicateTypeImpl)elementType), processingContext)) return true;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  private boolean isDirectlyAssignableTypeForPredicate(@NotNull TypeScriptTypePredicateTypeImpl typePredicateType, @Nullable ProcessingContext processingContext) {
    JSType rGuardType = typePredicateType.getGuardType();
    JSType lGuardType = getGuardType();

    //TODO validate lParameterName , rParameterName 'this'

    if (typePredicateType.getParameterIndex() != getParameterIndex()) {
      return false;
    }

    // When either guard is missing, assignability holds only if both are missing.
    if (rGuardType == null || lGuardType == null) {
      return rGuardType == lGuardType;
    }

    // The other predicate's guard must be assignable to this predicate's guard.
    return lGuardType.isDirectlyAssignableType(rGuardType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Only another predicate can be equivalent; any other type, boolean included, is rejected
    // here.
    if (!(type instanceof TypeScriptTypePredicateTypeImpl)) {
      return false;
    }
    TypeScriptTypePredicateTypeImpl typePredicateType = (TypeScriptTypePredicateTypeImpl)type;

    JSType lGuardType = getGuardType();
    JSType rGuardType = typePredicateType.getGuardType();

    //TODO validate lParameterName , rParameterName 'this'
    if (typePredicateType.getParameterIndex() != getParameterIndex()) {
      return false;
    }

    // As with assignability, a missing guard matches only another missing guard.
    if (lGuardType == null || rGuardType == null) {
      return lGuardType == rGuardType;
    }

    return lGuardType.isEquivalentTo(rGuardType, processingContext, allowResolve);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // The guard is the only child, so a null guard means the visitor sees nothing.
    if (myType != null) {
      myType.accept(visitor);
    }
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType oldGuard = getGuardType();
    JSType newGuardType = JSTypeUtils.transformTypeHierarchySafe(oldGuard, childTransform);
    // Returning this when the transform leaves the guard untouched avoids building an identical
    // copy.
    if (oldGuard == newGuardType) return this;
    return new TypeScriptTypePredicateTypeImpl(newGuardType, getSource(), getParameterName(), getParameterIndex());
  }

  public @NotNull
  JSType asBoolean() {
    // The boolean type reuses this predicate's source.
    return JSNamedType.createType("boolean", getSource(), JSContext.INSTANCE);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptTypePredicateTypeImpl(getGuardType(), source, getParameterName(), getParameterIndex());
  }

  @Override
  public @NotNull JSType substitute() {
    return asBoolean();
  }

  @Nullable
  @Override
  public JSQualifiedName getQualifiedName() {
    // Seen as a namespace, the predicate answers with the name Boolean, in line with the boolean
    // it stands for.
    return JSQualifiedNameImpl.create("Boolean", null);
  }
}

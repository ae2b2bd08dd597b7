/*
 * Models a TypeScript type predicate ("param is Guard") as an optional guard type plus a parameter
 * name and index. It presents as boolean and substitutes to a plain boolean type. Its serialized
 * form encodes name, index and guard. Two predicates are equivalent by index and guard, and a
 * predicate is assignable from another only when the two are equivalent.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypePredicateTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure{
  /**
   * Written in the serialized text in place of a null or empty parameter name.
   */
  public static final char NO_NAME_HOLDER = '?';
  @Nullable
  private final JSType myType;
  @Nullable
  private final String myParameterName;
  private final int myParameterIndex;

  @Nullable
  public JSType getGuardType() {
    return myType;
  }

  @Nullable
  public String getParameterName() {
    return myParameterName;
  }

  public boolean isThisParameter() {
    return "this".equals(myParameterName);
  }

  public int getParameterIndex() {
    return myParameterIndex;
  }

  public TypeScriptTypePredicateTypeImpl(@Nullable JSType type, @NotNull JSTypeSource source, @Nullable String parameterName, int parameterIndex) {
    super(source);
    myType = type;
    myParameterName = parameterName;
    myParameterIndex = parameterIndex;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    if (format == TypeTextFormat.PRESENTABLE) {
      return "boolean";
    }
    else if (format == TypeTextFormat.SERIALIZED) {
      // The layout is "#guard", then the name or '?', a space, the index, a space, and the guard
      // text, which is parenthesized when the guard needs wrapping or reads "any" when there is
      // none. For example, name x, index 0 and a guard serializing to T give "#guardx 0 T".
      final StringBuilder result = new StringBuilder();
      result.append("#guard");
      result.append(StringUtil.isEmpty(myParameterName) ? NO_NAME_HOLDER : myParameterName);
      result.append(" ");
      result.append(myParameterIndex);
      result.append(" ");
      boolean shouldWrap = JSTypeUtils.isNeedWrapTypeForSerialization(myType);
      if (shouldWrap) {
        result.append("(");
      }
      result.append(myType != null ? myType.getTypeText(format) : "any");
      if (shouldWrap) {
        result.append(")");
      }
      return result.toString();
    }

    // A null name prints as "null", and a null guard leaves nothing after "is ".
    final String text = myParameterName + " is " + (myType == null ? "" : myType.getTypeText(format));
    return text;
  }

  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType type, @Nullable ProcessingContext processingContext) {
    // Between predicates, assignability is the same as equivalence.
    if (type instanceof TypeScriptTypePredicateTypeImpl) {
      return isEquivalentTo(type, processingContext);
    }
    else {
      return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, type, processingContext).isAssignable();
    }
  }

  @Override
  public boolean isEquivalentTo(@Nullable JSType otherType, @Nullable ProcessingContext context) {
    if (otherType instanceof TypeScriptTypePredicateTypeImpl) {
      TypeScriptTypePredicateTypeImpl typePredicateType = (TypeScriptTypePredicateTypeImpl)otherType;
      // The parameter name is not compared. Two null guards match, and a single null guard does
      // not.
      if (typePredicateType.getParameterIndex() == getParameterIndex()) {
        if (myType != null && typePredicateType.getGuardType() != null) {
          return myType.isEquivalentTo(typePredicateType.getGuardType(), context);
        }
        return myType == typePredicateType.getGuardType();
      }
    }
    return false;
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    if (myType != null) myType.accept(visitor);
  }

  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform, @Nullable JSTypeSource newSource) {
    // Only the guard is transformed; the name and index are kept.
    final JSType newGuard = JSTypeUtils.transformTypeHierarchySafe(getGuardType(), childTransform, newSource);
    return new TypeScriptTypePredicateTypeImpl(newGuard, getSourceForCopy(newSource), getParameterName(), getParameterIndex());
  }

  public JSType asBoolean() {
    // Built as an instance-context boolean named type that shares this predicate's source.
    return JSNamedType.createType("boolean", getSource(), JSContext.INSTANCE);
  }

  @NotNull
  @Override
  public JSType copyWithNewSource(@NotNull JSTypeSource source) {
    TypeScriptTypePredicateTypeImpl result = new TypeScriptTypePredicateTypeImpl(getGuardType(), source, getParameterName(), getParameterIndex());
    return result;
  }

  @NotNull
  @Override
  public JSType substitute() {
    return asBoolean();
  }
}

/*
 * Models a TypeScript generic type parameter whose optional constraint drives its assignability
 * checks. When no explicit constraint was given, it can recover one from the declaring type
 * parameter. The constructors pass id, source, constraint and applying flag to the base class.
 * Every copy keeps the generic id and carries over the current constraint.
 */
package com.intellij.lang.javascript.psi.types.typescript;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptGenericParameterImpl extends JSGenericParameterImpl {
  public TypeScriptGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id, @NotNull JSTypeSource source,
                                        @Nullable JSType constraintType
  ) {
    // Defaults the applying flag to false.
    this(id, source, constraintType, false);
  }

  public TypeScriptGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id, @NotNull JSTypeSource source,
                                        @Nullable JSType constraintType,
                                        boolean isApplying) {
    super(id, source, isApplying, constraintType);
  }

  @Override
  protected boolean isDirectlyAssignableTypeWithoutApplying(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    JSType constraintType = getConstraintType();
    boolean currentCallEnv = isCallEnvironment(processingContext);
    // With no constraint inside a call environment, any element type is accepted.
    if (constraintType == null && currentCallEnv) return true;

    // Counts as a JavaScript context when either this parameter or the element type is not
    // TypeScript.
    boolean isJavaScriptContext = !isTypeScript() || !elementType.isTypeScript();
    // A constrained parameter in a call or JavaScript context accepts whatever its constraint
    // accepts. Other cases, such as TypeScript-to-TypeScript outside a call, fall through to the
    // common check below.
    if (constraintType != null && (currentCallEnv || isJavaScriptContext)) {
      return constraintType.isDirectlyAssignableType(elementType, processingContext);
    }
    return isDirectlyAssignableTypeCommon(elementType, processingContext).isAssignable();
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform) {
    if (getConstraintType() == null) return this;
    JSType transformedConstraint = getConstraintType().transformTypeHierarchy(childTransform);
    // The identity comparison keeps this instance when the transform left the constraint
    // untouched, so no new object is built.
    if (transformedConstraint == getConstraintType()) return this;

    // If the transform turned the constraint into a parameter with this same id, that parameter's
    // own constraint is used, so the parameter is never nested as its own constraint.
    if (transformedConstraint instanceof JSGenericParameterImpl parameter && getGenericId().equals(parameter.getGenericId())) {
      return new TypeScriptGenericParameterImpl(getGenericId(), getSource(), parameter.getConstraintType(), isApplying());
    }
    return new TypeScriptGenericParameterImpl(getGenericId(), getSource(), transformedConstraint, isApplying());
  }

  /**
   * Without an explicit constraint, falls back to the constraint declared on the type parameter
   * when the source element is a plain reference to this parameter.
   */
  @Override
  protected @Nullable JSType getRawConstraintType() {
    JSType explicitType = getConstraintType();
    if (explicitType != null) return explicitType;

    PsiElement element = getSourceElement();
    // Applies only to a bare reference with no type arguments whose qualified name equals this
    // parameter's name, e.g. `T` but not `T<X>`.
    if ((element instanceof TypeScriptSingleType) &&
        ((TypeScriptSingleType)element).getTypeArgumentList() == null &&
        getName().equals(((TypeScriptSingleType)element).getQualifiedTypeName())) {
      TypeScriptTypeParameter ourParameter = resolveGenericParameterStubSafe();
      if (ourParameter != null) {
        TypeScriptType constraint = ourParameter.getTypeConstraint();
        if (constraint != null) {
          return constraint.getJSType();
        }
      }
    }
    return null;
  }

  /**
   * Returns null if the id is not a TypeParameterGenericId or its owner has no type parameter
   * list. Otherwise it returns the first owner type parameter whose name matches, or null if none
   * does.
   */
  private @Nullable TypeScriptTypeParameter resolveGenericParameterStubSafe() {
    JSTypeSubstitutor.JSTypeGenericId id = getGenericId();
    if (!(id instanceof TypeScriptTypeParser.TypeParameterGenericId)) return null;
    PsiElement owner = ((TypeScriptTypeParser.TypeParameterGenericId)id).getOwner();
    if (!(owner instanceof TypeScriptTypeParameterListOwner)) return null;

    for (TypeScriptTypeParameter parameter : ((TypeScriptTypeParameterListOwner)owner).getTypeParameters()) {
      if (getName().equals(parameter.getName())) {
        return parameter;
      }
    }
    return null;
  }

  @Override
  public @NotNull JSGenericParameterImpl copyWithSourceAndApplying(@NotNull JSTypeSource source, boolean applying) {
    // Reads the stored explicit constraint field, so the declaration fallback from
    // getRawConstraintType is not copied.
    return new TypeScriptGenericParameterImpl(getGenericId(), source, myConstraintType, applying);
  }
}

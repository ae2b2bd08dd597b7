/*
 * Represents a named generic type parameter with an optional constraint type and a
 * call-environment flag, all fixed at construction. Each copy method builds a new instance that
 * carries the name, constraint and flag; cloneWithEnvironment is the only one that sets a
 * different flag. An assignability check defers to the constraint when there is one and either a
 * call environment is in effect or the two sides are not both TypeScript. Otherwise the element
 * must be equivalent, which requires an equal name and an equivalent constraint.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.Key;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericParameterImpl extends JSTypeBaseImpl {
  /**
   * Read from the ProcessingContext in isDirectlyAssignableTypeImpl; a value of Boolean.TRUE makes
   * the check act as a call environment even when this instance's own flag is false.
   */
  public static final Key<Boolean> CALL_ENV_KEY = Key.create("js.type.is.call.env");
  @NotNull
  private final String myName;
  @Nullable
  private final JSType myConstraintType;
  private final boolean isCallEnvironment;

  @Override
  @NotNull
  protected JSGenericParameterImpl copyWithNewSource(@NotNull final JSTypeSource source) {
    // The copy keeps the call-environment flag of this instance.
    JSGenericParameterImpl impl = new JSGenericParameterImpl(getTypeText(), source, getConstraintType(), isCallEnvironment);

    return impl;
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Returns the same instance, so childTransform is never applied and the constraint type is
    // kept as it is.
    return this;
  }

  public JSGenericParameterImpl(@NotNull String name, final JSTypeSource source) {
    this(name, source, null);
  }

  public JSGenericParameterImpl(@NotNull String name, final JSTypeSource source, @Nullable JSType constraintType) {
    this(name, source, constraintType, false);
  }

  public JSGenericParameterImpl(@NotNull String name, final JSTypeSource source, @Nullable JSType constraint, boolean callEnv) {
    super(source);
    myName = name;
    myConstraintType = constraint;
    isCallEnvironment = callEnv;
  }

  @Nullable
  public JSType getConstraintType() {
    return myConstraintType;
  }

  public boolean isCallEnvironment() {
    return isCallEnvironment;
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericParameter(this);
  }

  @NotNull
  protected JSGenericParameterImpl createNewParameter(final JSType constraintType) {
    JSGenericParameterImpl impl = new JSGenericParameterImpl(getName(), getSource(), constraintType, isCallEnvironment);

    return impl;
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // In SERIALIZED format the name is wrapped in percent signs, so "T" becomes "%T%"; every other
    // format returns the bare name.
    String s = format == TypeTextFormat.SERIALIZED ? '%' + myName + '%' : myName;

    return s;
  }

  @Override
  @NotNull
  public String getTypeId() {
    // The id comes from hashCode() rather than from the name, so the name alone does not decide
    // the id.
    String s = "#generic#" + hashCode();
    return s;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @Nullable final ProcessingContext processingContext) {
    // With no constraint, every element type is accepted.
    if (myConstraintType==null) return true;
    boolean currentCallEnv = isCallEnvironment || (processingContext != null &&
                                                   Boolean.TRUE.equals(processingContext.get(JSGenericParameterImpl.CALL_ENV_KEY)));

    // if we are in JavaScript and element is from TypeScript only generic type - we may be sure it works
    boolean isJavaScriptContext = !isTypeScript() || !elementType.getSource().isTypeScript();
    // If both this parameter and the element come from TypeScript and no call environment applies,
    // this branch is skipped and equivalence decides.
    if (myConstraintType != null && (currentCallEnv || isJavaScriptContext)) {
      return myConstraintType.isDirectlyAssignableType(elementType, processingContext);
    }
    // Reached only for a constrained parameter where both sides are TypeScript outside a call
    // environment, so the element must be an equivalent generic parameter.
    return currentCallEnv || isEquivalentTo(elementType, processingContext);
  }

  @NotNull
  public String getName() {
    final String myName = this.myName;
    return myName;
  }

  @Override
  protected boolean isEquivalentToImpl(@NotNull final JSType type, @Nullable final ProcessingContext processingContext, boolean resolveTypes) {
    // Without type resolution, a generic parameter is never reported as equivalent.
    if (!resolveTypes) return false;
    if (type instanceof JSGenericParameterImpl) {
      if (!myName.equals(((JSGenericParameterImpl)type).myName)) return false;
      final JSType secondConstraintType = ((JSGenericParameterImpl)type).myConstraintType;
      // Identical references, including both constraints being null, mean the two parameters are
      // equivalent.
      if (myConstraintType == secondConstraintType) return true;
      // If exactly one side has a constraint, control falls through to return false.
      if (myConstraintType != null && secondConstraintType != null) {
        return myConstraintType.isEquivalentTo(secondConstraintType, processingContext);
      }
    }
    return false;
  }

  /**
   * Equivalence of generic parameters is decided only by {@link #isEquivalentToImpl}.
   */
  @Override
  protected final boolean isEquivalentCommon(@Nullable JSType rOperand, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    return false;
  }

  public static JSGenericParameterImpl cloneWithEnvironment(JSGenericParameterImpl type, boolean isCallEnv) {
    // Reads the fields directly and takes every value from the given type except the
    // call-environment flag.
    return new JSGenericParameterImpl(type.myName, type.getSource(), type.myConstraintType, isCallEnv);
  }
}

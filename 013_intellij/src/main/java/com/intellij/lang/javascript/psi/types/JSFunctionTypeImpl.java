/*
 * Models a JavaScript or TypeScript function type as an ordered list of parameter decorators plus
 * optional this, new and return types. It renders itself as text in several formats, choosing
 * arrow syntax for TypeScript code and presentable text and a `function(...)` form otherwise.
 * Assignability and equivalence checks compare the this, new and return types first and then the
 * parameters. Type transformations rebuild the instance only when some child type actually
 * changes, and they go through `createType` so that subclasses can supply their own class.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSFunctionType {
  /** The parameters of a function that accepts any arguments: one untyped rest parameter, `(...args)`. */
  public static final List<JSParameterTypeDecorator> ANY_PARAMETERS =
    Collections.singletonList(new JSParameterTypeDecoratorImpl(null, true, true, false));

  @NotNull
  private final List<JSParameterTypeDecorator> myParameters;
  /**
   * Null in this field and the next two means the part is absent; every method below checks for
   * null before using them.
   */
  private final JSType myThisType;
  private final JSType myNewType;
  private final JSType myReturnType;

  public JSFunctionTypeImpl(@NotNull JSTypeSource source,
                            @NotNull List<JSParameterTypeDecorator> parameters,
                            @Nullable JSType returnType) {
    this(source, parameters, returnType, null, null);
  }

  public JSFunctionTypeImpl(@NotNull JSTypeSource source,
                            @NotNull List<JSParameterTypeDecorator> parameters,
                            @Nullable JSType returnType,
                            @Nullable JSType thisType,
                            @Nullable JSType newType) {
    super(source);

    myParameters = Collections.unmodifiableList(parameters);
    myReturnType = returnType;
    myThisType = thisType;
    myNewType = newType;
  }


  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return getTypeText(format, true);
  }

  @Override
  @NotNull
  public String getTypeId() {
    return "#function#" + hashCode();
  }

  @NotNull
  public String getTypeText(final TypeTextFormat format, boolean defaultPresentation) {
    // ECMA code output collapses the whole signature to the built-in name before any other
    // formatting is done.
    if (format == TypeTextFormat.CODE && isEcma()) return "Function";

    // TypeScript syntax (`(a?: T) => R`) is used only for CODE or PRESENTABLE text in TypeScript;
    // every other combination gets the `function(...)` form.
    final boolean typeScriptCodeFormat = (format == TypeTextFormat.CODE || format == TypeTextFormat.PRESENTABLE) && isTypeScript();

    if (format == TypeTextFormat.RESOLVED) {
      return "Function";
    }
    StringBuilder builder = new StringBuilder();

    // With defaultPresentation false the keyword is dropped, leaving just the parenthesised
    // signature.
    if (!typeScriptCodeFormat && defaultPresentation) builder.append("function");

    builder.append("(");

    String prefix = "";
    // The this and new pseudo-parameters are written only in the non-TypeScript form, ahead of the
    // real parameters; prefix carries the comma so the first real parameter is separated
    // correctly.
    if (myThisType != null && !typeScriptCodeFormat) {
      builder.append("this:");
      appendAndWrapIfNeed(builder, myThisType, format);
      prefix = ", ";
    }

    if (myNewType != null && !typeScriptCodeFormat) {
      builder.append(prefix);
      builder.append("new:");
      appendAndWrapIfNeed(builder, myNewType, format);
      prefix = ", ";
    }

    // One-based position passed to getParameterName; this class returns null there, and subclasses
    // may supply real names.
    int pIndex = 1;
    for (JSParameterTypeDecorator decorator : myParameters) {
      JSType parameter = getParameterType(decorator, format);
      builder.append(prefix);
      if (typeScriptCodeFormat) {
        if (decorator.isRest()) builder.append("...");
        builder.append(getParameterName(pIndex++));
        if (decorator.isOptional()) builder.append("?");
        // In TypeScript form a parameter with no type is written as its name alone, such as `...a`
        // or `b?`, with no colon.
        if (parameter == null) {
          prefix = ", ";
          continue;
        } else builder.append(": ");
      }
      // A rest parameter of type number becomes `number[]` in TypeScript form and `...[number]`
      // otherwise; the assert relies on getParameterType not returning null for rest parameters.
      if (decorator.isRest()) {
        assert parameter != null;
        if (typeScriptCodeFormat) {
          builder.append(parameter.getTypeText(format)).append("[]");
        }
        else {
          builder.append("...[").append(parameter.getTypeText(format)).append("]");
        }
      }
      else {
        if (parameter == null) parameter = JSAnyType.get(getScope(), false);
        appendAndWrapIfNeed(builder, parameter, format);
      }
      // Outside TypeScript form an optional parameter is marked by a trailing `=`, so string
      // followed by an optional number renders as `function(string, number=)`.
      if (decorator.isOptional() && !typeScriptCodeFormat) {
        builder.append("=");
      }
      prefix = ", ";
    }

    builder.append(")");

    JSType returnType = myReturnType;
    // The TypeScript arrow always needs a right-hand side, so a missing return type is shown as
    // any.
    if (returnType == null && typeScriptCodeFormat && defaultPresentation) {
      returnType = JSAnyType.get(getSource().getSourceElement(), true);
    }

    if (returnType != null) {
      // In TypeScript default presentation `() => any` uses the arrow; every other case uses the
      // separator that getTypeSeparator picks for the format.
      builder.append(typeScriptCodeFormat && defaultPresentation ? " => " : getTypeSeparator(format, ": "));
      appendAndWrapIfNeed(builder, returnType, format);
    }

    return builder.toString();
  }

  @NotNull
  public List<Pair<String, JSParameterTypeDecorator>> getParametersWithName() {
    // Names are taken by one-based position from getParameterName and may be null in this class.
    final ArrayList<Pair<String, JSParameterTypeDecorator>> result = ContainerUtil.newArrayList();
    int i = 1;
    for (JSParameterTypeDecorator decorator : getParameters()) {
      result.add(Pair.create(getParameterName(i++), decorator));
    }
    return result;
  }

  @NotNull
  public List<Pair<String, JSParameterTypeDecorator>> getParametersWithNameOrGenerated() {
    final ArrayList<Pair<String, JSParameterTypeDecorator>> result = ContainerUtil.newArrayList();
    int i = 1;
    for (JSParameterTypeDecorator decorator : getParameters()) {
      final String name = getParameterName(i);
      // A missing or empty name becomes `p` plus the position, so three unnamed parameters give
      // p1, p2 and p3.
      result.add(Pair.create(!StringUtil.isEmpty(name) ? name : "p" + i, decorator));
      i++;
    }
    return result;
  }

  @Nullable
  protected JSType getParameterType(@NotNull JSParameterTypeDecorator decorator, @NotNull JSType.TypeTextFormat format) {
    JSType parameter = decorator.getType();
    // An untyped decorator reads as any for this type's scope; format is unused here but is
    // available to overriding methods.
    if (parameter == null) parameter = JSAnyType.get(getScope(), false);
    return parameter;
  }

  @Nullable
  protected String getParameterName(int index) {
    return null;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // Answers whether elementType can be assigned to this type; in TypeScript a
    // function-to-function check is done through the record view's call signature.
    if (elementType instanceof JSFunctionTypeImpl) {
      final JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)elementType;
      if (isTypeScript()) {
        final JSRecordType recordType = asRecordType();
        return recordType.isDirectlyAssignableType(elementType, processingContext);
      }

      // The this, new and return types are compared only when both sides have them, so a missing
      // type on either side never causes a rejection.
      if (myThisType != null && functionType.myThisType != null &&
          !myThisType.isDirectlyAssignableType(functionType.myThisType, processingContext)) {
        return false;
      }

      if (myNewType != null && functionType.myNewType != null &&
          !myNewType.isDirectlyAssignableType(functionType.myNewType, processingContext)) {
        return false;
      }
      if (myReturnType != null && functionType.myReturnType != null &&
          !myReturnType.isDirectlyAssignableType(functionType.myReturnType, processingContext)) {
        return false;
      }
      // The other function's parameters are passed first and this type's parameters second.
      return JSTypeUtils.areArgumentsAssignable(functionType.getParameters(), getParameters(), processingContext, true, true, false);
    }
    else if (elementType instanceof JSRecordType) {
      final JSRecordType recordType = (JSRecordType)elementType;
      // A record type matches if any of its call signatures without `new` is assignable as a
      // function type.
      for (JSRecordType.CallSignature typeMember : recordType.getCallSignatures()) {
        if (!typeMember.hasNew() && isDirectlyAssignableType(typeMember.getFunctionType(), processingContext)) {
          return true;
        }
      }
      return false;
    }
    else if (elementType instanceof JSTypeImpl || elementType instanceof JSGenericTypeImpl) {
      // A named type that inherits Function is accepted at once; in TypeScript a type that
      // substitutes to a different instance is checked again in its resolved form.
      if (elementType instanceof JSTypeImpl && ((JSTypeImpl)elementType).inheritsFunction()) {
        return true;
      }
      if (isTypeScript()) {
        final JSType resolvedElementType = elementType.substitute();
        if (resolvedElementType != elementType) {
          return isDirectlyAssignableType(resolvedElementType, processingContext);
        }
      }
    }
    else if (elementType instanceof JSPrimitiveFunctionType || elementType instanceof JSNullType) {
      // Primitive function types and null are always accepted.
      return true;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  private static void appendAndWrapIfNeed(@NotNull final StringBuilder builder, @NotNull final JSType type, @NotNull final TypeTextFormat format) {
    // Union and intersection types are parenthesised so they stay grouped inside the signature,
    // for example `() => (A|B)`.
    final boolean isNeedWrap = type instanceof JSUnionOrIntersectionType;
    if (isNeedWrap) builder.append("(");
    builder.append(type.getTypeText(format));
    if (isNeedWrap) builder.append(")");
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, final ProcessingContext processingContext, final boolean allowResolve) {
    // The this, new and return types are compared only when they are set on this side, so a type
    // that is null here is not compared with the other's.
    if (type instanceof JSFunctionTypeImpl) {
      JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)type;
      if (myThisType != null && !myThisType.isEquivalentTo(functionType.getThisType(), processingContext, allowResolve)) {
        return false;
      }
      if (myNewType != null && !myNewType.isEquivalentTo(functionType.getNewType(), processingContext, allowResolve)) {
        return false;
      }
      if (myReturnType != null && !myReturnType.isEquivalentTo(functionType.getReturnType(), processingContext, allowResolve)) {
        return false;
      }
      // Parameters are walked in step; a count mismatch in either direction, or any difference in
      // the optional, rest or explicitly-declared flags, makes the types not equivalent.
      Iterator<JSParameterTypeDecorator> iterator = functionType.getParameters().iterator();
      for (JSParameterTypeDecorator p : getParameters()) {
        if (!iterator.hasNext()) return false;
        final JSParameterTypeDecorator next = iterator.next();
        final JSType paramType = p.getType();
        if (p.isOptional() != next.isOptional() || p.isRest() != next.isRest() || p.isExplicitlyDeclared() != next.isExplicitlyDeclared()) return false;
        // An untyped parameter matches only another untyped parameter.
        if (paramType == null && next.getType() != null) return false;
        if (paramType != null && !paramType.isEquivalentTo(next.getType(), processingContext, allowResolve)) return false;
      }
      if (iterator.hasNext()) return false;
      return true;
    }
    return false;
  }


  @Override
  @NotNull
  public List<JSParameterTypeDecorator> getParameters() {
    return myParameters;
  }

  @Override
  @Nullable
  public JSType getThisType() {
    return myThisType;
  }

  @Nullable
  public JSType getNewType() {
    return myNewType;
  }

  @Override
  @Nullable
  public JSType getReturnType() {
    return myReturnType;
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor visitor) {
    visitor.visitJSFunctionType(this);
  }

  @Override
  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
    // Children are visited in the order new, return, this, then parameters; absent types and
    // untyped parameters are skipped.
    if (myNewType != null) {
      myNewType.accept(visitor);
    }
    if (myReturnType != null) {
      myReturnType.accept(visitor);
    }
    if (myThisType != null) {
      myThisType.accept(visitor);
    }
    for (JSParameterTypeDecorator parameter : myParameters) {
      final JSType type = parameter.getType();
      if (type != null) type.accept(visitor);
    }
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Each child type is transformed, and the change test uses identity, so a transform that
    // returns the same instances causes no rebuild.
    boolean hasChangedParameterDecorator = false;
    JSType oldNewType = getNewType();
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldNewType, childTransform);
    JSType oldReturnType = getReturnType();
    JSType returnType = JSTypeUtils.transformTypeHierarchySafe(oldReturnType, childTransform);
    JSType oldThis = getThisType();
    JSType thisType = JSTypeUtils.transformTypeHierarchySafe(oldThis, childTransform);

    ArrayList<JSParameterTypeDecorator> newParameters = new ArrayList<JSParameterTypeDecorator>();
    for (JSParameterTypeDecorator p : getParameters()) {
      JSType oldParamType = p.getType();
      JSType newParamType = JSTypeUtils.transformTypeHierarchySafe(oldParamType, childTransform);
      // Unchanged decorators are reused as they are; a changed one is recreated with its optional,
      // rest and explicit flags kept.
      if (oldParamType == newParamType) {
        newParameters.add(p);
      }
      else {
        newParameters.add(new JSParameterTypeDecoratorImpl(newParamType, p.isOptional(), p.isRest(), p.isExplicitlyDeclared()));
        hasChangedParameterDecorator = true;
      }
    }

    // Returning this when nothing changed avoids allocation and keeps identity for callers that
    // compare by reference.
    if (!hasChangedParameterDecorator && oldNewType == newType && oldReturnType == returnType && oldThis == thisType) return this;
    // Freshness is stripped only from a rebuilt return type; the unchanged path above keeps the
    // original.
    if (returnType instanceof JSFreshObjectLiteralType) {
      returnType = ((JSFreshObjectLiteralType)returnType).removeFreshness();
    }
    // Routed through createType so that subclasses can rebuild their own class.
    return createType(getSource(), newType, returnType, thisType, newParameters);
  }

  @NotNull
  protected JSFunctionTypeImpl createType(@NotNull JSTypeSource newSource,
                                          JSType newType,
                                          JSType returnType,
                                          JSType thisType,
                                          ArrayList<JSParameterTypeDecorator> newParameters) {
    // The argument order differs from createType's: parameters come first, then the return, this
    // and new types.
    return new JSFunctionTypeImpl(newSource, newParameters, returnType, thisType, newType);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    // Passes the already unmodifiable parameter list, which the constructor wraps again.
    return new JSFunctionTypeImpl(source, getParameters(), getReturnType(), getThisType(), getNewType());
  }

  @Override
  public @NotNull JSFunctionType copyWithReturnType(@Nullable JSType returnType) {
    return new JSFunctionTypeImpl(getSource(), getParameters(), returnType, getThisType(), getNewType());
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    // The record view is a single call signature built from this function type; in TypeScript the
    // assignability check above runs against this view.
    final JSRecordType.TypeMember callSignature = new JSRecordTypeImpl.CallSignatureImpl(false, this);
    return new JSRecordTypeImpl(getSource(), Collections.singletonList(callSignature));
  }
}

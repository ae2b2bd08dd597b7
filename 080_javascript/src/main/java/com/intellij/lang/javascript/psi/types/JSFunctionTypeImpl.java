/*
 * Models a JavaScript function type as an unmodifiable list of parameter decorators plus optional
 * this, new and return types, all set once in the constructor. getTypeText renders it either as a
 * bare "Function" or as a signature whose shape depends on the text format and on whether the type
 * is ECMA or TypeScript. Assignability and equivalence compare these parts against another
 * function type, a record type's call signatures or a named type, and fall back to JSTypeCastUtil
 * for anything else. acceptChildren hands each component type to a visitor, and
 * buildFromJSFunction assembles an instance from a declared function's return type and parameter
 * decorators.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionTypeImpl extends JSTypeBaseImpl implements JSType {

  @NotNull private final List<JSParameterTypeDecorator> myParameters;
  private final JSType myThisType;
  private final JSType myNewType;
  private final JSType myReturnType;

  public JSFunctionTypeImpl(@NotNull final JSTypeSource source, @NotNull final List<JSParameterTypeDecorator> parameters, @Nullable final JSType returnType) {
    this(source, parameters, returnType, null, null);
  }

  public JSFunctionTypeImpl(@NotNull final JSTypeSource source, @NotNull final List<JSParameterTypeDecorator> parameters, @Nullable final JSType returnType, @Nullable JSType thisType, @Nullable JSType newType) {
    super(source);
    // Wrapped in an unmodifiable view so that callers of getParameters cannot change the list
    // through this object.
    myParameters = Collections.unmodifiableList(parameters);
    myReturnType = returnType;
    myThisType = thisType;
    myNewType = newType;
  }

  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return getTypeText(format, true);
  }

  @NotNull
  String getTypeText(final TypeTextFormat format, boolean appendKeyword) {
    // Set only for CODE format on a non-ECMA type; it drops the "function" keyword, the this: and
    // new: parts and the "=" optional marker, and adds a "p1:" name before each parameter.
    boolean typeScriptCodeFormat = false;

    if (format == TypeTextFormat.CODE) {
      if (isEcma()) {
        return "Function";
      }
      else {
        typeScriptCodeFormat = true;
      }
    }

    // RESOLVED never shows a signature, whatever the language.
    if (format == TypeTextFormat.RESOLVED) {
      return "Function";
    }

    StringBuilder result = new StringBuilder();

    // Example: with two parameters whose types render as A and B, the second optional, and a
    // return type rendering as R, a non-CODE format gives "function(A, B=): R".
    if (appendKeyword && !typeScriptCodeFormat) {
      result.append("function");
    }

    result.append("(");

    String delim = "";
    if (myThisType != null && !typeScriptCodeFormat) {
      result.append("this:");

      // Composite types are wrapped in parentheses so their own text stays grouped inside the
      // signature.
      if (myThisType instanceof JSCompositeTypeImpl) {
        result.append('(');
      }

      result.append(myThisType.getTypeText(format));

      if (myThisType instanceof JSCompositeTypeImpl) {
        result.append(')');
      }
      // Once any part has been written, later parts are preceded by ", ".
      delim = ", ";
    }

    if (myNewType != null && !typeScriptCodeFormat) {
      result.append(delim);
      result.append("new:");

      if (myNewType instanceof JSCompositeTypeImpl) {
        result.append('(');
      }

      result.append(myNewType.getTypeText(format));

      if (myNewType instanceof JSCompositeTypeImpl) {
        result.append(')');
      }
      delim = ", ";
    }

    int pIndex = 1;
    for(JSParameterTypeDecorator d:myParameters) {
      JSType type = d.getType();
      // A parameter without a type is shown as the any type of this type's scope.
      if (type == null) type = JSAnyType.get(getScope(),false);

      result.append(delim);
      if (typeScriptCodeFormat) result.append("p").append(String.valueOf(pIndex)).append(":");

      // A rest parameter is shown as "...[T]" with its type inside the brackets.
      if (d.isRest()) {
        result.append("...[");
        result.append(type.getTypeText(format));
        result.append("]");
      }
      else {
        if (type instanceof JSCompositeTypeImpl) {
          result.append('(');
        }

        result.append(type.getTypeText(format));

        if (type instanceof JSCompositeTypeImpl) {
          result.append(')');
        }
      }
      if (d.isOptional() && !typeScriptCodeFormat) result.append("=");
      delim = ", ";
    }
    result.append(")");

    // With no return type, the text ends at the closing parenthesis.
    if (myReturnType != null) {
      result.append(": ");
      if (myReturnType instanceof JSCompositeTypeImpl) {
        result.append('(');
      }
      result.append(myReturnType.getTypeText(format));

      if (myReturnType instanceof JSCompositeTypeImpl) {
        result.append(')');
      }
    }


    return result.toString();
  }

  /**
   * A function type has no class behind it, so resolution gives null.
   */
  public JSClass resolveClass() {
    return null;
  }

  public boolean isDirectlyAssignableType(@Nullable final JSType type, @Nullable final ProcessingContext context) {
    if (type instanceof JSFunctionTypeImpl) {
      final JSFunctionTypeImpl oFunction = (JSFunctionTypeImpl)type;

      // Under TypeScript this function is turned into a record type and the check is delegated, so
      // record rules decide.
      if (isTypeScript()) {
        final JSRecordTypeImpl f1 = JSTypeUtils.buildRecordType(this);
        return f1.isDirectlyAssignableType(type, context);
      }

      // The this, new and return types are compared only when both sides declare them; if either
      // side lacks one, that part cannot cause a rejection.
      if (myThisType != null && oFunction.myThisType != null &&
          !myThisType.isDirectlyAssignableType(oFunction.myThisType, context)) {
        return false;
      }

      if (myNewType != null && oFunction.myNewType != null &&
          !myNewType.isDirectlyAssignableType(oFunction.myNewType, context)) {
        return false;
      }

      if (myReturnType != null && oFunction.myReturnType != null &&
          !myReturnType.isDirectlyAssignableType(oFunction.myReturnType, context)) {
        return false;
      }

      // The other function's parameters are passed first and this one's second; the flags are
      // interpreted by JSTypeUtils.
      return JSTypeUtils
        .areArgumentsAssignable(oFunction.getParameters(), getParameters(), context, true, true, false);
    } else if (type instanceof JSRecordTypeImpl) {
      JSRecordTypeImpl otherRecord = (JSRecordTypeImpl) type;
      // A record is accepted if any of its call signatures without hasNew is assignable;
      // signatures with hasNew are skipped, and a record with no qualifying signature is rejected.
      for(JSRecordTypeImpl.TypeMember m:otherRecord.getTypeMembers()) {
        if (m instanceof JSRecordTypeImpl.CallSignature && !((JSRecordTypeImpl.CallSignature) m).hasNew) {
          if (isDirectlyAssignableType(((JSRecordTypeImpl.CallSignature) m).functionType,context)) {
            return true;
          }
        };
      }
      return false;
    } else if (type instanceof JSTypeImpl) {
      // Named types that inherit Function are accepted at once; otherwise, under TypeScript, the
      // named type is resolved to a record and checked again, and in other cases control falls
      // through to the common check.
      if (((JSTypeImpl)type).inheritsFunction()) return true;

      if (isTypeScript()) {
        final JSRecordTypeImpl resolvedType = TypeScriptTypeParser.buildResolvedType(type);
        return isDirectlyAssignableType(resolvedType,context);
      }
    }
    else if (type instanceof JSPrimitiveFunctionType) {
      return true;
    }

    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, type, context).isAssignable();
  }

  public boolean isEquivalentTo(final JSType type, final ProcessingContext context) {
    if(type instanceof JSFunctionTypeImpl) {
        final JSFunctionTypeImpl otherFunction = (JSFunctionTypeImpl)type;
        // These parts are checked only when this side declares them, so a null here matches
        // whatever the other function has.
        if (myThisType != null && !myThisType.isEquivalentTo(otherFunction.getThisType(), context)) return false;
        if (myNewType != null && !myNewType.isEquivalentTo(otherFunction.getNewType(), context)) return false;
        if (myReturnType != null && !myReturnType.isEquivalentTo(otherFunction.getReturnType(), context)) return false;

        // Walks both parameter lists in step; a length mismatch fails either when the other list
        // runs out here or when it still has items at the end.
        Iterator<JSParameterTypeDecorator> bDecorators = otherFunction.getParameters().iterator();
        for(JSParameterTypeDecorator parameter:getParameters()) {
            if(!bDecorators.hasNext()) return false;
            JSParameterTypeDecorator other = bDecorators.next();

            JSType aType = parameter.getType();

            // Each pair must agree on the optional, rest and explicitly-declared flags; a
            // parameter without a type matches only another without one.
            if (parameter.isOptional() != other.isOptional() || parameter.isRest() != other.isRest() ||
                parameter.isExplicitlyDeclared() != other.isExplicitlyDeclared() ||
                (aType == null && other.getType() != null) || (aType != null && !aType.isEquivalentTo(other.getType(),context))) return false;
        }
        return !bDecorators.hasNext();
    }
    return JSTypeCastUtil.isEquivalentCommon(this, type, context);
  }

  @NotNull
  public List<JSParameterTypeDecorator> getParameters() {
    return myParameters;
  }

  @Nullable
  public JSType getThisType() {
    return myThisType;
  }

  @Nullable
  public JSType getNewType() {
    return myNewType;
  }

  @Nullable
  public JSType getReturnType() {
    return myReturnType;
  }

  public void accept(final JSRecursiveTypeVisitor typeVisitor) {
    typeVisitor.visitJSFunctionType(this);
  }

  public void acceptChildren(final JSRecursiveTypeVisitor typeVisitor) {
    // Visits the new, return and this types, then each parameter type, skipping any that are null.
    if (myNewType != null) myNewType.accept(typeVisitor);
    if (myReturnType != null) myReturnType.accept(typeVisitor);
    if (myThisType != null) myThisType.accept(typeVisitor);
    for(final JSParameterTypeDecorator d:myParameters) {
      final JSType t = d.getType();
      if (t != null) t.accept(typeVisitor);
    }
  }

  @NotNull
  public static JSFunctionTypeImpl buildFromJSFunction(final JSFunction ref, final JSTypeSource source) {
    final JSType fuType = ref.getReturnType();

    List<JSParameterTypeDecorator> parameterDecos = new SmartList<JSParameterTypeDecorator>();

    for(JSParameter p:ref.getParameters()) {
      parameterDecos.add(p.getTypeDecorator());
    }

    return new JSFunctionTypeImpl(source, parameterDecos, fuType);
  }
}

/*
 * Static helpers over the JavaScript, ActionScript and TypeScript type model. They parse type
 * strings into JSType objects, strip wrapper types (typeof, decorated, generic, rest, array) and
 * typedefs, and answer questions such as whether a type is callable, what a call returns, whether
 * arguments fit parameters and whether two types are compatible. Most checks first normalise with
 * resolveType or getValuableType, then dispatch on the concrete type class and recurse into
 * composite parts. applyCompositeMapping is the shared rebuild routine: applyGenericArguments,
 * addGenericParameters and copyWithNewSource each supply it a mapper. Calls share no state apart
 * from the public key field.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeParser;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holder of static methods only; the private constructor below keeps it from being instantiated.
 */
public class JSTypeUtils {
  /**
   * Public, non-final key typed to a map from names to JSType values, for storing such a map as
   * user data on a holder.
   */
  public static Key<Map<String,JSType>> ourGenericArgumentsMapKey = Key.create("generic.arguments");

  private JSTypeUtils() {
  }

  /**
   * Maps a scope that may live in a completion copy of a file back to the original tree. Implicit
   * variables are returned as they are; otherwise the original element recorded by
   * CompletionUtilCoreImpl is used. Failing that, the leaf at the same start offset in the
   * original file is used, which can be null when no element exists there.
   */
  @Nullable
  public static PsiElement getScopeInOriginalTree(@NotNull PsiElement scope) {
    if (scope instanceof ImplicitJSVariableImpl) return scope;
    PsiElement originalElement = CompletionUtilCoreImpl.getOriginalElement(scope);

    if (originalElement != null) {
      return originalElement;
    } else {
      PsiElement someElementAtOriginalTree = scope.getContainingFile().getOriginalFile().findElementAt(scope.getTextRange().getStartOffset());
      return someElementAtOriginalTree;
    }
  }

  /**
   * Only the exact strings int and uint are widened to Number, so "uint" gives "Number"; any other
   * value, including null, is returned unchanged.
   */
  public static String transformActionScriptSpecificTypesIntoEcma(String type) {
    if ("int".equals(type) || "uint".equals(type)) type = "Number";
    return type;
  }

  /**
   * Decides whether properties may be added to a value of this type. Typedefs, typeof and
   * decorated wrappers are peeled off first. A type with a source that is not explicitly declared
   * always allows it. A declared type, or one with no source, allows it only when it is no type,
   * any, Object, a primitive Array or Function type, or a function type.
   */
  public static boolean isNewPropertiesDefinitionAllowed(@NotNull JSType type) {
    type = getValuableType(type);
    JSTypeSource source = type.getSource();
    if (source != null && !source.isExplicitlyDeclared()) return true;

    return type == JSType.NO_TYPE ||
           type == JSType.ANY ||
           type instanceof JSObjectType ||
           type instanceof JSPrimitiveArrayType ||
           type instanceof JSPrimitiveFunctionType ||
           type instanceof JSFunctionTypeImpl;
  }

  /**
   * Same as the three-argument form with allowCommentAfterType false.
   */
  @NotNull
  public static JSType createType(@Nullable String typeString, @NotNull JSTypeSource source) {
    return createType(typeString, source, false);
  }

  /**
   * Null or empty strings and the marker "--null-string--" give NO_TYPE without parsing. Otherwise
   * JSTypeParser runs with the comment flag, and a null parse result also becomes NO_TYPE, so
   * callers never receive null.
   */
  @NotNull
  public static JSType createType(@Nullable String typeString, JSTypeSource source, boolean allowCommentAfterType) {
    if (StringUtil.isEmpty(typeString) || "--null-string--".equals(typeString)) {
      return JSType.NO_TYPE;
    }

    JSType type = new JSTypeParser(typeString, source).parse(allowCommentAfterType);
    return type == null ? JSType.NO_TYPE : type;
  }

  /**
   * Returns the element type of a container. For a generic with arguments whose base text starts
   * with Vector, Array or Object, the last argument is taken: Object<String, Number> yields Number
   * and Vector.<int> yields int. Other generics, and generics with no arguments, are returned
   * themselves. Rest and array types yield their wrapped type, and any other type is returned
   * unchanged.
   */
  public static JSType getComponentType(@NotNull final JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      if (!genericType.getArguments().isEmpty()) {
        String typeText = genericType.getType().getTypeText();
        if (typeText.startsWith("Vector") || typeText.startsWith("Array") || typeText.startsWith("Object")) {
          List<JSType> genericArguments = genericType.getArguments();
          return genericArguments.get(genericArguments.size() - 1);
        }
      }
      return genericType;
    }
    else if (type instanceof JSRestTypeImpl) {
      return ((JSRestTypeImpl)type).getType();
    }
    else if (type instanceof JSArrayTypeImpl) {
      return ((JSArrayTypeImpl) type).getType();
    } else {
      return type;
    }
  }

  /**
   * Tells whether an rOpType value fits an lOpType slot without implicit conversion. Number
   * accepts int, uint and Number, while int and uint accept only int or uint, so Number into int
   * is a coercion. Object accepts anything, special named types need equivalence, and a composite
   * target accepts when any part does. For every other target the answer is false only when the
   * right side is Object, undefined, null, no type or any.
   */
  public static boolean typeCanBeAssignedWithoutCoercion(@NotNull final JSType lOpType, final JSType rOpType) {
    if (lOpType instanceof JSNumberType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSNumberType || rOpType instanceof JSUintType;
    } else if (lOpType instanceof JSIntType || lOpType instanceof JSUintType) {
      return rOpType instanceof JSIntType || rOpType instanceof JSUintType;
    } else if (lOpType instanceof JSObjectType) {
      return true;
    } else if (lOpType instanceof JSSpecialNamedTypeImpl) {
      return lOpType.isEquivalentTo(rOpType, null);
    } else if (lOpType instanceof JSCompositeTypeImpl) {
      // The loop ORs the result for every part rather than stopping at the first match, so the
      // answer is true if any part of the union accepts rOpType.
      boolean anyTypeCanBeAssignedWithoutCoercion = false;

      for(JSType lOpTypePart: ((JSCompositeTypeImpl) lOpType).getTypes()) {
        anyTypeCanBeAssignedWithoutCoercion |= typeCanBeAssignedWithoutCoercion(lOpTypePart, rOpType);
      }
      return anyTypeCanBeAssignedWithoutCoercion;
    } else if (rOpType instanceof JSObjectType || rOpType instanceof JSUndefinedType || rOpType instanceof JSNullType || rOpType == JSType.NO_TYPE || rOpType == JSType.ANY) {
      return false;
    }

    return true;
  }

  /**
   * Gives the bare class name for a type. Decorations are dropped, and generic arguments are
   * dropped too unless keepGenericArguments is set. Only one wrapper is removed, because the two
   * checks are exclusive: a decorated type wrapping a generic keeps its arguments. Rest and array
   * types map to Array, null to *, strings and string literals to String, number to Number,
   * boolean to Boolean, function types to Function and records to Object. No type and generic
   * parameters give null.
   */
  @Nullable
  public static String getRawTypeString(JSType type, boolean resolved, boolean keepGenericArguments) {
    if (type instanceof JSDecoratedTypeImpl) {
      type = ((JSDecoratedTypeImpl)type).getType();
    }
    else if (type instanceof JSGenericTypeImpl && !keepGenericArguments) type = ((JSGenericTypeImpl) type).getType();

    if (type instanceof JSRestTypeImpl || type instanceof JSArrayTypeImpl) return "Array";
    if (type instanceof JSNullType) return "*";
    if (type == JSType.NO_TYPE) return null;
    if (type instanceof JSStringLiteralTypeImpl || type instanceof JSStringType) {
      return "String";
    }

    if (type instanceof JSNumberType) return "Number";
    if (type instanceof JSBooleanType) return "Boolean";
    if (type instanceof JSGenericParameterImpl) {
      return null;
    }
    if (type instanceof JSFunctionTypeImpl) {
      return "Function";
    }
    if (type instanceof JSRecordTypeImpl) return "Object";

    // Any other type falls back to its resolved or written text, as the flag selects.
    return resolved ? type.getResolvedTypeText() : type.getTypeText();
  }

  /**
   * A string literal type is named by its string type instead of its value: String when isEcma
   * reports true, string otherwise. Every other type gives its normal text.
   */
  public static String getNonValueTypeText(@NotNull JSType type) {
    if (type instanceof JSStringLiteralTypeImpl) {
      return ((JSStringLiteralTypeImpl) type).isEcma() ? "String":"string";
    }

    return type.getTypeText();
  }

  /**
   * Differs from getNonValueTypeText in three ways: NO_TYPE gives null, resolved forces String for
   * string literals, and other types use resolved text when resolved is set.
   */
  @Nullable
  public static String getPresentableType(@NotNull JSType type, boolean resolved) {
    if (type == JSType.NO_TYPE) return null;

    if (type instanceof JSStringLiteralTypeImpl) {
      return (((JSStringLiteralTypeImpl) type).isEcma() || resolved) ? "String" : "string";
    }

    return resolved ? type.getResolvedTypeText() : type.getTypeText();
  }

  /**
   * Callable check that ignores construct-only signatures of record types.
   */
  public static boolean hasFunctionType(@NotNull JSType type) {
    return hasFunctionType(type, false, false);
  }

  /**
   * Also counts construct signatures, so a record type whose only signature is a new(...)
   * signature qualifies.
   */
  public static boolean hasConstructorType(@NotNull JSType type) {
    return hasFunctionType(type, false, true);
  }

  /**
   * Checks whether a value of the type can be called. The type is resolved first, so typeof is
   * evaluated and TS classes and generics are built into structural form. Function types,
   * primitive Function and any count directly, decorated types are unwrapped, arrays never count,
   * and composites count when any part does. A declared named type gets a typedef expansion. Once
   * expanded, typedefsExpanded stays true for the rest of that chain, so later named types are not
   * expanded again.
   */
  private static boolean hasFunctionType(@NotNull JSType type, boolean typedefsExpanded, boolean includeConstructorSignatures) {
    type = resolveType(type);

    if (type instanceof JSFunctionTypeImpl || type instanceof JSPrimitiveFunctionType || type == JSType.ANY) return true;

    if (type instanceof JSDecoratedTypeImpl) return hasFunctionType(((JSDecoratedTypeImpl)type).getType(), typedefsExpanded, includeConstructorSignatures);

    if (type instanceof JSRestTypeImpl || type instanceof JSArrayTypeImpl) return false;

    if (type instanceof JSCompositeTypeImpl) {
      for (JSType t : ((JSCompositeTypeImpl)type).getTypes()) {
        if (hasFunctionType(t, typedefsExpanded, includeConstructorSignatures)) return true;
      }
      return false;
    }

    if (type instanceof JSTypeImpl) {
      JSTypeSource source = type.getSource();
      if (!typedefsExpanded && source != null && source.isExplicitlyDeclared()) {
        JSType typedefType = JSTypeEvaluateManager.expandTypedefs(source.getScope(), type.getResolvedTypeText());
        if (typedefType != null) {
          return hasFunctionType(typedefType, true, includeConstructorSignatures);
        }
      }

      // A named type with no typedef counts when it inherits from Function.
      if (((JSTypeImpl)type).inheritsFunction()) {
        return true;
      }
    }
    else if (type instanceof JSRecordTypeImpl) {
      for (JSRecordTypeImpl.TypeMember typeMember : ((JSRecordTypeImpl)type).getTypeMembers()) {
        // only call signatures count; constructor ones only when asked for
        if (typeMember instanceof JSRecordTypeImpl.CallSignature &&
            (!((JSRecordTypeImpl.CallSignature)typeMember).hasNew() || includeConstructorSignatures)) {
          return true;
        }
      }
    }
    else if (type instanceof JSTypeofTypeImpl) {
      // A typeof type is judged by the type its expression evaluates to.
      return hasFunctionType(((JSTypeofTypeImpl)type).evaluateType(), typedefsExpanded, includeConstructorSignatures);
    }

    return false;
  }

  /**
   * True for any itself, for a composite with any part that is recursively any (string|any gives
   * true), or for a typeof whose evaluated type is. Decorated and other wrappers are not looked
   * into.
   */
  public static boolean hasAnyType(JSType type) {
    if (type == JSType.ANY) return true;
    if (type instanceof JSCompositeTypeImpl) {
      for (JSType t : ((JSCompositeTypeImpl)type).getTypes()) {
        if (hasAnyType(t)) return true;
      }
    }
    else if (type instanceof JSTypeofTypeImpl) {
      return hasAnyType(((JSTypeofTypeImpl) type).evaluateType());
    }
    return false;
  }

  /**
   * Finds the result type of calling functionType with the call's arguments. Function types give
   * their return type directly. For record types, the first signature whose parameters accept the
   * argument types supplies the return type. For TS named types, an interface is rebuilt from its
   * body and retried, giving NO_TYPE when it has no body. Declared typedefs are expanded and
   * retried. null means nothing matched.
   */
  @Nullable
  public static JSType tryGetReturnType(@NotNull JSType functionType, @NotNull JSCallExpression callExpression) {
    if (functionType instanceof JSFunctionTypeImpl) {
      return ((JSFunctionTypeImpl)functionType).getReturnType();
    }
    if (functionType instanceof JSRecordTypeImpl) {
      // Stays null until a call signature is met, so argument expressions are evaluated only when
      // needed and at most once for all signatures.
      List<JSType> argumentTypes = null;
      for (JSRecordTypeImpl.TypeMember typeMember : ((JSRecordTypeImpl)functionType).getTypeMembers()) {
        if (typeMember instanceof JSRecordTypeImpl.CallSignature) {
          if (argumentTypes == null) {
            argumentTypes = new ArrayList<>();
            PsiFile elementContainingFile = callExpression.getContainingFile();
            for (JSExpression expression : callExpression.getArguments()) {
              argumentTypes.add(JSResolveUtil.getExpressionJSType(expression, elementContainingFile));
            }
          }
          JSFunctionTypeImpl type = ((JSRecordTypeImpl.CallSignature)typeMember).getFunctionType();

          // With functionAssignment false, surplus arguments are rejected unless an optional
          // argument came before them, and missing arguments pass only against optional or rest
          // parameters.
          if (areArgumentsAssignable(type.getParameters(), argumentTypes, new ProcessingContext(), false, false)) {
            return type.getReturnType();
          }
        }
      }
    }
    else if (functionType instanceof JSTypeImpl) {
      JSTypeSource source = functionType.getSource();
      if (source != null && source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        JSClass jsClass = functionType.resolveClass();
        if (jsClass instanceof TypeScriptInterface) {
          TypeScriptObjectType body = ((TypeScriptInterface)jsClass).getBody();
          return body != null ? tryGetReturnType(TypeScriptTypeParser.buildTypeFromTypeScript(body), callExpression) : JSType.NO_TYPE;
        }
      }
      if (source != null && source.isExplicitlyDeclared()) {
        JSType typedefType = JSTypeEvaluateManager.expandTypedefs(source.getScope(), functionType.getResolvedTypeText());
        if (typedefType != null) {
          return tryGetReturnType(typedefType, callExpression);
        }
      }
    }

    return null;
  }

  /**
   * Peels a type down to what it stands for. Declared JS named types are replaced by their typedef
   * value, typeof by its evaluated type and decorated types by their inner type. A name with no
   * typedef is returned as is.
   */
  @NotNull
  public static JSType getValuableType(@NotNull JSType type) {
    return getValuableType(type, false);
  }

  @NotNull
  private static JSType getValuableType(@NotNull JSType type, final boolean typedefExpanded) {
    JSTypeSource source = type.getSource();

    if (type instanceof JSTypeImpl && !typedefExpanded) {
      // Only explicitly declared types in the JS language are looked up as typedefs; TS names and
      // inferred types stay as they are.
      if (source != null && source.isExplicitlyDeclared() && source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
        JSType typedefValue = JSTypeEvaluateManager.expandTypedefs(source.getScope(), type.getTypeText());

        if (typedefValue != null) {
          JSType valuableType = getValuableType(typedefValue, true);
          return valuableType;
        }
      }
    }
    else if (type instanceof JSTypeofTypeImpl) {
      // The one-argument call resets typedefExpanded, so the evaluated type of a typeof may be
      // expanded again even inside an expanded typedef.
      return getValuableType(((JSTypeofTypeImpl)type).evaluateType());
    }
    else if (type instanceof JSDecoratedTypeImpl) {
      return getValuableType(((JSDecoratedTypeImpl)type).getType(), typedefExpanded);
    }

    return type;
  }

  /**
   * Tests whether some signature of the type accepts the argument types. Primitive Function, any
   * and no type accept anything, and composites pass if any member does. Record types try only
   * signatures whose new flag equals inNewExpression: a new expression tries construct signatures,
   * a plain call tries call signatures. A null argument list fits only a parameterless signature.
   */
  public static boolean canBeCalledWithArguments(@NotNull JSType functionType, List<JSType> arguments, boolean inNewExpression) {
    functionType = resolveType(functionType);
    if (functionType instanceof JSFunctionTypeImpl)  {
      return areArgumentsAssignable(((JSFunctionTypeImpl)functionType).getParameters(), arguments, new ProcessingContext(), false, false);
    }
    else if (functionType instanceof JSDecoratedTypeImpl) {
      return canBeCalledWithArguments(((JSDecoratedTypeImpl)functionType).getType(), arguments, inNewExpression);
    }
    else if (functionType instanceof JSPrimitiveFunctionType || functionType == JSType.ANY || functionType == JSType.NO_TYPE) return true;
    else if (functionType instanceof JSCompositeTypeImpl) {
      for (JSType type : ((JSCompositeTypeImpl)functionType).getTypes()) {
        if (canBeCalledWithArguments(type, arguments, inNewExpression)) return true;
      }
    }
    else if (functionType instanceof JSRecordTypeImpl) {
      for (JSRecordTypeImpl.TypeMember typeMember : ((JSRecordTypeImpl)functionType).getTypeMembers()) {
        if (typeMember instanceof JSRecordTypeImpl.CallSignature && ((JSRecordTypeImpl.CallSignature)typeMember).hasNew() == inNewExpression &&
            canBeCalledWithArguments(((JSRecordTypeImpl.CallSignature)typeMember).getFunctionType(), arguments, inNewExpression)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Turns a type into structural form where possible. typeof is evaluated first, so its result can
   * then be treated as a generic or named type. A generic whose base resolves to a class is
   * rebuilt with its arguments applied, and a TS named type that resolves to a class is rebuilt
   * from that class. Otherwise the possibly evaluated type is returned unchanged.
   */
  public static JSType resolveType(JSType type) {
    if (type instanceof JSTypeofTypeImpl) {
      type = ((JSTypeofTypeImpl) type).evaluateType();
    }

    if (type instanceof JSGenericTypeImpl) {
      JSClass jsClass = ((JSGenericTypeImpl)type).getType().resolveClass();

      if (jsClass != null) {
        return JSTypeCastUtil.buildWithAppliedGenericArguments(jsClass, (JSGenericTypeImpl)type);
      }
    }
    else if (type instanceof JSTypeImpl) {
      JSTypeSource source = type.getSource();
      if (source != null && source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        JSClass jsClass = type.resolveClass();
        if (jsClass != null) return TypeScriptTypeParser.buildTypeFromClass(jsClass);
      }
    }
    return type;
  }

  /**
   * Walks parameters and arguments in pairs. A rest parameter or argument is unwrapped and its
   * element type reused for every later position on its side. A rest or optional-decorated
   * parameter marks the remaining parameters optional; an optional argument marks the remaining
   * arguments optional. Each pair must be assignable in at least one direction.
   */
  public static boolean areArgumentsAssignable(@NotNull List<JSType> parameters,
                                               @Nullable List<JSType> arguments,
                                               ProcessingContext processingContext,
                                               boolean functionAssignment,
                                               boolean jsDocFunctionAssignment) {
    // With no argument list, only an empty parameter list fits.
    if (arguments == null) return parameters.isEmpty();

    Iterator<JSType> paramIterator = parameters.iterator();
    Iterator<JSType> argIterator = arguments.iterator();
    JSType paramRestType = null;
    JSType argRestType = null;

    boolean remainingArgumentsAreOptional = false;
    boolean remainingParametersAreOptional = false;

    // The loop runs until both lists are used up; a side that has run out supplies its rest
    // element type, or null when it had none.
    while (paramIterator.hasNext() || argIterator.hasNext()) {
      JSType parameter = paramIterator.hasNext() ? paramIterator.next() : paramRestType;

      // More arguments than parameters, with no rest parameter: accepted only for function
      // assignment or after an optional argument. For example, params (number) with args (number,
      // string) in a plain check give false.
      if (parameter == null) return functionAssignment || remainingArgumentsAreOptional;

      if (parameter instanceof JSRestTypeImpl) {
        parameter = paramRestType = ((JSRestTypeImpl) parameter).getType();
        remainingParametersAreOptional = true;
      }
      if (parameter instanceof JSDecoratedTypeImpl &&
          ((JSDecoratedTypeImpl)parameter).getDecorations().contains(JSDecoratedTypeImpl.TypeDecoration.OPTIONAL)) {
        remainingParametersAreOptional = true;
      }

      JSType argument = argIterator.hasNext() ? argIterator.next() : argRestType;

      // Arguments ran out first: params (a, b?) with args (a) give true, because b? sets the
      // optional flag before the null argument is seen, while params (a, b) with args (a) give
      // false.
      if (argument == null) return remainingParametersAreOptional;
      if (argument instanceof JSRestTypeImpl) {
        argument = argRestType = ((JSRestTypeImpl) argument).getType();
      }
      if (argument instanceof JSDecoratedTypeImpl &&
          ((JSDecoratedTypeImpl)argument).getDecorations().contains(JSDecoratedTypeImpl.TypeDecoration.OPTIONAL)) {
        remainingArgumentsAreOptional = true;
      }

      // Either direction of assignability is enough unless jsDocFunctionAssignment is set, which
      // demands that the parameter accept the argument.
      if ( !parameter.isDirectlyAssignableType(argument, processingContext) &&
           (jsDocFunctionAssignment || !argument.isDirectlyAssignableType(parameter, processingContext))) {
        return false;
      }
    }
    // Both lists are used up here. Plain checks accept. For function assignment, an optional or
    // rest parameter also accepts, whereas an optional argument, or a rest argument in JSDoc mode,
    // rejects.
    if (!functionAssignment || remainingParametersAreOptional || paramRestType != null) return true;
    if (remainingArgumentsAreOptional || jsDocFunctionAssignment && argRestType != null) return false;
    return true;
  }

  /**
   * Checks whether one dotted qualified name equals the other or extends it at a dot boundary. a.b
   * with a.b.c gives true, because the character after the shared prefix is a dot. a.b with a.bc
   * gives false, because that character is c.
   */
  public static boolean haveAncestorChildRelation(@NotNull String qname1, @NotNull String qname2) {
    int i;
    for (i = 0; i < qname1.length() && i < qname2.length(); i++) {
      if (qname1.charAt(i) != qname2.charAt(i)) {
        return false;
      }
    }
    return qname1.length() == qname2.length() ||
           i < qname1.length() && qname1.charAt(i) == '.' ||
           i < qname2.length() && qname2.charAt(i) == '.';
  }

  /**
   * Substitutes generic arguments by name throughout a type tree. With T mapped to string,
   * Array<T> becomes Array<string>: Array has no entry, so the generic is rebuilt and its argument
   * T is replaced. A typeof node is evaluated before lookup, and its evaluated type is not
   * descended into further, because applyCompositeMapping returns any changed node as is. With a
   * null or empty map the base type itself is returned.
   */
  public static JSType applyGenericArguments(JSType baseType, @Nullable final Map<String, JSType> typeArguments) {
    if (typeArguments != null && !typeArguments.isEmpty()) {
      return applyCompositeMapping(baseType, new Function<JSType, JSType>() {
        @Override
        public JSType fun(JSType type) {

          if (type instanceof JSTypeofTypeImpl) {
            return fun(((JSTypeofTypeImpl) type).evaluateType());
          } else if (type instanceof JSTypeImpl || type instanceof JSGenericParameterImpl) {
            JSType jsType = typeArguments.get(type.getTypeText());

            // A mapped value that is itself a typeof is evaluated so the substitution yields a
            // concrete type.
            if (jsType instanceof JSTypeofTypeImpl) {
              jsType = ((JSTypeofTypeImpl) jsType).evaluateType();
            }
            if (jsType != null) return jsType;
          }
          return type;
        }
      });
    }
    return baseType;
  }

  /**
   * Marks type parameters: at any depth, every named type whose text is in the set becomes a
   * JSGenericParameterImpl with the same text and source. With the set {T}, both T nodes of (x: T)
   * => T are replaced, so later substitution and hasGenericParameter can find them.
   */
  public static JSType addGenericParameters(JSType _type, @NotNull final Set<String> genericParameters) {
    return applyCompositeMapping(_type, new Function<JSType, JSType>() {
      @Override
      public JSType fun(JSType type) {
        if (type instanceof JSTypeImpl) {
          if (genericParameters.contains(type.getTypeText())) {
            return new JSGenericParameterImpl(type.getTypeText(), type.getSource());
          }
        }
        return type;
      }
    });
  }

  /**
   * Uses the root type's own source for rebuilt nodes; a null type gives a null source.
   */
  public static JSType applyCompositeMapping(@Nullable JSType type, @NotNull final Function<JSType, JSType> mapper) {
    return applyCompositeMapping(type, type != null ? type.getSource() : null, mapper);
  }

  /**
   * Maps a type tree top-down. The mapper sees each node first; if it returns a different object,
   * that result is used and its children are not visited. Otherwise composite, record, function,
   * decorated, array, generic and rest nodes are rebuilt as new objects with mapped children, and
   * other nodes are returned unchanged. The given source applies only to the node rebuilt here,
   * since children recurse through the two-argument form with their own sources.
   */
  public static JSType applyCompositeMapping(@Nullable JSType type,
                                             @Nullable final JSTypeSource source,
                                             @NotNull final Function<JSType, JSType> mapper) {
    JSType mappedType = mapper.fun(type);

    // This is an identity test, so a mapper that returns an equal but newly built object still
    // ends the descent at that node.
    if (mappedType != type) return mappedType;

    if (type instanceof JSCompositeTypeImpl) {
      List<JSType> newTypes = new ArrayList<>();
      for (JSType jsType : ((JSCompositeTypeImpl)type).getTypes()) {
        newTypes.add(applyCompositeMapping(jsType, mapper));
      }
      return new JSCompositeTypeImpl(source, newTypes);
    }
    else if (type instanceof JSRecordTypeImpl) {
      ArrayList<JSRecordTypeImpl.TypeMember> typeMembers = new ArrayList<>();
      for (JSRecordTypeImpl.TypeMember member : ((JSRecordTypeImpl)type).getTypeMembers()) {
        if (member instanceof JSRecordTypeImpl.CallSignature) {
          JSRecordTypeImpl.CallSignature cs = ((JSRecordTypeImpl.CallSignature)member);
          // Mappers must keep a function type a function type here, or the cast fails with
          // ClassCastException.
          JSRecordTypeImpl.CallSignature newCallSignature =
            new JSRecordTypeImpl.CallSignature(cs.hasNew(), (JSFunctionTypeImpl)applyCompositeMapping(cs.getFunctionType(), mapper));
          typeMembers.add(newCallSignature);
        }
        else if (member instanceof JSRecordTypeImpl.IndexSignature) {
          JSRecordTypeImpl.IndexSignature indexSignature = ((JSRecordTypeImpl.IndexSignature)member);
          typeMembers.add(new JSRecordTypeImpl.IndexSignature(applyCompositeMapping(indexSignature.getType(), mapper),
                                                              applyCompositeMapping(indexSignature.getParameterType(), mapper)));
        }
        else if (member instanceof JSRecordTypeImpl.PropertySignature) {
          JSRecordTypeImpl.PropertySignature ps = ((JSRecordTypeImpl.PropertySignature)member);
          JSRecordTypeImpl.PropertySignature newPropertySignature =
            new JSRecordTypeImpl.PropertySignature(ps.name, applyCompositeMapping(ps.type, mapper), ps.optional);

          typeMembers.add(newPropertySignature);
        }
      }
      return new JSRecordTypeImpl(source, typeMembers);
    }
    else if (type instanceof JSFunctionTypeImpl) {
      JSFunctionTypeImpl newType = new JSFunctionTypeImpl(source);
      JSFunctionTypeImpl functionType = (JSFunctionTypeImpl)type;

      // Only non-null parts are copied, so a missing new, return or this type stays unset in the
      // copy.
      if (functionType.getNewType() != null) {
        newType.setNewType(applyCompositeMapping(functionType.getNewType(), mapper));
      }
      if (functionType.getReturnType() != null) {
        newType.setReturnType(applyCompositeMapping(functionType.getReturnType(), mapper));
      }
      if (functionType.getThisType() != null) {
        newType.setThisType(applyCompositeMapping(functionType.getThisType(), mapper));
      }
      for (JSType parameter : functionType.getParameters()) {
        newType.getParameters().add(applyCompositeMapping(parameter, mapper));
      }
      return newType;
    }
    else if (type instanceof JSDecoratedTypeImpl) {
      JSDecoratedTypeImpl newType = new JSDecoratedTypeImpl(source);
      JSDecoratedTypeImpl decoratedType = ((JSDecoratedTypeImpl)type);

      newType.getDecorations().addAll(decoratedType.getDecorations());
      newType.setType(applyCompositeMapping(decoratedType.getType(), mapper));
      return newType;
    }
    else if (type instanceof JSArrayTypeImpl) {
      return new JSArrayTypeImpl(applyCompositeMapping(((JSArrayTypeImpl)type).getType(), mapper), source);
    }
    else if (type instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl newType = new JSGenericTypeImpl(source, applyCompositeMapping(((JSGenericTypeImpl)type).getType(), mapper));
      for (JSType argument : ((JSGenericTypeImpl)type).getArguments()) {
        newType.addGenericArgument(applyCompositeMapping(argument, mapper));
      }
      return newType;
    }
    else if (type instanceof JSRestTypeImpl) {
      return new JSRestTypeImpl(applyCompositeMapping(((JSRestTypeImpl)type).getType(), mapper), source);
    }
    return type;
  }

  /**
   * Visits the whole tree with a recursive visitor and reports whether any generic parameter node
   * occurs. Ref holds the flag because an anonymous class cannot assign a local variable. The
   * visit does not stop at the first hit.
   */
  public static boolean hasGenericParameter(JSType type) {
    final Ref<Boolean> result = Ref.create(Boolean.FALSE);

    type.accept(new JSRecursiveTypeVisitor() {
        @Override
        public void visitJSGenericParameter(JSType type) {
          result.set(Boolean.TRUE);
        }
      }
    );
    return result.get();
  }

  /**
   * Returns the type tree carrying the new source, or the type itself when the source is already
   * the same object. String literal, named and generic parameter nodes are recreated with the new
   * source. Nested containers below the root are rebuilt with their own sources, because recursion
   * goes through the two-argument form; only the root container and the recreated leaves carry the
   * new source.
   */
  public static JSType copyWithNewSource(JSType type, final JSTypeSource source) {
    if (source == type.getSource()) return type;
    return JSTypeUtils.applyCompositeMapping(
      type,
      source,
      new Function<JSType, JSType>() {
        @Override
        public JSType fun(JSType type) {
          if (type instanceof JSStringLiteralTypeImpl) {
            return new JSStringLiteralTypeImpl(((JSStringLiteralTypeImpl)type).getLiteral(), source);
          }
          else if (type instanceof JSNamedType) {
            return JSNamedType.createType(type.getTypeText(), source, ((JSNamedType)type).isStaticOrInstance());
          }
          else if (type instanceof JSGenericParameterImpl) {
            return new JSGenericParameterImpl(type.getTypeText(), source);
          }
          return type;
        }
      });
  }

  /**
   * Adds a candidate to a list of alternative types without duplicates. A composite whose source
   * is not explicitly declared is split into its parts; declared composites and all other types
   * are added whole. Once the list holds six or more entries, new distinct types are not added; a
   * single any is appended instead if none is present. With six distinct entries, a seventh
   * distinct option becomes any and an eighth changes nothing.
   */
  public static void addPossibleOption(@NotNull List<JSType> types, @NotNull JSType newOption) {
    boolean hasAnyType = false;
    for (JSType addedType : types) {
      // Computed once before adding, so an any already in the list blocks any from being appended
      // a second time on overflow.
      if (addedType == JSType.ANY) hasAnyType = true;
    }

    JSTypeSource optionSource = newOption.getSource();
    List<JSType> typesToAdd = newOption instanceof JSCompositeTypeImpl && optionSource != null && !optionSource.isExplicitlyDeclared() 
                              ?
                              ((JSCompositeTypeImpl)newOption).getTypes()
                              :
                              Collections.singletonList(newOption);

    for (JSType typeToAdd : typesToAdd) {
      boolean alreadyPresent = false;
      // Serialized text is the equality key, so two separately built but textually identical types
      // count as one.
      String typeToAddText = typeToAdd.getTypeText(JSType.TypeTextFormat.SERIALIZED);

      for (JSType addedType : types) {
        if (StringUtil.equals(typeToAddText, addedType.getTypeText(JSType.TypeTextFormat.SERIALIZED))) {
          alreadyPresent = true;
          break;
        }
      }

      if (!alreadyPresent) {
        // too many options: collapse the rest into a single "any"
        if (types.size() > 5) {
          if (!hasAnyType) {
            types.add(JSType.ANY);
            hasAnyType = true;
          }
        }
        else {
          types.add(typeToAdd);
        }
      }
    }
  }

  /**
   * Hands the processor the expansion of a type where one exists. Composites have each part
   * processed, and declared named types that resolve to no class but name a typedef have the
   * typedef value processed; both cases return false. True is returned when no expansion applied
   * and the processor was not called.
   */
  public static boolean processExpandedType(final BaseJSSymbolProcessor.TypeProcessor processor,
                                            JSType type,
                                            @NotNull final BaseJSSymbolProcessor.EvaluateContext context,
                                            final PsiElement source) {
    if (type instanceof JSCompositeTypeImpl) {
      for (JSType jsType : ((JSCompositeTypeImpl)type).getTypes()) {
        processor.process(jsType, context, source);
      }
      return false;
    }
    else if (type instanceof JSTypeImpl) {
      JSTypeSource typeSource = type.getSource();
      JSType typedefValue;
      // resolveClass is checked before the typedef lookup, so a name that resolves to a class is
      // never expanded as a typedef.
      if (typeSource != null &&
          typeSource.isExplicitlyDeclared() &&
          type.resolveClass() == null &&
          (typedefValue = JSTypeEvaluateManager.expandTypedefs(typeSource.getScope(), type.getTypeText())) != null) {
        processor.process(typedefValue, context, source);
        return false;
      }
    }
    return true;
  }

  /**
   * Loose compatibility check. typeof on either side is evaluated first. A string literal type
   * matches any string type regardless of its literal, and an array type matches a primitive Array
   * or an ActionScript Vector generic on the other side. Everything else falls back to
   * isEquivalentTo with the given context.
   */
  public static boolean areTypesCompatible(@NotNull JSType type1, @NotNull JSType type2, @Nullable ProcessingContext processingContext) {
    if (type1 instanceof JSTypeofTypeImpl) return areTypesCompatible(((JSTypeofTypeImpl)type1).evaluateType(), type2, processingContext);
    if (type2 instanceof JSTypeofTypeImpl) return areTypesCompatible(type1, ((JSTypeofTypeImpl)type2).evaluateType(), processingContext);

    if (type1 instanceof JSStringLiteralTypeImpl) return type2 instanceof JSStringType;
    if (type2 instanceof JSStringLiteralTypeImpl) return type1 instanceof JSStringType;
    if (type1 instanceof JSArrayTypeImpl) {
      if (type2 instanceof JSPrimitiveArrayType) return true;
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type2)) return true;
    }
    if (type2 instanceof JSArrayTypeImpl) {
      if (type1 instanceof JSPrimitiveArrayType) return true;
      if (JSGenericTypeImpl.isGenericActionScriptVectorType(type1)) return true;
    }

    return type1.isEquivalentTo(type2, processingContext);
  }

  /**
   * Gives the type that a reference gets from the element it resolved to. A variable gives its
   * type, a getter its return type, and a TypeScript class or interface a structural type built
   * from it. Other elements, including functions that are not getters, give NO_TYPE.
   */
  @NotNull
  public static JSType getTypeOfResolvedElement(PsiElement element) {
    if (element instanceof JSVariable) {
      JSType type = ((JSVariable)element).getType();
      return type;
    }
    else if (element instanceof JSFunction && ((JSFunction)element).isGetProperty()) {
      return ((JSFunction)element).getReturnType();
    }
    else if (element instanceof TypeScriptClass ||
             element instanceof TypeScriptInterface) {
      return TypeScriptTypeParser.buildTypeFromClass((JSClass)element);
    }
    else {
      return JSType.NO_TYPE;
    }
  }

  /**
   * A generic is reduced to its base first, so both Vector and a generic over Vector match, by
   * exact type text Vector.
   */
  public static boolean isActionScriptVectorType(@NotNull JSType type) {
    if (type instanceof JSGenericTypeImpl) {
      type = ((JSGenericTypeImpl) type).getType();
    }
    return type instanceof JSTypeImpl && "Vector".equals(type.getTypeText());
  }

  /**
   * Returns source text for the default value of a type name: 0 for int, uint and Number, false
   * for Boolean, a literal of two quote characters for String, and null for anything else,
   * including a null name.
   */
  public static @NonNls String defaultValueOfType(final @NonNls String retType) {
    if ("int".equals(retType) || "uint".equals(retType) || "Number".equals(retType)) {
      return "0";
    }
    else if ("Boolean".equals(retType)) {
      return "false";
    }
    else if ("String".equals(retType)) {
      return "\"\"";
    } else return "null";
  }

  /**
   * Generic types give their argument list and array types a one-element list holding the element
   * type (T[] gives [T], a fixed-size list from Arrays.asList). All other types give null.
   */
  @Nullable
  public static List<JSType> getGenericTypeArguments(@NotNull JSType type) {
    return type instanceof JSGenericTypeImpl ? ((JSGenericTypeImpl)type).getArguments() :
           type instanceof JSArrayTypeImpl ? Arrays.asList(((JSArrayTypeImpl)type).getType()) :
           null;
  }

  /**
   * Joins two types. Equivalent types give the first one. Two string types give a new named string
   * type with the first type's source and static/instance flag. Anything else, such as number with
   * string, gives any.
   */
  @NotNull
  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2) {
     if (type1.isEquivalentTo(type2, null)) {
       return type1;
     }

     if (type1 instanceof JSStringType && type2 instanceof JSStringType) {
       return JSNamedType.createType("string", type1.getSource(), ((JSStringType)type1).isStaticOrInstance());
     }
     return JSType.ANY;
  }
}

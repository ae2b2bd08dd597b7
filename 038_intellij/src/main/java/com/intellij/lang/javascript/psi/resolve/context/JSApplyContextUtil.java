/*
 * Applies queued apply-context elements (calls, property reads, indexed reads, instance or static
 * switches, promise wrapping and unwrapping, optional chaining) to JavaScript and TypeScript types
 * during type evaluation. getTypeDecoratorWithAppliedContext walks the JSEvaluateContext stack
 * recursively. At each level it pops one element, narrows the decorator's type, recurses, then
 * pushes the element back. applyContextElementToType applies a single element and hands property
 * and indexed access to processProperty and processIndexedAccess, which report results through
 * callbacks. applyTypeToContext unwraps a JSApplyCallType into its base type plus a context
 * carrying a new call element.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSElvisType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeKeyTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers and no fields, so all evaluation state lives in the JSEvaluateContext
 * or the callbacks passed in.
 */
public class JSApplyContextUtil {
  /**
   * Returns the decorator narrowed by every element on the context stack, or null as soon as one
   * element cannot be applied to the current type. For example, suppose the type is { a: () =>
   * string }, the first popped element is property "a" and the next is a call. The property step
   * gives () => string, the call step gives string, and the empty stack then returns that
   * decorator.
   */
  @Nullable
  public static JSParameterTypeDecorator getTypeDecoratorWithAppliedContext(@NotNull JSParameterTypeDecorator decorator,
                                                                            @NotNull JSEvaluateContext context) {
    // Base case of the recursion, and the only path that returns a decorator without building a
    // new one.
    if (context.isJSElementsToApplyEmpty()) return decorator;

    JSApplyContextElement pop = context.popJSElementToApply();

    JSParameterTypeDecorator result = null;
    JSType type = decorator.getSimpleType();
    if (pop instanceof JSApplyCallElement) {
      if (type instanceof JSFunctionTypeImpl) {
        JSType innerType = ((JSFunctionTypeImpl)type).getReturnType();
        if (innerType != null) {
          // A call result is never marked optional, but the explicitly-declared flag of the outer
          // decorator is kept through each step.
          JSParameterTypeDecoratorImpl newDecorator = new JSParameterTypeDecoratorImpl(innerType,
                                                                                       false,
                                                                                       false,
                                                                                       decorator.isExplicitlyDeclared());
          result = getTypeDecoratorWithAppliedContext(newDecorator, context);
        }
      }
    }
    else if (pop instanceof JSApplyPropertyElement) {
      if (type instanceof JSRecordType) {
        JSRecordType.PropertySignature signature = ((JSRecordType)type).findPropertySignature(((JSApplyPropertyElement)pop).getName());
        if (signature != null) {


          // The optional flag comes from the signature, so reading a property declared as a?: T
          // gives an optional decorator.
          JSParameterTypeDecoratorImpl propertyDecorator = new JSParameterTypeDecoratorImpl(signature.getJSType(),
                                                                                            signature.isOptional(),
                                                                                            false,
                                                                                            decorator.isExplicitlyDeclared());
          result = getTypeDecoratorWithAppliedContext(propertyDecorator, context);
        }
      }
    }
    else if (pop instanceof JSApplyIndexedAccessElement) {
      JSType componentType = null;
      if (type != null) {
        // Normalizes a generic type into array form where possible, so the JSArrayType check below
        // can also match generic array types.
        type = JSArrayType.GenericArrayBuilder.asArrayIfGenericType(type);
      }
      if (type instanceof JSArrayType) {
        componentType = ((JSArrayType)type).getType();
      }
      if (componentType != null) {
        JSParameterTypeDecoratorImpl newDecorator = new JSParameterTypeDecoratorImpl(componentType,
                                                                                     false,
                                                                                     false,
                                                                                     decorator.isExplicitlyDeclared());
        result = getTypeDecoratorWithAppliedContext(newDecorator, context);
      }
    }

    // Restores the popped element on every path, including a null result. Each recursion level
    // pushes back what it popped, so the caller sees the stack exactly as before.
    context.pushJSElementToApply(pop);

    return result;
  }

  /**
   * Substitutes the type first. The element's own applyWithArgument gets the first chance, and a
   * true return means it has already fed the callback. Otherwise the indexable component type is
   * reported once, and if nothing is indexable the callback is never called.
   */
  public static void processIndexedAccess(@NotNull JSApplyIndexedAccessElement pop,
                                          @NotNull JSType _type,
                                          @NotNull Consumer<? super JSType> callback) {
    _type = _type.substitute();
    if (pop.applyWithArgument(_type, callback)) return;

    JSType componentType = JSTypeUtils.getIndexableComponentType(_type);
    if (componentType != null) {
      JSType optimizeTypeIfComposite = componentType.substitute();
      // A union component is copied with strict set to false before it is reported; other
      // component types pass through as substituted.
      if (optimizeTypeIfComposite instanceof JSUnionType) {
        optimizeTypeIfComposite = JSTypeUtils.copyWithStrict(optimizeTypeIfComposite, false);
      }
      callback.accept(optimizeTypeIfComposite);
    }
  }
  /**
   * With no context, the type passes through with a null context. Types other than JSApplyCallType
   * pass through with the same context. For a JSApplyCallType the consumer instead receives the
   * base type together with the context that processWithJSElementToApply builds around a new call
   * element.
   */
  public static void applyTypeToContext(@NotNull JSType type,
                                        @Nullable JSEvaluationResultContext evaluateContext,
                                        @NotNull BiConsumer<? super JSType, ? super JSEvaluationResultContext> consumer) {
    if (evaluateContext == null) {
      consumer.accept(type, null);
      return;
    }

    JSApplyContextElement newElement = null;
    JSType baseType = null;
    if (type instanceof JSApplyCallType) {
      baseType = ((JSApplyCallType) type).getBaseType();
      newElement = new JSApplyCallElement((JSApplyCallType)type);
    }
    if(newElement == null) {
      consumer.accept(type, evaluateContext);
      return;
    }

    // Copied into an effectively final local so the lambda below can capture it.
    JSType finalBaseType = baseType;
    JSEvaluateContext.processWithJSElementToApply(newElement, evaluateContext, (newContext) -> consumer.accept(finalBaseType, newContext));
  }

  /**
   * Reports the type of the named property of the given type through the callback, together with
   * its source element. A rest entry in an object pattern yields the type of the remaining
   * properties instead. The callback is not called for an empty name, a rest entry outside an
   * object pattern, or a type that is neither a record nor a named type.
   */
  public static void processProperty(@NotNull JSApplyPropertyElement pop,
                                     @NotNull JSType _type,
                                     @NotNull BiConsumer<? super JSType, ? super PsiElement> callback) {
    _type = JSTypeUtils.getValuableType(_type);
    JSDestructuringProperty property  = pop instanceof JSApplyDestructuringPropertyElement ?
                                        ((JSApplyDestructuringPropertyElement)pop).getProperty() : null;
    if (property != null && property.isRest()) {
      JSDestructuringObject objectPattern = ObjectUtils.tryCast(property.getParent(), JSDestructuringObject.class);
      if (objectPattern == null) return;
      // Collects the names of the sibling non-rest entries; the rest entry maps to null, so the
      // set may hold null. The cast assumes every pattern property is a JSDestructuringProperty.
      Set<String> existingNames = ContainerUtil.map2Set(objectPattern.getProperties(), given -> {
        JSDestructuringProperty p = (JSDestructuringProperty)given;
        return !p.isRest() ? p.getName() : null;
      });
      JSType result = createRestPropertyType(_type, property, existingNames);
      callback.accept(result, property);
      return;
    }
    // Non-record types that are not ECMA types are viewed as records, but only when that record
    // has properties or the type is TypeScript; otherwise the original type is kept.
    if (!(_type instanceof JSRecordType) && !_type.isEcma()) {
      JSRecordType candidate = _type.asRecordType();
      if (candidate.hasProperties() || _type.isTypeScript()) {
        _type = candidate;
      }
    }
    String propertyName = pop.getName();
    if (StringUtil.isEmpty(propertyName)) return;

    if (_type instanceof JSRecordType) {
      processRecordTypeDestructuringProperty((JSRecordType)_type, callback, propertyName);
    }
    else if (_type instanceof JSNamedType) {
      // Builds a qualified static type name, e.g. resolved text "Foo" and property "bar" give the
      // named type "Foo.bar" in STATIC context.
      String newTypeName = _type.getTypeText(JSType.TypeTextFormat.RESOLVED) + "." + propertyName;
      JSTypeSource newTypeSource = _type.getSource();
      if (property != null) {
        // For destructuring, the type source is re-pointed at the property element.
        newTypeSource = JSTypeSourceFactory.copyTypeSource(newTypeSource, property);
      }
      JSType newType = JSNamedTypeFactory.createType(newTypeName, newTypeSource, JSContext.STATIC);
      callback.accept(newType, property);
    }
  }

  @NotNull
  private static JSType createRestPropertyType(@NotNull JSType _type, @NotNull JSDestructuringProperty property, @NotNull Set<String> existingNames) {
    //interface Foo { a; b; }
    //let p: Foo;
    //let { a, ...rest } = p; // { b: any }
    //let { ...all} = p; // { a: any, b: any }
    JSTypeSource jsTypeSource = JSTypeSourceFactory.copyTypeSource(_type.getSource(), property);
    // For a record type, keeps only property signatures whose names are not already taken, so
    // methods and index signatures are dropped from the rest type.
    if (_type instanceof JSRecordType) {
      List<JSRecordType.TypeMember> typeMembers = ContainerUtil.filter(((JSRecordType)_type).getTypeMembers(), given -> {
        JSRecordType.TypeMember p = (JSRecordType.TypeMember)given;
        return p instanceof JSRecordType.PropertySignature && !existingNames.contains(((JSRecordType.PropertySignature)p).getMemberName());
      });
      return new JSRecordTypeImpl(jsTypeSource, typeMembers);
    }
    // For other types, builds Pick<T, Exclude<keyof T, "a" | "b">>, where "a" and "b" are the
    // names taken by sibling entries.
    JSRecordType recordType = _type.asRecordType();
    TypeScriptTypeOperatorJSTypeImpl keyOf = new TypeScriptTypeOperatorJSTypeImpl(_type, jsTypeSource);
    JSType existingPropsType = JSCompositeTypeFactory.createUnionType(
      jsTypeSource, existingNames.stream().
        filter(n -> n != null).
        map(name -> new JSTypeKeyTypeImpl(name, recordType, jsTypeSource)).
        collect(Collectors.toList()));

    JSType excludeNamedType = JSNamedTypeFactory.createType("Exclude", jsTypeSource, JSTypeContext.INSTANCE);
    JSGenericTypeImpl exclude = new JSGenericTypeImpl(jsTypeSource, excludeNamedType, Arrays.asList(keyOf, existingPropsType));

    JSType pickNamedType = JSNamedTypeFactory.createType("Pick", jsTypeSource, JSTypeContext.INSTANCE);
    return new JSGenericTypeImpl(jsTypeSource, pickNamedType, Arrays.asList(_type, exclude));
  }

  /**
   * Tries three lookups in order and stops at the first hit: a declared property, then a numeric
   * indexer, then a string indexer. The numeric indexer is used only when the name parses as a
   * number, so "0" can match number[] while "x" falls through to the string indexer.
   */
  private
  static void processRecordTypeDestructuringProperty(@NotNull JSRecordType _type,
                                                     @NotNull BiConsumer<? super JSType, ? super PsiElement> callback,
                                                     @NotNull String propertyName) {
    JSRecordType.PropertySignature signature = _type.findPropertySignature(propertyName);
    if (signature != null) {
      // An optional property's type is widened with undefined, so b?: string reports string |
      // undefined.
      JSType memberType = signature.isOptional()
                          ? TypeScriptTypeGuard.wrapWithUndefined(signature.getJSType(), null)
                          : signature.getJSType();
      acceptMemberType(callback, signature, memberType);
      return;
    }

    JSRecordType.IndexSignature numericIndexer = _type.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
    if (numericIndexer != null && JSNumberParser.tryParseNumericValue(propertyName, false) != null) {
      acceptMemberType(callback, numericIndexer, numericIndexer.getMemberType());
      return;
    }

    JSRecordType.IndexSignature stringIndexer = _type.findIndexer(JSRecordType.IndexSignatureKind.STRING);
    if (stringIndexer != null) {
      acceptMemberType(callback, stringIndexer, stringIndexer.getMemberType());
    }
  }

  /**
   * Skips a null type. A member with no source elements is reported once with a null element;
   * otherwise the same type is reported once per source element.
   */
  private static void acceptMemberType(@NotNull BiConsumer<? super JSType, ? super PsiElement> callback,
                                       @NotNull JSRecordType.TypeMember member,
                                       @Nullable JSType propertyType) {
    if (propertyType == null) return;
    JSRecordType.MemberSource source = member.getMemberSource();
    @SuppressWarnings("deprecation") List<PsiElement> elements = source.getAllSourceElements();
    if (elements.size() == 0) {
      callback.accept(propertyType, null);
      return;
    }
    for (PsiElement e : elements) {
      callback.accept(propertyType, e);
    }
  }

  @NotNull
  public static JSApplyContextElement fromCallExpression(@NotNull JSCallExpression callExpression, @Nullable JSExpression methodExpression) {
      JSApplyContextElement element = (callExpression instanceof JSNewExpression)
                                      ? new JSApplyInstanceContextElement(callExpression)
                                      : JSApplyCallElement.fromCall(callExpression, methodExpression);
    return element;
  }

  /**
   * Applies a single context element to the type and returns the resulting type, or null when the
   * element does not apply, such as a named type that already has the requested context.
   */
  @Nullable
  public static JSType applyContextElementToType(@NotNull JSType type, @NotNull JSApplyContextElement pop) {
    if (pop instanceof JSApplyCallElement) {
      JSType returnType = JSTypeUtils.tryGetReturnType(type, (JSApplyCallElement)pop);
      if (returnType == null) {
        JSExpression expression = ((JSApplyCallElement)pop).getMethodExpression();
        // When no return type is found, the fallback any is created with strict set to true only
        // for a non-any, strict-source TypeScript type with a method expression; otherwise strict
        // is false.
        returnType = !(type instanceof JSAnyType) && type.isSourceStrict() && type.isTypeScript() && expression != null
                     ? JSAnyType.get(expression, true)
                     : JSAnyType.get(expression, false);
      }

      if (returnType instanceof JSAnyType) {
        JSExpression expression = ((JSApplyCallElement)pop).getMethodExpression();
        // A call typed as a Node require function whose result is still any becomes a require-call
        // type, but only when the call has exactly one argument type and that type is not null.
        if (JSNamedType.isNamedTypeWithNames(type, JSCommonTypeNames.NODE_REQUIRE_FUNCTIONS)) {
          JSCallItem item = ((JSApplyCallElement)pop).getCallItem();
          List<JSType> types = item.getArgumentTypes(false);
          if (types.size() == 1) {
            // A JavaScript type keeps its own source; otherwise a new source is built from the
            // method expression.
            JSTypeSource source = type.isJavaScript() ? type.getSource()
                                                      : JSTypeSourceFactory.createTypeSource(expression, true);
            JSType module = types.get(0);
            if (module != null) {
              return new JSRequireCallExpressionType(module, source);
            }
          }
        }
      }
      return returnType;
    }
    else if (pop instanceof JSApplyPropertyElement) {
      // The Ref keeps the last value the callback reported, or null if it never ran.
      Ref<JSType> result = Ref.create();
      processProperty((JSApplyPropertyElement)pop, type, (t, e) -> result.set(t));
      return result.get();
    }
    else if (pop instanceof JSApplyIndexedAccessElement) {
      Ref<JSType> result = Ref.create();
      processIndexedAccess((JSApplyIndexedAccessElement)pop, type, result::set);
      return result.get();
    }
    else if (pop instanceof JSApplyInstanceContextElement) {
      JSCallItem callItem = ((JSApplyInstanceContextElement)pop).getCallItem();
      boolean processed = false;
      if (callItem != null) {
        // A non-void constructor return type wins. A void return still counts as processed, so it
        // skips the switch to instance context and ends at the final return null.
        JSType returnType = JSTypeUtils.getReturnType(type, callItem);
        if (returnType != null) {
          processed = true;

          if (!(returnType instanceof JSVoidType)) {
            return returnType;
          }
        }
      }

      // Without a usable call item, a named type is switched to instance context unless it already
      // is in that context.
      if (!processed && type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() != JSContext.INSTANCE) {
        return ((JSNamedType)type).copyWithJSContext(JSContext.INSTANCE);
      }
    }
    else if (pop instanceof JSApplyStaticContextElement) {
      // Switches a named type to static context; a type already static, or a type that is not
      // named, gives null.
      if (type instanceof JSNamedType && ((JSNamedType)type).isStaticOrInstance() != JSContext.STATIC) {
        return ((JSNamedType)type).copyWithJSContext(JSContext.STATIC);
      }
    }
    else if (pop instanceof JSUnwrapPromiseTypeElement) {
      // Unwraps the promise component of the substituted type; a type without one gives null.
      JSType unwrapped = JSTypeUtils.getPromiseComponentTypeOrNull(type.substitute());
      if (unwrapped != null) {
        return unwrapped;
      }
    }
    else if (pop instanceof JSWrapInPromiseTypeElement) {
      return JSTypeUtils.wrapInPromiseType(type.substitute(), JSTypeSourceFactory.createTypeSource(((JSWrapInPromiseTypeElement)pop).getContext(), true));
    }
    else if (pop instanceof JSApplyElvisContextElement) {
      // A final element strips elvis-nullable components. If anything was removed, the result is
      // re-widened with undefined; otherwise the type is returned as given.
      if (((JSApplyElvisContextElement)pop).isFinal()) {
        JSType nonNullable = JSElvisType.removeElvisNullableComponents(type);
        if (nonNullable != type) {
          return TypeScriptTypeGuard.wrapWithUndefined(nonNullable, type.getSource());
        }
        return type;
      } else {
        boolean isTail = ((JSApplyElvisContextElement)pop).isTail();
        // A non-final element records whether a nullable component existed before removing it, and
        // the tail flag controls which components count.
        boolean hasNullableComponent = JSElvisType.hasNullableComponent(JSCompositeTypeImpl.optimizeTypeIfComposite(type), isTail);
        return new JSElvisType(type.getSource(), JSElvisType.removeNullableComponents(type, isTail), hasNullableComponent);
      }
    }
    // Reached by any unknown element kind and by every branch above that found nothing to apply.
    return null;
  }
}

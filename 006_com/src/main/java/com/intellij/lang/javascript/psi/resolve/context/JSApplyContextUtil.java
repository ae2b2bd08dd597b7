/*
 * Derives the type that results from applying a chain of context elements (call, property access,
 * indexed access, instance or static switch, promise wrap or unwrap, optional chaining) to a
 * starting type or namespace. getTypeDecoratorWithAppliedContext walks the pending element stack
 * held by a JSEvaluateContext recursively and restores it before returning. applyTypeToContext
 * pushes a call element for a JSApplyCallType and hands on its base type.
 * applyContextElementToType maps one element to one resulting type. processProperty and
 * processIndexedAccess report candidate types through callbacks and may report several.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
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
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; no state is kept between calls, and the only shared state is the element
 * stack owned by the JSEvaluateContext passed in.
 */
public class JSApplyContextUtil {

  /**
   * Applies every pending element on the context stack to the decorator's simple type, innermost
   * first by recursion, and returns null as soon as one element cannot be applied to the current
   * type. With an empty stack the decorator comes back unchanged, which is also how each recursion
   * ends.
   */
  @Nullable
  public static JSParameterTypeDecorator getTypeDecoratorWithAppliedContext(@NotNull JSParameterTypeDecorator decorator,
                                                              @NotNull JSEvaluateContext context) {
    if (context.isJSElementsToApplyEmpty()) {
      return decorator;
    }
    // The popped element is pushed back at the end on every path, so callers see the same stack
    // afterwards; each recursive call restores its own element the same way.
    JSApplyContextElement pop = context.popJSElementToApply();
    JSParameterTypeDecorator result = null;
    JSType type = decorator.getSimpleType();
    if (pop instanceof JSApplyCallElement) {
      if (type instanceof JSFunctionTypeImpl) {
        JSType innerType = ((JSFunctionTypeImpl)type).getReturnType();
        if (innerType != null) {
          // A call result is never treated as optional, so the optional flag is reset; only the
          // explicitly-declared flag is carried through the chain.
          JSParameterTypeDecoratorImpl newDecorator = new JSParameterTypeDecoratorImpl(innerType, false, false, decorator.isExplicitlyDeclared());
          result = getTypeDecoratorWithAppliedContext(newDecorator, context);
        }
      }
    } else if (pop instanceof JSApplyPropertyElement) {
      if (type instanceof JSRecordType) {
        JSRecordType.PropertySignature signature = ((JSRecordType)type).findPropertySignature(((JSApplyPropertyElement)pop).getName());
        if (signature != null) {
          // Unlike calls and indexing, a property access keeps the optional flag of the found
          // signature, so an optional member yields an optional decorator.
          JSParameterTypeDecoratorImpl propertyDecorator = new JSParameterTypeDecoratorImpl(signature.getJSType(), signature.isOptional(), false,
                                                                                            decorator.isExplicitlyDeclared());
          result = getTypeDecoratorWithAppliedContext(propertyDecorator, context);
        }
      }
    } else if (pop instanceof JSApplyIndexedAccessElement) {
      JSType componentType = null;
      if (type != null) {
        // Converts a generic array form into an array type so its component can be read below; any
        // other type without an array component gives a null result.
        type = JSArrayTypeImpl.GenericArrayBuilder.asArrayIfGenericType(type);
      }
      if (type instanceof JSArrayType) {
        componentType = ((JSArrayType)type).getType();
      }
      if (componentType != null) {
        JSParameterTypeDecoratorImpl newDecorator = new JSParameterTypeDecoratorImpl(componentType, false, false, decorator.isExplicitlyDeclared());
        result = getTypeDecoratorWithAppliedContext(newDecorator, context);
      }
    }
    context.pushJSElementToApply(pop);
    return result;
  }

  /**
   * Reports at most one component type for an indexed access. The element itself gets the first
   * chance through applyWithArgument; when it reports true, the generic indexable-component lookup
   * is skipped.
   */
  public static void processIndexedAccess(@NotNull JSApplyIndexedAccessElement pop,
                                          @NotNull JSType _type,
                                          @NotNull Consumer<? super JSType> callback) {
    _type = _type.substitute();

    if (pop.applyWithArgument(_type, callback)) {
      return;
    }

    JSType componentType = JSTypeUtils.getIndexableComponentType(_type);
    if (componentType != null) {
      JSType optimizeTypeIfComposite = componentType.substitute();
      // A union component is copied as non-strict before it is passed on.
      if (optimizeTypeIfComposite instanceof JSUnionType) {
        optimizeTypeIfComposite = JSTypeUtils.copyWithStrict(optimizeTypeIfComposite, false);
      }
      callback.accept(optimizeTypeIfComposite);
    }
  }

  /**
   * With no evaluation context the type is passed through with null. Otherwise only a
   * JSApplyCallType changes anything: its base type is handed to the consumer inside a context
   * whose stack carries a call element for that call type, so the call is applied later when the
   * stack is unwound. Every other type reaches the consumer unchanged with the original context.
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
      baseType = ((JSApplyCallType)type).getBaseType();
      newElement = new JSApplyCallElement((JSApplyCallType)type);
    }

    if (newElement == null) {
      consumer.accept(type, evaluateContext);
      return;
    }
    
    final JSType _baseType = baseType;
    JSEvaluateContext.processWithJSElementToApply(newElement, evaluateContext, newContext -> {
      consumer.accept(_baseType, newContext);
    });
  }

  /**
   * Reports the type of a property read from the given type, possibly more than once, together
   * with the PSI element the type came from (which may be null). Rest destructuring properties,
   * record types and named types are handled; any other type reports nothing.
   */
  public static void processProperty(@NotNull JSApplyPropertyElement pop,
                                     @NotNull JSType _type,
                                     @NotNull BiConsumer<? super JSType, ? super PsiElement> callback) {
    _type = JSTypeUtils.getValuableType(_type);

    JSDestructuringProperty property = pop instanceof JSApplyDestructuringPropertyElement
                                       ? ((JSApplyDestructuringPropertyElement)pop).getProperty()
                                       : null;

    // For a rest element such as the one in const {a, b, ...rest} = x, the names of the sibling
    // non-rest properties (a and b) are collected and excluded from the reported type. Rest
    // siblings map to null, so the set may hold null.
    if (property != null && property.isRest()) {
      JSDestructuringObject objectPattern = ObjectUtils.tryCast(property.getParent(), JSDestructuringObject.class);

      // A rest property whose parent is not an object destructuring pattern reports nothing.
      if (objectPattern == null) {
        return;
      }

      Set<String> existingNames = ContainerUtil.map2Set(objectPattern.getProperties(), p -> !p.isRest() ? p.getName() : null);
      final JSType result = createRestPropertyType(_type, property, existingNames);
      callback.accept(result, property);
      return;
    }

    // Non-ECMA types that are not yet records are viewed as records when that view has properties,
    // or always for TypeScript types, so that member lookup below can work on them.
    if (!(_type instanceof JSRecordType) && !_type.isEcma()) {
      JSRecordType candidate = _type.asRecordType();
      if (candidate.hasProperties() || _type.isTypeScript()) {
        _type = candidate;
      }
    }

    final String propertyName = pop.getName();
    // A null or empty name ends processing here, after the rest case, so rest properties are still
    // reported even without a name.
    if (StringUtil.isEmpty(propertyName)) {
      return;
    }

    if (_type instanceof JSRecordType) {
      processRecordTypeDestructuringProperty((JSRecordType)_type, callback, propertyName);
    }
    else if (_type instanceof JSNamedType) {
      // For example, a named type resolving to Foo and the property bar give the static named type
      // Foo.bar. It is always reported first, followed by a union of the types of any declarations
      // resolved for the property.
      String newTypeName = _type.getTypeText(JSType.TypeTextFormat.RESOLVED) + "." + propertyName;
      JSTypeSource newTypeSource = _type.getSource();
      if (property != null) {
        newTypeSource = JSTypeSourceFactory.copyTypeSource(newTypeSource, property);
      }
      final JSType newType = JSNamedTypeFactory.createType(newTypeName, newTypeSource, JSContext.STATIC);
      callback.accept(newType, property);
      List<JSType> typesFromElements = resolveTypesFromElements(_type, propertyName).toList();
      if (!typesFromElements.isEmpty()) {
        callback.accept(JSCompositeTypeFactory.createUnionType(_type.getSource(), typesFromElements), property);
      }
    }
  }

  /**
   * Returns the types of declarations named propertyName that are resolved as namespace members of
   * the given type. The stream is empty unless the type is a named type in instance context with a
   * source element, or when no declaration is found. Declarations that do not own type info are
   * dropped.
   */
  @NotNull
  private static StreamEx<JSType> resolveTypesFromElements(@NotNull JSType type, String propertyName) {
    if (type instanceof JSNamedType && ((JSNamedType)type).getJSContext() == JSContext.INSTANCE) {
      PsiElement sourceElement = type.getSourceElement();
      if (sourceElement != null) {
        Collection<PsiElement> declarations = JSQualifiedReferenceType.resolveNamespaceElements(sourceElement, propertyName, type);
        if (!declarations.isEmpty()) {
          return StreamEx.of(declarations).select(JSTypeInfoOwner.class).map(JSTypeInfoOwner::getJSType);
        }
      }
    }
    return StreamEx.empty();
  }

  /**
   * Builds the type of an object rest element. For a record type this is a new record keeping only
   * the property signatures whose names are not in existingNames, so other member kinds are
   * dropped. For any other type T it builds the generic form described below with the given names
   * as string keys.
   */
  @NotNull
  private static JSType createRestPropertyType(final @NotNull JSType _type,
                                               final @NotNull JSDestructuringProperty property,
                                               final @NotNull Set<String> existingNames) {
    JSTypeSource jsTypeSource = JSTypeSourceFactory.copyTypeSource(_type.getSource(), property);
    if (_type instanceof JSRecordType) {
      List<JSRecordType.TypeMember> typeMembers = ContainerUtil.filter(((JSRecordType)_type).getTypeMembers(), p -> p instanceof JSRecordType.PropertySignature
                                                                                                                     && !existingNames
                                                                                                                       .contains(((JSRecordType.PropertySignature)p).getMemberName())
      );
      return new JSRecordTypeImpl(jsTypeSource, typeMembers);
    }

    final JSRecordType recordType = _type.asRecordType();
    // Create
    // Pick<T, Exclude<keyof T, existing property names>>
    final JSType keyOf = JSCompositeTypeFactory.createKeyOfType(_type, jsTypeSource);
    // Null entries, which stand for rest siblings, are filtered out here, so with names a and b
    // the union is "a" | "b".
    final JSType existingPropsType = JSCompositeTypeFactory
      .createUnionType(jsTypeSource, existingNames
        .stream()
        .filter(n -> n != null)
        .map(name -> new JSTypeKeyTypeImpl(name, recordType, jsTypeSource))
        .collect(Collectors.toList()));
    final JSType excludeNamedType = JSNamedTypeFactory.createType("Exclude", jsTypeSource, JSTypeContext.INSTANCE);

    final JSGenericTypeImpl exclude = new JSGenericTypeImpl(jsTypeSource, excludeNamedType, Arrays.asList(keyOf, existingPropsType));
    final JSType pickNamedType = JSNamedTypeFactory.createType("Pick", jsTypeSource, JSTypeContext.INSTANCE);
    return new JSGenericTypeImpl(jsTypeSource, pickNamedType, Arrays.asList(_type, exclude));
  }

  /**
   * Looks the name up in a fixed order: an explicit property signature first, then a numeric
   * indexer (only when the name parses as a number, such as "0"), then a string indexer. The first
   * match reports and stops; a name like "foo" on a record with only a numeric indexer reports
   * nothing.
   */
  private static void processRecordTypeDestructuringProperty(final @NotNull JSRecordType _type,
                                                             final @NotNull BiConsumer<? super JSType, ? super PsiElement> callback,
                                                             final @NotNull String propertyName) {
    JSRecordType.PropertySignature signature = _type.findPropertySignature(propertyName);
    if (signature != null) {
      // An optional property is reported with undefined added to its declared type.
      JSType type = signature.isOptional()
                    ? TypeScriptTypeGuard.wrapWithUndefined(signature.getJSType(), null)
                    : signature.getJSType();
      acceptMemberType(callback, signature, type);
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
   * Reports the member type once for each source element of the member, or once with a null
   * element when it has none. A null type reports nothing.
   */
  private static void acceptMemberType(final @NotNull BiConsumer<? super JSType, ? super PsiElement> callback,
                                       final @NotNull JSRecordType.TypeMember member,
                                       final @Nullable JSType propertyType) {
    if (propertyType == null) {
      return;
    }

    JSRecordType.MemberSource source = member.getMemberSource();
    List<PsiElement> elements = source.getAllSourceElements();
    if (elements.size() == 0) {
      callback.accept(propertyType, null);
    }
    else {
      for (PsiElement e : elements) {
        callback.accept(propertyType, e);
      }
    }
  }

  /**
   * A new expression becomes an instance context element, so the constructed instance is
   * described; any other call becomes a call element built from the call and its method
   * expression.
   */
  @NotNull
  public static JSApplyContextElement fromCallExpression(@NotNull JSCallExpression callExpression,
                                                         @Nullable JSExpression methodExpression) {
    JSApplyContextElement element = callExpression instanceof JSNewExpression
                                    ? new JSApplyInstanceContextElement(callExpression)
                                    : JSApplyCallElement.fromCall(callExpression, methodExpression);

    return element;
  }

  /**
   * Maps one context element to the type it yields from the given type, or returns null when the
   * element does not apply. Call, property, indexed access, promise wrap and optional chaining
   * elements each have a branch, as do instance and static context switches.
   */
  @Nullable
  public static JSType applyContextElementToType(@NotNull JSType type, final @NotNull JSApplyContextElement pop) {
    if (pop instanceof JSApplyCallElement) {
      JSType returnType = JSTypeUtils.tryGetReturnType(type, (JSApplyCallElement) pop);
      if (returnType == null) {
        JSExpression expression = ((JSApplyCallElement)pop).getMethodExpression();
        // When no return type is found, an any type is produced. It is strict only when the callee
        // type is a strict-source TypeScript type that is not already any, and the method
        // expression is known.
        returnType = type instanceof JSAnyType || !type.isSourceStrict() || !type.isTypeScript() || expression == null ? JSAnyType.get(expression, false) :
                     JSAnyType.get(expression, true);
      }
      if (returnType instanceof JSAnyType) {
        JSExpression expression = ((JSApplyCallElement)pop).getMethodExpression();
        // A call to a require-style function with exactly one non-null argument type yields a
        // module type for that argument instead of any. The source is kept for JavaScript and is
        // otherwise built strict from the method expression.
        if (JSNamedType.isNamedTypeWithNames(type, JSCommonTypeNames.NODE_REQUIRE_FUNCTIONS)) {
          JSCallItem item = ((JSApplyCallElement) pop).getCallItem();
          List<JSType> types = item.getArgumentTypes(com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType.getArgumentTypeFactory(false));
          if (types.size() == 1) {
            JSTypeSource source = type.isJavaScript() ? type.getSource() :
                                  JSTypeSourceFactory.createTypeSource(expression, true);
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
      Ref<JSType> result = Ref.create();
      // processProperty may report more than once; only the last reported type is kept. For a
      // named type this is the union from resolved declarations when there is one, otherwise the
      // Foo.bar style type.
      processProperty((JSApplyPropertyElement)pop, type, (newType, e) -> {
        result.set(newType);
      });
      return result.get();
    }
    else if (pop instanceof JSApplyIndexedAccessElement) {
      Ref<JSType> result = Ref.create();
      processIndexedAccess((JSApplyIndexedAccessElement)pop, type, (JSType newType) -> {
        result.set(newType);
      });
      return result.get();
    }
    else if (pop instanceof JSApplyInstanceContextElement) {
      JSCallItem callItem = ((JSApplyInstanceContextElement)pop).getCallItem();
      boolean processed = false;
      if (callItem != null) {
        // A non-void return type from the constructor call is the result. A void return still
        // counts as processed, so no instance switch follows and the method returns null.
        JSType returnType = JSTypeUtils.getReturnType(type, callItem);
        if (returnType != null) {
          processed = true;
          if (!(returnType instanceof JSVoidType)) {
            return returnType;
          }
        }
      }
      // Without a usable return type, a named type is switched to instance context; a type already
      // in instance context gives null.
      if (!processed && type instanceof JSNamedType) {
        if (((JSNamedType)type).isStaticOrInstance() != JSContext.INSTANCE) {
          return ((JSNamedType)type).copyWithJSContext(JSContext.INSTANCE);
        }
      }
    }
    else if (pop instanceof JSApplyStaticContextElement) {
      // A named type is switched to static context; one already static, or any other type, gives
      // null.
      if (type instanceof JSNamedType) {
        if (((JSNamedType)type).isStaticOrInstance() != JSContext.STATIC) {
          return ((JSNamedType)type).copyWithJSContext(JSContext.STATIC);
        }
      }
    }
    else if (pop instanceof JSUnwrapPromiseTypeElement) {
      final JSType substituted = type.substitute();
      // Promise-like types yield their component. A type with a foreign generic parameter yields
      // an awaited type so it can be resolved later, and any other type gives null.
      JSType unwrapped = JSTypeUtils.getPromiseComponentTypeOrNull(substituted);
      if (unwrapped != null) {
        return unwrapped;
      }
      if (JSTypeUtils.hasForeignGenericParameter(substituted)) {
        final JSType awaited = JSCompositeTypeFactory.createAwaitedType(substituted, type.getSource());
        return awaited;
      }
    }
    else if (pop instanceof JSWrapInPromiseTypeElement) {
      // The wrapped promise type gets a strict source built from the element's context.
      return JSTypeUtils.wrapInPromiseType(type.substitute(), JSTypeSourceFactory.createTypeSource(((JSWrapInPromiseTypeElement)pop).getContext(), true));
    }
     else if (pop instanceof JSApplyElvisContextElement) {
      // The final element of an optional chain strips the nullable parts it tracked and adds
      // undefined, the value the chain can short-circuit to.
      if (((JSApplyElvisContextElement)pop).isFinal()) {
        JSType nonNullable = JSElvisType.removeElvisNullableComponents(type);
        return TypeScriptTypeGuard.wrapWithUndefined(nonNullable, type.getSource());
      }
      boolean isTail = ((JSApplyElvisContextElement)pop).isTail();
      // Intermediate links keep the type without its nullable components and record whether one
      // was present; the tail flag is passed to both lookups.
      boolean hasNullableComponent = JSElvisType.hasNullableComponent(JSCompositeTypeImpl.optimizeTypeIfComposite(type), isTail);
      return new JSElvisType(type.getSource(), JSElvisType.removeNullableComponents(type, isTail), hasNullableComponent);
    }

    return null;
  }

  /**
   * Namespace counterpart of applyContextElementToType: switches context for instance and static
   * elements, and resolves property access to a member namespace. Other elements give null.
   */
  @Nullable
  public static JSNamespace applyContextElementToNamespace(@NotNull JSNamespace namespace, final @NotNull JSApplyContextElement pop) {
    if (pop instanceof JSApplyInstanceContextElement) {
      return JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.INSTANCE);
    }

    if (pop instanceof JSApplyStaticContextElement) {
      return JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.STATIC);
    }

    if (pop instanceof JSApplyPropertyElement) {
      String name = ((JSApplyPropertyElement)pop).getName();
      List<JSNamespace> typesFromElements = resolveTypesFromElements(namespace, name).select(JSNamespace.class).toList();
      // A single resolved namespace declaration is returned as is. With none or several, a static
      // namespace is created whose qualified name is the property name under the parent's name,
      // keeping the parent's strictness.
      if (typesFromElements.size() == 1) {
        return typesFromElements.get(0);
      }
      return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, namespace.getQualifiedName()), JSContext.STATIC, null, namespace.isSourceStrict());
    }

    return null;
  }
}

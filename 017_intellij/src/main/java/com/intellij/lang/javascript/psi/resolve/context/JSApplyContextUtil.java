/*
 * Narrows JavaScript and TypeScript types through a stack of pending apply steps held in a
 * JSEvaluateContext, and derives the types that destructuring patterns bind.
 * getTypeDecoratorWithAppliedContext pops one step (a call, a property access or an array
 * element), narrows the decorated type to match it, recurses on the rest of the stack, then pushes
 * the step back. processDestructuringArray and processDestructuringProperty report derived types
 * through callbacks instead of returning them. applyTypeToContext pushes a call step for a
 * JSApplyCallType while its consumer runs, and fromCallExpression builds the step for a call or
 * new expression.
 */
package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.types.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeKeyTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeOperatorJSTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSApplyContextUtil {
  @Nullable
  public static JSParameterTypeDecorator getTypeDecoratorWithAppliedContext(@NotNull JSParameterTypeDecorator decorator,
                                                                            @NotNull JSEvaluateContext context) {
    // An empty stack means nothing is left to apply, so the decorator comes back unchanged; this
    // is also the base case of the recursion below.
    if (context.isJSElementsToApplyEmpty()) return decorator;
    JSApplyContextElement pop = context.popJSElementToApply();

    // Stays null when the popped step does not fit the type, such as a call step on a non-function
    // type or a property the record lacks, so one unmatched step makes the whole chain yield null.
    JSParameterTypeDecorator result = null;
    final JSType type = decorator.getType();

    if (pop instanceof JSApplyCallElement) {
      if (type instanceof JSFunctionTypeImpl) {
        JSType innerType = ((JSFunctionTypeImpl)type).getReturnType();
        if (innerType != null) {
          // Only the explicitly-declared flag is carried over from the incoming decorator; the
          // other two flags are reset.
          JSParameterTypeDecoratorImpl newDecorator = new JSParameterTypeDecoratorImpl(
            innerType, false, false, decorator.isExplicitlyDeclared());
          result = getTypeDecoratorWithAppliedContext(newDecorator, context);
        }
      }
    }
    else if (pop instanceof JSApplyPropertyElement) {
      if (type instanceof JSRecordType) {
        JSRecordType.PropertySignature signature = ((JSRecordType)type).findPropertySignature(((JSApplyPropertyElement)pop).getName());
        if (signature != null) {
          JSType returnType = signature.getType();
          // The property's optionality passes into the new decorator, unlike the call and index
          // branches, which always pass false there.
          JSParameterTypeDecoratorImpl _decorator = new JSParameterTypeDecoratorImpl(
            returnType, signature.isOptional(), false, decorator.isExplicitlyDeclared());
          result = getTypeDecoratorWithAppliedContext(_decorator, context);
        }
      }
    }
    else if (pop instanceof JSApplyIndexedAccessElement) {
      // The Ref catches the single value processDestructuringArray may report; if nothing is
      // reported it stays null and so does the result.
      final Ref<JSType> componentType = Ref.create();
      if (type != null) processDestructuringArray((JSApplyIndexedAccessElement)pop, type, componentType::set);
      if (!componentType.isNull()) {
        JSParameterTypeDecoratorImpl _decorator = new JSParameterTypeDecoratorImpl(
          componentType.get(), false, false, decorator.isExplicitlyDeclared());
        result = getTypeDecoratorWithAppliedContext(_decorator, context);
      }
    }
    // The popped step is pushed back after the recursion, and each recursive level restores its
    // own step, so the stack unwinds in reverse order and callers see it as it was.
    context.pushJSElementToApply(pop);
    return result;
  }

  /**
   * Reports the type bound by one element of an array destructuring pattern, calling the callback
   * at most once. Against a tuple, an element's position in the pattern picks the tuple entry: in
   * [a, b] against [string, number], b sits at index 1 and gets number.
   */
  public static void processDestructuringArray(@NotNull JSApplyIndexedAccessElement pop,
                                                @NotNull JSType _type,
                                                @NotNull Consumer<? super JSType> callback) {
    JSDestructuringArray destructuringArray = pop.getDestructuringArray();
    PsiElement arrayElement = pop.getArrayElement();

    JSDestructuringArrayRestElement restElement = destructuringArray.getRestElement();
    // The type is expanded before the instanceof checks so that they test its expanded form.
    _type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(_type);
    if (_type instanceof JSTupleType) {
      JSTupleType tupleType = (JSTupleType)_type;
      int indexMatched = ArrayUtil.indexOf(destructuringArray.getElements(), arrayElement);

      if (tupleType.hasTypeByIndex(indexMatched)) {
        callback.accept(tupleType.getTypeByIndex(indexMatched));
        return;
      }
      // Identity comparison: this branch is only for the rest element, which gets the tuple minus
      // as many leading entries as the pattern has elements.
      if (restElement != null && arrayElement == restElement) {
        JSType newType = tupleType.excludePrefix(destructuringArray.getElements().length);
        if (newType != null) {
          callback.accept(newType);
          return;
        }
      }
    }
    // Reached for non-tuples, or when excludePrefix gave null; a rest element then receives the
    // whole type unchanged.
    if (restElement != null && arrayElement == restElement) {
      callback.accept(_type);
      return;
    }
    // Other elements get the component type of an indexable type; when there is none, the callback
    // is never called.
    JSType componentType = JSTypeUtils.getIndexableComponentType(_type);
    if (componentType != null) {
      componentType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(componentType);

      // Composite component types are copied with strictness turned off before being reported.
      if (componentType instanceof JSCompositeTypeImpl) {
        componentType = JSTypeUtils.copyWithStrict(componentType, false);
      }
      callback.accept(componentType);
    }
  }

  /**
   * Passes a type and its context to the consumer; for a JSApplyCallType the consumer instead gets
   * the base type while a call step sits on the context's stack.
   */
  public static void applyTypeToContext(@NotNull JSType type,
                                        @Nullable JSEvaluationResultContext evaluateContext,
                                        @NotNull BiConsumer<? super JSType,? super JSEvaluationResultContext> consumer) {
    // Without a context there is no stack to push onto, so the type passes through with a null
    // context.
    if (evaluateContext == null) {
      consumer.accept(type, null);
      return;
    }
    JSApplyContextElement newElement = null;
    JSType baseType = null;
    if (type instanceof JSApplyCallType) {
      baseType = ((JSApplyCallType)type).getBaseType();
      newElement = JSApplyCallElement.EMPTY;
    }

    // Only JSApplyCallType sets newElement; every other type goes straight to the consumer.
    if (newElement == null) {
      consumer.accept(type, evaluateContext);
      return;
    }

    // Copied into a final local so the lambda can capture it, since baseType is reassigned above.
    final JSType _baseType = baseType;
    JSEvaluateContext.processWithJSElementToApply(newElement, evaluateContext, given -> consumer.accept(_baseType, given));
  }

  /**
   * Reports the type bound by one property of an object destructuring pattern, along with the
   * element it came from: the member's source elements, the property itself, or null. The callback
   * may run zero, one or several times.
   */
  public static void processDestructuringProperty(@NotNull JSApplyPropertyElement pop,
                                                  @NotNull JSType _type,
                                                  @NotNull BiConsumer<? super JSType, ? super PsiElement> callback) {
    _type = JSTypeUtils.getValuableType(_type);

    JSDestructuringProperty property = pop.getProperty();
    boolean isTypeScript = DialectDetector.isTypeScript(property);

    // For a rest property such as ...others in {a, ...others}, the names of the non-rest siblings
    // are collected and the rest gets every other member.
    if (property.isRest()) {
      JSDestructuringObject objectPattern = ObjectUtils.tryCast(property.getParent(), JSDestructuringObject.class);
      if (objectPattern == null) {
        return;
      }
      // Rest entries map to null, so the set can hold null; the Exclude branch of
      // createRestPropertyType filters it out. Each pattern entry is cast to
      // JSDestructuringProperty.
      Set<String> existingNames = ContainerUtil.map2Set(objectPattern.getProperties(), element -> (
        !((JSDestructuringProperty)element).isRest() ? ((JSDestructuringProperty)element).getName() : null));
      JSType result = createRestPropertyType(_type, property, existingNames);
      callback.accept(result, property);
      return;
    }
    // In TypeScript a non-record type is converted to record form so member lookup works; in
    // JavaScript it stays as is and may take the named-type branch.
    if (!(_type instanceof JSRecordType) && isTypeScript) {
      _type = _type.asRecordType();
    }

    String propertyName = property.getName();
    // With no name there is nothing to look up, and the callback is not called.
    if (StringUtil.isEmpty(propertyName)) {
      return;
    }

    if (_type instanceof JSRecordType) {
      processRecordTypeDestructuringProperty((JSRecordType)_type, callback, propertyName);
    }
    else if (_type instanceof JSNamedType) {
      // For a named type Foo and property bar this makes the static named type Foo.bar, with its
      // source tied to the property.
      String newTypeName = _type.getTypeText(JSType.TypeTextFormat.RESOLVED) + "." + propertyName;
      JSTypeSource newTypeSource = JSTypeSourceFactory.copyTypeSource(_type.getSource(), property);
      JSType newType = JSNamedTypeFactory.createType(newTypeName, newTypeSource, JSContext.STATIC);
      callback.accept(newType, property);
    }
  }

  /**
   * Builds the type of an object rest property: records are filtered directly, other types become
   * Pick<T, Exclude<keyof T, names>> as sketched below.
   */
  @NotNull
  private static JSType createRestPropertyType(@NotNull JSType _type,
                                               @NotNull JSDestructuringProperty property,
                                               @NotNull Set<String> existingNames) {
    JSTypeSource jsTypeSource = JSTypeSourceFactory.copyTypeSource(_type.getSource(), property);
    // For a record {a, b, c} with existing names {a} this yields {b, c}; only property signatures
    // are kept, so index signatures and other members are dropped.
    if (_type instanceof JSRecordType) {
      List<JSRecordType.TypeMember> typeMembers =
        ContainerUtil.filter(((JSRecordType)_type).getTypeMembers(), member -> (
          member instanceof JSRecordType.PropertySignature &&
          !existingNames.contains(((JSRecordType.PropertySignature)member).getMemberName())));
      return new JSRecordTypeImpl(jsTypeSource, typeMembers);
    }
    else {
      // type Result = {
      //   [K in keyof A]: K extends 'arg0'|'arg1'|'arg2' ? never: A[K]
      // }
      // type Result = Pick<A, Exclude<keyof A, 'arg0' | 'arg1' | 'arg2'>>
      JSType typeKeyOfA = new TypeScriptTypeOperatorJSTypeImpl(_type, jsTypeSource);
      // A union of one key type per named sibling, with the null from rest entries removed.
      JSType keyArgImpl = new JSCompositeTypeImpl(jsTypeSource, existingNames.stream().filter(n -> n != null).map(name -> (
        new JSTypeKeyTypeImpl(name, _type, jsTypeSource))).collect(Collectors.toList()));

      JSGenericTypeImpl exclude = new JSGenericTypeImpl(
        jsTypeSource,
        JSNamedTypeFactory.createType("Exclude", jsTypeSource, JSTypeContext.INSTANCE),
        ContainerUtil.list(typeKeyOfA, keyArgImpl));
      JSGenericTypeImpl rest = new JSGenericTypeImpl(
        jsTypeSource,
        JSNamedTypeFactory.createType("Pick", jsTypeSource, JSTypeContext.INSTANCE),
        ContainerUtil.list(_type, exclude));

      return rest;
    }
  }

  /**
   * Lookup order is the exact property, then the numeric indexer only when the name parses as a
   * number, then the string indexer. Name "0" against {[n: number]: X} yields X; name "foo" skips
   * the numeric indexer and reaches the string indexer if present; otherwise nothing is reported.
   */
  private static void processRecordTypeDestructuringProperty(@NotNull JSRecordType _type,
                                                             @NotNull BiConsumer<? super JSType, ? super PsiElement> callback,
                                                             @NotNull String propertyName) {
    JSRecordType.PropertySignature signature = _type.findPropertySignature(propertyName);

    if (signature != null) {
      acceptMemberType(callback, signature, signature.getType());
      return;
    }
    JSRecordType.IndexSignature indexSignature = _type.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
    if (indexSignature != null) {
      Object o = JSNumberParser.tryParseNumericValue(propertyName, false);
      if (o != null) {
        acceptMemberType(callback, indexSignature, indexSignature.getMemberType());
        return;
      }
    }
    indexSignature = _type.findIndexer(JSRecordType.IndexSignatureKind.STRING);
    if (indexSignature != null) {
      acceptMemberType(callback, indexSignature, indexSignature.getMemberType());
    }
  }

  /**
   * Reports the type once per source element of the member, once with a null element when the
   * member has none, and not at all when the type is null.
   */
  private static void acceptMemberType(@NotNull BiConsumer<? super JSType, ? super PsiElement> callback,
                                       @NotNull JSRecordType.TypeMember member,
                                       @Nullable JSType propertyType) {
    if (propertyType == null) return;
    JSRecordType.MemberSource source = member.getMemberSource();
    List<PsiElement> elements = source.getAllSourceElements();
    if (elements.size() == 0) {
      callback.accept(propertyType, null);
      return;
    }

    for(PsiElement e: elements) {
      callback.accept(propertyType, e);
    }
  }

  /**
   * A new expression becomes an instance step; any other call is turned into a call step by
   * fromCall.
   */
  @NotNull
  public static JSApplyContextElement fromCallExpression(@NotNull JSCallExpression callExpression) {
    JSApplyContextElement element;
    if (callExpression instanceof JSNewExpression) {
      element = new JSApplyInstanceContextElement((JSNewExpression)callExpression);
    } else {
      element = JSApplyCallElement.fromCall(callExpression);
    }
    return element;
  }
}

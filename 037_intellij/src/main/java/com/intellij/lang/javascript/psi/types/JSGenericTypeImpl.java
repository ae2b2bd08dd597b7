/*
 * Models a parameterized type: a main type, an ordered immutable list of type arguments and a map
 * of named outer arguments, and implements text rendering, resolved hashing, equivalence and
 * assignability for it. Assignability splits by language: the TypeScript path first normalizes the
 * incoming type (typedef, tuple, array, composite, record), then compares main types and arguments
 * pairwise through isDirectlyAssignableGenericType and areGenericArgumentsAssignable, and falls
 * back to substitution. The other path compares main types and then checks argument compatibility
 * in order. Nested checks go through JSRecursiveTypeUtil.computeWithRecursiveTypes keyed by
 * resolved type ids, sharing one ProcessingContext so cycles between types are detected.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {

  @NotNull private final JSType myType;
  /**
   * Positional type arguments, held as an immutable list; may be empty when only outer arguments
   * are known.
   */
  @NotNull private final List<JSType> myArguments;

  /**
   * Named arguments taken from an enclosing scope; the constructors that accept null or omit the
   * map store an empty map instead.
   */
  @NotNull private final Map<String, JSType> myOuterArguments;

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @Nullable Map<String, JSType> outer) {
    super(source);
    myType = type;
    myArguments = ContainerUtil.immutableList();
    // No positional arguments here, so rendering this type yields "<>" after the main type text.
    myOuterArguments = outer == null ? Collections.emptyMap() : outer;
  }

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @NotNull JSType argument) {
    super(source);
    myType = type;
    myArguments = ContainerUtil.immutableList(argument);
    myOuterArguments = Collections.emptyMap();
  }

  public JSGenericTypeImpl(@NotNull JSTypeSource source,
                           @NotNull JSType type,
                           @NotNull List<JSType> arguments,
                           @NotNull Map<String, JSType> outer) {
    super(source);
    myType = type;
    // Wraps the caller's list as immutable so the argument order cannot be changed through this
    // object.
    myArguments = ContainerUtil.immutableList(arguments);
    myOuterArguments = outer;
  }
  
  public JSGenericTypeImpl(@NotNull JSTypeSource source,
                           @NotNull JSType type,
                           List<JSType> arguments) {
    this(source, type, arguments, Collections.emptyMap());
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericType(this);
  }

  /**
   * Visits the main type first and then each positional argument; outer arguments are not visited.
   */
  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
    for (JSType argument : myArguments) {
      argument.accept(visitor);
    }
  }

  @Override
  @NotNull
  public String getTypeText(final JSType.TypeTextFormat format) {
    StringBuilder builder = new StringBuilder();
    final boolean isSerialization = format == JSType.TypeTextFormat.SERIALIZED;

    // TypeScript text outside serialization puts the arguments after the main type, as in
    // Array<string>, except for a function main type, where the argument list comes first, as in a
    // generic signature.
    if (isTypeScript() && !isSerialization) {
      boolean isNestedFunctionType = myType instanceof JSFunctionTypeImpl;
      if (isNestedFunctionType) {
        appendArgumentTypeText(format, builder);
        builder.append(myType.getTypeText(format));
      }
      else {
        builder.append(myType.getTypeText(format));
        appendArgumentTypeText(format, builder);
      }
    } else {
      // Serialized or non-TypeScript text may wrap the main type in parentheses so that the
      // appended argument list binds to the whole type.
      final boolean wrapInBraces = JSTypeUtils.isNeedWrapTypeForSerialization(myType);

      if (wrapInBraces) builder.append("(");
      builder.append(myType.getTypeText(format));
      if (wrapInBraces) builder.append(")");

      // ActionScript writes a dot before the arguments, giving text such as Vector.<int>.
      if (getSource().getLanguage() == JSTypeSource.SourceLanguage.AS) builder.append('.');

      appendArgumentTypeText(format, builder);
    }

    return builder.toString();
  }
  
  /**
   * Hashes the class, the main type and the arguments; outer arguments are mixed in only when
   * present, so a type without them hashes the same as one built with an empty map.
   */
  @Override
  protected int resolvedHashCodeImpl() {
    int arguments = JSTypeResolvedHashCodeUtil.getResolvedHashCode(getArguments());
    int desc = Objects.hash(getClass(), getType().resolvedHashCode(), arguments);

    Map<String, JSType> outer = getOuterArguments(); 
    
    if (outer.isEmpty()) return desc;
    
    int outerKeys = JSTypeResolvedHashCodeUtil.getHashCode(outer.keySet());
    int outerValues = JSTypeResolvedHashCodeUtil.getResolvedHashCode(outer.values());
    
    return Objects.hash(desc, outerKeys, outerValues); 
  }

  private void appendArgumentTypeText(@NotNull TypeTextFormat format, @NotNull StringBuilder builder) {
    // The angle brackets are written even when there are no arguments.
    builder.append("<");
    String prefix = "";
    for (JSType argument : myArguments) {
      builder.append(prefix);
      builder.append(argument.getTypeText(format));
      // Declaration-side generic parameters also show their constraint outside serialization, so
      // [T with constraint string, number] renders as "<T extends string, number>".
      if (argument instanceof JSGenericParameterImpl && !((JSGenericParameterImpl)argument).isCallEnvironment() && format != TypeTextFormat.SERIALIZED) {
        JSType constraint = ((JSGenericParameterImpl)argument).getConstraintType();
        if (constraint != null) {
          builder.append(" extends ");
          builder.append(constraint.getTypeText(format));
        }
      }
      prefix = ", ";
    }
    builder.append(">");
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    return myType.resolveClass();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (isTypeScript()) {
      // A single context is created up front so every nested check below shares the same recursion
      // bookkeeping.
      if (processingContext == null) {
        processingContext = new ProcessingContext();
      }
      if (elementType instanceof JSTypeImpl) {
        // An alias is replaced by the type it names before any of the shape checks below.
        JSType typedef = ((JSTypeImpl)elementType).getTypedef(null, processingContext);
        if (typedef != null) {
          elementType = typedef;
        }
      }

      // We treat TupleType(a, b) as Array<a | b>
      if (elementType instanceof JSTupleTypeImpl) {
        return isDirectlyAssignableType(((JSTupleTypeImpl)elementType).toArrayType(true), processingContext);
      }
      else if (elementType instanceof JSArrayType) {
        // Plain arrays are turned into their generic form so they reach the generic-to-generic
        // comparison further down.
        elementType = ((JSArrayType)elementType).asGenericType();
      }
      // expected({Player} | string) 
      else if (elementType instanceof JSCompositeTypeImpl) {
        // Every member of the composite must be assignable to this type; an empty composite yields
        // true because the loop never clears the flag.
        JSResolvedTypeId thisTypeId = getResolvedTypeId();
        JSResolvedTypeId rTypeId = elementType.getResolvedTypeId();
        JSCompositeTypeImpl composite = (JSCompositeTypeImpl)elementType;
        //noinspection ConstantConditions
        return JSRecursiveTypeUtil.computeWithRecursiveTypes(
          thisTypeId, rTypeId, processingContext,
          ctx -> {
            boolean isAssignable = true;
            for (JSType type : composite.getTypes()) {
              if (!isDirectlyAssignableType(type, ctx)) {
                isAssignable = false;
                break;
              }
            }
            return isAssignable;
          }, true);
      }
      // actual({[key: string]: Array<Player>}) expected({Partial<Record<Player, Array<Player>>>) 
      else if (elementType instanceof JSRecordType) {
        // Substitution expands this type, for example a mapped or aliased generic, into something
        // comparable with a record; if it returns the same object there is nothing to expand and
        // control falls through.
        JSType resolved = ((JSGenericTypeImpl)this).substitute();
        if (this != resolved) {
          JSResolvedTypeId thisTypeId = getResolvedTypeId();
          JSResolvedTypeId rTypeId = elementType.getResolvedTypeId();
          JSType finalElementType = elementType;
          //noinspection ConstantConditions
          return JSRecursiveTypeUtil.computeWithRecursiveTypes(thisTypeId, rTypeId, processingContext,
                                                               ctx -> resolved.isDirectlyAssignableType(finalElementType, ctx), true);
        }
      }

      // Only a strict answer decides here; NOT_SURE drops to the substitution attempt below.
      if (elementType instanceof JSGenericTypeImpl) {
        // Like Promise<string | null>
        AssignableResult result = isDirectlyAssignableGenericType((JSGenericTypeImpl)elementType, processingContext);
        if (result.isStrict()) return result.isAssignable(); // NOT_SURE is not enough
      }

      // The recursion key uses the bare main type of a generic operand, so Foo<A> against Foo<B>
      // is tracked by main types only.
      JSResolvedTypeId rTypeId = (elementType instanceof JSGenericTypeImpl
                                  ? ((JSGenericTypeImpl)elementType).getType()
                                  : elementType).getResolvedTypeId();
      JSResolvedTypeId thisTypeId = getType().getResolvedTypeId();
      JSType elemType = elementType;

      //noinspection ConstantConditions
      Boolean ourResult = JSRecursiveTypeUtil.computeWithRecursiveTypes(thisTypeId, rTypeId, processingContext, ctx -> {
        // Returning null signals that substitution changed nothing, which sends the check to the
        // superclass logic.
        JSType resolved = ((JSGenericTypeImpl)this).substitute();
        if (resolved != this) {
          return resolved.isDirectlyAssignableType(elemType, ctx);
        }
        return null;
      }, true);
      if (ourResult != null) return ourResult;
      return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
    }

    // actionscript
    else if (elementType instanceof JSGenericTypeImpl) {
      if (!myType.isDirectlyAssignableType(((JSGenericTypeImpl)elementType).myType, processingContext)) return false;

      List<JSType> elementTypeArgs = ((JSGenericTypeImpl)elementType).myArguments;
      ListIterator<JSType> iterator = elementTypeArgs.listIterator();

      boolean allArgumentsEquivalent = true;
      for (JSType argument : myArguments) {
        // The hasNext guard makes a shorter right-hand list fail: with [A, B] on this side and [A]
        // on the other, the second step is false.
        allArgumentsEquivalent &= iterator.hasNext() && JSTypeUtils.areTypesCompatible(argument, iterator.next(), processingContext, null);
      }
      // todo we have to specially deal with it since currently we don't co/contra-variant arguments.
      // ActionScript Vector exception
      return getSource().getLanguage() == JSTypeSource.SourceLanguage.JS || allArgumentsEquivalent && !iterator.hasNext();

    }
    else if (isGenericActionScriptVectorType(this) && !(elementType instanceof JSNullType) && !(elementType instanceof JSAnyType)) {
      return false;
    }

    // Reached only outside TypeScript, because every TypeScript branch above returns; arrays and
    // typeof types are converted and checked again.
    if (elementType instanceof JSArrayTypeImpl) {
      return isDirectlyAssignableType(((JSArrayTypeImpl)elementType).asGenericType(), processingContext);
    }
    else if (elementType instanceof JSTypeofTypeImpl) {
      return isDirectlyAssignableType(elementType.substitute(), processingContext);
    }
    
    // Last resort compares against the main type alone, ignoring the arguments.
    return myType.isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  @NotNull
  protected AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict answer from the shared checks wins; otherwise the main type's boolean answer is
    // made strict.
    if (result.isStrict()) return result;

    return JSTypeCastUtil.toStrictAssignable(myType.isDirectlyAssignableType(elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext processingContext, final boolean allowResolve) {
    if (type instanceof JSGenericTypeImpl) {

      // Equivalence needs equivalent main types and pairwise equivalent arguments; a count
      // mismatch gives NOT_SURE, which is not ASSIGNABLE, so it returns false, and outer arguments
      // are not compared.
      if (!myType.isEquivalentTo(((JSGenericTypeImpl)type).myType, processingContext, allowResolve)) return false;

      return areGenericArgumentsAssignable(this, (JSGenericTypeImpl)type, processingContext, true, allowResolve) == AssignableResult.ASSIGNABLE;
    }
    return false;
  }

  /**
   * Like Promise<string | null> expected_service.getNumberOrNull(): Promise<number | null>;
   * Note we assume case when comparing Array<any> with Array<string>
   */
  public AssignableResult isDirectlyAssignableGenericType(@NotNull JSGenericTypeImpl elementType,
                                                           @NotNull ProcessingContext processingContext) {
    JSType rMainType = elementType.myType;
    boolean isSameMainType = myType.isEquivalentTo(rMainType, processingContext);
    if (isSameMainType) {
      JSResolvedTypeId thisTypeId = getResolvedTypeId();
      JSResolvedTypeId rTypeId = elementType.getResolvedTypeId();
      //noinspection ConstantConditions
      final AssignableResult assignableResult =
        JSRecursiveTypeUtil.computeWithRecursiveTypes(thisTypeId, rTypeId, processingContext, ctx -> {
          return areGenericArgumentsAssignable(this, elementType, ctx, false, true);
        }, AssignableResult.ASSIGNABLE);
      // With the same main type, NOT_SURE counts as assignable, so Array<any> against
      // Array<string> passes and Array<string> against Array<string, X> passes too.
      if (assignableResult.isAssignable() || !assignableResult.isStrict()) return AssignableResult.ASSIGNABLE;
      
      // example: Array<Array<any>>, [['100'], []]
      if (myType instanceof JSPrimitiveArrayType && rMainType instanceof JSPrimitiveArrayType) {
        return AssignableResult.NOT_ASSIGNABLE;
      }
    }
    else if (rMainType instanceof JSNamedType && myType instanceof JSNamedType) {
      // simple({a: string, b: string}, Expected<string, "a">) 
      Collection<? extends PsiElement> lOpElements = TypeScriptTypeParser.resolveElementsByType(myType);
      Collection<? extends PsiElement> rOpElements = TypeScriptTypeParser.resolveElementsByType(rMainType);
      for (PsiElement lOpElement : lOpElements) {
        for (PsiElement rOpElement : rOpElements) {
          if (lOpElement instanceof JSClass && rOpElement instanceof JSClass) {
            final JSClass childClass = (JSClass)lOpElement;
            final JSClass parentClass = (JSClass)rOpElement;
            if (JSInheritanceUtil.isParentClass(childClass, parentClass, false)) {
              JSResolvedTypeId thisText = this.getResolvedTypeId();

              // The first linked class pair decides the result; later pairs are not examined.
              return JSRecursiveTypeUtil.computeWithRecursiveTypes(thisText, elementType.getResolvedTypeId(), processingContext, ctx -> {
                TypeScriptTypeParameterList list = ((TypeScriptTypeParameterListOwner)parentClass).getTypeParameterList();
                AssignableResult result = AssignableResult.NOT_SURE;
                if (list != null) {
                  JSTypeSource source = rMainType.getSource();
                  List<JSType> rawGenerics = ContainerUtil.newArrayList();
                  // Parameters without a name are skipped, so the raw generic may have fewer
                  // arguments than the class declares.
                  for (TypeScriptTypeParameter parameter : list.getTypeParameters()) {
                    String name = parameter.getName();
                    if (name != null) {
                      rawGenerics.add(JSNamedType.createType(name, source, JSContext.INSTANCE));
                    }
                  }
                  // The other main type applied to its own parameter names serves as a template
                  // that processClassWithGenericArguments fills from the element's actual
                  // arguments.
                  JSGenericTypeImpl guessedType = new JSGenericTypeImpl(rMainType.getSource(), rMainType, rawGenerics);

                  JSType type = TypeScriptGenericTypesEvaluator
                    .processClassWithGenericArguments(childClass, elementType.getArguments(), parentClass, guessedType);
                  if (type instanceof JSGenericTypeImpl) {
                    // Only when that mapping yields a generic type are its arguments compared with
                    // this type's; otherwise the result stays NOT_SURE.
                    result = areGenericArgumentsAssignable(this, ((JSGenericTypeImpl)type), ctx, false, true);
                  }
                }
                return result;
              }, AssignableResult.ASSIGNABLE);
            }
          }
        }
      }
    }
    return AssignableResult.NOT_SURE;
  }

  /**
   * Expected<number | boolean, string>
   * Actual<number, string>
   * Array<any> -> Array<string>
   * Like Promise<string | boolean> -> Promise<boolean>
   */
  public static AssignableResult areGenericArgumentsAssignable(@NotNull JSGenericTypeImpl lType,
                                                    @NotNull JSGenericTypeImpl rType,
                                                    @Nullable ProcessingContext processingContext, final boolean checkEquivalent, final boolean allowResolve) {
    // Walks both argument lists in step: left [number | boolean, string] against right [number,
    // string] is ASSIGNABLE, a shorter right list is NOT_SURE, and the first failing pair returns
    // NOT_ASSIGNABLE.
    Iterator<JSType> iterator = rType.myArguments.iterator();
    for (JSType argument : lType.myArguments) {
      if (!iterator.hasNext()) {
        // todo here we are acting on optimistic counting that all missed optional arguments treated as any.
        return AssignableResult.NOT_SURE;
      }
      JSType next = iterator.next();

      if (checkEquivalent) {
        if (!argument.isEquivalentTo(next, processingContext, allowResolve)) {
          return AssignableResult.NOT_ASSIGNABLE;
        }
      }
      else {
        boolean result = argument.isDirectlyAssignableType(next, processingContext);
        if (!result) {
          return AssignableResult.NOT_ASSIGNABLE;
        }
      }
    }
    // Extra arguments on the right give NOT_SURE rather than a failure.
    return iterator.hasNext() ? AssignableResult.NOT_SURE : AssignableResult.ASSIGNABLE;
  }

  public static boolean isGenericActionScriptVectorType(@Nullable JSType type) {
    if (type == null) return false;

    // Recognized only for ECMA sources whose main type resolves to the text "Vector" and which
    // have exactly one argument.
    if (type instanceof JSGenericTypeImpl && type.getSource().isEcma()) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      final String typeText = genericType.myType.getResolvedTypeText();
      return "Vector".equals(typeText) && genericType.myArguments.size() == 1;
    }

    return false;
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  @NotNull
  public List<JSType> getArguments() {
    return myArguments;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType oldType = getType();
    // The main type, each argument and each outer value are transformed separately so that
    // unchanged parts can be detected by identity.
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
    List<JSType> oldArgs = getArguments();
    List<JSType> newArgs = ContainerUtil.map(oldArgs, child -> JSTypeUtils.transformTypeHierarchySafe(child, childTransform));

    Map<String, JSType> oldOuterArgs = getOuterArguments();
    Map<String, JSType> newOuterArgs = null;
    boolean hasNewOuters = false;
    if (!oldOuterArgs.isEmpty()) {
      // A linked map keeps the outer arguments in their original iteration order.
      newOuterArgs = ContainerUtil.newLinkedHashMap();
      for (Map.Entry<String, JSType> entry : oldOuterArgs.entrySet()) {
        JSType oldOuterArgType = entry.getValue();
        JSType newOuterArgType = JSTypeUtils.transformTypeHierarchySafe(oldOuterArgType, childTransform);
        if (newOuterArgType != oldOuterArgType) hasNewOuters = true;
        newOuterArgs.put(entry.getKey(), newOuterArgType);
      }
    }

    // When nothing changed by identity the same instance is returned, so callers can compare the
    // result with the original to detect a change.
    if (!hasNewOuters && ContainerUtil.equalsIdentity(oldArgs, newArgs) && oldType == newType) return this;

    if (newOuterArgs == null) newOuterArgs = Collections.emptyMap();

    // If the transformed main type is itself generic, its own arguments replace the transformed
    // arguments of this type, which are discarded.
    if (newType instanceof JSGenericTypeImpl) {
      JSGenericTypeImpl newGenericType = (JSGenericTypeImpl)newType;

      return new JSGenericTypeImpl(getSource(), newGenericType.getType(), newGenericType.getArguments(), newOuterArgs);
    }
    else {
      return new JSGenericTypeImpl(getSource(), newType, newArgs, newOuterArgs);
    }
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The new copy shares the argument list and outer map of this instance.
    return new JSGenericTypeImpl(source, getType(), getArguments(), getOuterArguments());
  }

  @Override
  @NotNull
  public JSType substitute() {
    // Callers compare the result with this by identity to tell whether any resolution happened.
    return JSTypeImpl.resolveQualifiedType(this);
  }

  @NotNull
  public Map<String, JSType> getOuterArguments() {
    return myOuterArguments;
  }
}

/*
 * Represents a generic type: a base type applied to an ordered list of type arguments, as written
 * in JavaScript, ActionScript or TypeScript. The constructor normalizes arguments first: named
 * substitutor arguments are placed by the position of their type parameter, and null arguments
 * become the any type. Serialization writes the base type and then the arguments, and the stream
 * constructor reads them back in that order. Assignability splits by dialect: TypeScript goes
 * through the class hierarchy and then a substituted or record form, while JavaScript and
 * ActionScript compare base types and arguments pair by pair. Substitution substitutes each
 * argument, then expands the base type with them, and returns this object when the base does not
 * change.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import gnu.trove.TIntObjectHashMap;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  private static final Logger LOGGER = Logger.getInstance(JSGenericTypeImpl.class);

  /**
   * Base type that the arguments are applied to; text, assignability and class resolution all
   * start from it.
   */
  @NotNull private final JSType myType;
  /**
   * Arguments after fixArguments has normalized them, always held as an immutable list in
   * positional order.
   */
  @NotNull private final List<JSType> myArguments;

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @NotNull JSType argument) {
    this(source, type, ContainerUtil.immutableList(argument));
  }

  /**
   * Reads the base type and then the argument list, the same order that serialize writes them.
   */
  JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    this(source, JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream), JSTypeSerializer.TYPES_SERIALIZER
        .<JSType>read(source, inputStream));
  }

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @NotNull List<JSType> arguments) {
    super(source);
    myType = type;
    List<JSType> finalGenerics = computeActualArguments(type, arguments);
    // A result that is already an ImmutableList is kept as it is instead of being wrapped a second
    // time.
    myArguments = finalGenerics instanceof ImmutableList
                  ? finalGenerics
                  : ContainerUtil.immutableList(finalGenerics);
  }

  @NotNull
  private static List<JSType> computeActualArguments(@NotNull JSType type, @NotNull List<JSType> arguments) {
    return fixArguments(arguments, type);
  }

  /**
   * Returns the input list itself when no argument is named or null, so the common positional case
   * allocates nothing.
   */
  @NotNull
  private static List<JSType> fixArguments(@NotNull List<JSType> arguments, @NotNull JSType type) {
    if (arguments.stream().noneMatch(arg -> arg instanceof JSNamedTypeSubstitutorType ||
                                            arg == null)) {
      return arguments;
    }
    List<JSType> newArgs = new ArrayList<>(arguments.size());
    PsiElement sourceElement = type.getSource().getSourceElement();
    List<String> typeParameterNames = null;
    // Parameter names are only known when the base type's source element owns type parameters;
    // without them every named argument is dropped.
    if (sourceElement instanceof TypeScriptTypeParameterListOwner) {
      typeParameterNames = ContainerUtil.map(((TypeScriptTypeParameterListOwner)sourceElement).getTypeParameters(), TypeScriptTypeParameter::getName);
    }

    // Maps a type parameter position to the real type of the named argument given for it.
    TIntObjectHashMap<JSType> toInsert = new TIntObjectHashMap<>();
    for (JSType arg : arguments) {
      if (arg instanceof JSNamedTypeSubstitutorType) {
        if (typeParameterNames != null) {
          // A generic name that is not among the parameter names gives -1, and that argument is
          // ignored.
          final int index = typeParameterNames.indexOf(((JSNamedTypeSubstitutorType)arg).getGenericName());
          if (index != -1) {
            toInsert.put(index, ((JSNamedTypeSubstitutorType)arg).getRealType());
          }
        }
        // Named arguments are never added where they appear; the loop after this one places them.
        continue;
      }
      if (arg == null) {
        LOGGER.error("Generic argument must be not null");
        // After logging the error, the null is replaced with the any type of the base type's
        // source, so the list holds no nulls.
        arg = JSAnyType.get(type.getSource());
      }
      newArgs.add(arg);
    }
    
    // Keys are sorted so that named arguments are appended in parameter order. One is appended
    // only when its position is not already filled by a positional argument. For parameters T, U
    // and arguments [A, U=B], newArgs is [A] and toInsert is {1:B}; 1 >= 1, so the result is [A,
    // B]. For [A, B, T=C], key 0 is below the size 2, so C is dropped.
    int[] keys = toInsert.keys();
    Arrays.sort(keys);
    for (int key : keys) {
      if (key >= newArgs.size()) {
        newArgs.add(toInsert.get(key));
      }
    }
    return newArgs;
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    // Superclass data comes first, then the base type and the arguments; the CharacterIterator
    // constructor depends on this order.
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
    JSTypeSerializer.TYPES_SERIALIZER.write(myArguments, outputStream);
  }

  @Override
  public void accept(@NotNull final JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericType(this);
  }

  @Override
  public void acceptChildren(@NotNull final JSRecursiveTypeVisitor visitor) {
    // Visits the base type first and then each argument in order.
    myType.accept(visitor);
    for (JSType argument : getArguments()) {
      argument.accept(visitor);
    }
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Outside TypeScript the text is the base type, in parentheses when it needs wrapping, then a
    // dot for ActionScript, then the arguments, so an ActionScript vector of int prints as
    // Vector.<int>.
    if (!isTypeScript()) {
      boolean wrapInBraces = JSTypeUtils.isNeedWrapTypeForSerialization(myType);
      if (wrapInBraces) builder.append("(");
      myType.buildTypeText(format, builder);
      if (wrapInBraces) builder.append(")");

      if (getSource().getLanguage() == JSTypeSource.SourceLanguage.AS) {
        builder.append(".");
      }

      appendArgumentTypeText(format, builder);
    } else {
      // For a TypeScript function type the argument list goes before the function text, so the
      // result reads like a generic signature.
      boolean isNestedFunctionType = myType instanceof JSFunctionTypeImpl;
      if (isNestedFunctionType) {
        appendArgumentTypeText(format, builder);
        myType.buildTypeText(format, builder);
      } else {
        myType.buildTypeText(format, builder);
        appendArgumentTypeText(format, builder);
      }
    }
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Combines the base type's resolved hash with that of the arguments, so equal bases with
    // different arguments usually hash differently.
    int arguments = JSTypeResolvedHashCodeUtil.getResolvedHashCode(getArguments());
    return Objects.hash(getType().resolvedHashCode(), arguments);
  }

  /**
   * Writes the arguments comma-separated in angle brackets, e.g. "<A, B>"; an empty list gives
   * "<>".
   */
  private void appendArgumentTypeText(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("<");

    String prefix = "";
    for (JSType argument : myArguments) {
      builder.append(prefix);
      argument.buildTypeText(format, builder);
      prefix = ", ";
    }
    builder.append(">");
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    return myType.resolveClass();
  }

  /**
   * False for ECMA types. Nested generics are unwrapped to their base, and a resolvable type
   * counts only when it has at least one declaration and every declaration is TypeScript.
   */
  private static boolean isResolvedTypeScript(@NotNull JSType type) {
    if (type.isEcma()) return false;
    if (type instanceof JSGenericTypeImpl) {
      final JSType nested = ((JSGenericTypeImpl)type).getType();
      return isResolvedTypeScript(nested);
    }
    else if (type instanceof JSResolvableType) {
      final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      final Collection<? extends PsiElement> declarations = info.getDeclarations();
      return !declarations.isEmpty() && declarations.stream().allMatch(el -> DialectDetector.isTypeScript(el));
    }
    return false;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {

    // With no arguments the generic adds nothing, so the base type decides alone.
    if (myArguments.size() == 0) return myType.isDirectlyAssignableType(elementType, processingContext);
    // The TypeScript rules apply when either side is TypeScript: this type by its own dialect, or
    // the other by where it resolves.
    if (isTypeScript() || isResolvedTypeScript(elementType)) {
      return isDirectAssignableTypeInTypeScript(elementType, processingContext);
    }

    // Generic to generic: the base types must be assignable, then each argument must be compatible
    // with the one at the same position, and the counts must match. Vector<int> against
    // Vector<int, String> fails because the other iterator still has an element.
    if (elementType instanceof JSGenericTypeImpl) {
      if (!myType.isDirectlyAssignableType(((JSGenericTypeImpl)elementType).myType, processingContext)) {
        return false;
      }

      final List<JSType> elementTypeArgs = ((JSGenericTypeImpl)elementType).getArguments();
      ListIterator<JSType> iterator = elementTypeArgs.listIterator();

      boolean allArgumentsEquivalent = true;
      for (JSType argument : getArguments()) {
        allArgumentsEquivalent &= iterator.hasNext() && jsOrASGenericsCompatible(argument, iterator.next(), processingContext);
      }

      return allArgumentsEquivalent && !iterator.hasNext();
    }
    else {
      // An ActionScript Vector with one argument rejects every non-generic value except null and
      // any.
      if (isGenericActionScriptVectorType(this) &&
          !(elementType instanceof JSNullType) &&
          !(elementType instanceof JSAnyType)
        ) {
        return false;
      }
      // Non-primitive arrays are rechecked in their generic form so that their element type is
      // compared as an argument.
      if (elementType instanceof JSArrayType && !((JSArrayType)elementType).isPrimitive()) {
        return isDirectlyAssignableType(((JSArrayType)elementType).asGenericType(), processingContext);
      }
      return myType.isDirectlyAssignableType(elementType, processingContext);
    }
  }

  private boolean isDirectAssignableTypeInTypeScript(@NotNull JSType elementType,
                                                     @Nullable ProcessingContext processingContext) {
    // Callers may pass null, but the checks below need a context, so a fresh one is created.
    if (processingContext == null) {
      processingContext = new ProcessingContext();
    }
    // A tuple is rechecked as an array type through the full assignability entry point. A plain
    // array is turned into its generic form and goes on through the checks below.
    if (elementType instanceof JSTupleType) {
      return isDirectlyAssignableType(((JSTupleType)elementType).toArrayType(true), processingContext);
    }
    else if (elementType instanceof JSArrayType) {
      elementType = ((JSArrayType)elementType).asGenericType();
    }
    else if (elementType instanceof JSUnionType) {
      // A union is assignable only when every member is, and the loop stops at the first member
      // that is not.
      JSUnionType composite = (JSUnionType)elementType;
      boolean isAssignable = true;
      for (JSType type : composite.getTypes()) {
        if (!isDirectlyAssignableType(type, processingContext)) {
          isAssignable = false;
          break;
        }
      }
      return isAssignable;
    } else if (elementType instanceof JSRecordType) {
      final JSType resolved = substituteOrRecordType();
      if (this != resolved) {
        return resolved.isDirectlyAssignableType(elementType, processingContext);
      }
    }

    // The class hierarchy answer is used only when it is strict; otherwise the checks fall through
    // to substitution.
    if (elementType instanceof JSGenericTypeImpl || elementType instanceof JSNamedType) {
      JSTypeCastUtil.AssignableResult type =
        JSTypeCastUtil.isDirectlyAssignableInClassHierarchy(this, elementType, processingContext);
      if (type.isStrict()) {
          return type.isAssignable();
      }
    }

    // When substitution or record conversion gives a different type, the check runs against it,
    // guarded through JSRecursiveTypeUtil with the resolved ids of both base types so that
    // self-referencing generics can be handled.
    final JSType resolved = substituteOrRecordType();
    if (resolved != this) {
      JSType originalType = elementType instanceof JSGenericTypeImpl
                            ? ((JSGenericTypeImpl)elementType).getType()
                            : elementType;

      JSResolvedTypeId rTypeNestedId = originalType.getResolvedTypeId();
      JSResolvedTypeId lTypeNestedId = getType().getResolvedTypeId();

      return JSRecursiveTypeUtil.computeWithRecursiveTypes(lTypeNestedId, rTypeNestedId,
                                                           JSRecursiveTypeUtil.GENERICS_SUBSTITUTION,
                                                           elementType, processingContext,
                                                           resolved::isDirectlyAssignableType);
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * Substitutes this type; if nothing changes and the dialect is not plain JavaScript, falls back
   * to the structural record form.
   */
  @NotNull
  private JSType substituteOrRecordType() {
    JSType resolved = substitute();
    if (resolved == this && !isJavaScript()) {
      resolved = resolved.asRecordType();
    }
    return resolved;
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @NotNull ProcessingContext processingContext) {
    // A strict result from the common check wins; otherwise the base type's assignability is taken
    // as the strict answer.
    final JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (result.isStrict()) {
      return result;
    }
    return JSTypeCastUtil.toStrictAssignable(myType.isDirectlyAssignableType(elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // The cast relies on the other type being of this same class. The base types must be
    // equivalent, and the arguments must be equivalent position by position with equal counts.
    if (!myType.isEquivalentTo(((JSGenericTypeImpl)type).myType, processingContext, allowResolve)) return false;
    final JSTypeCastUtil.AssignableResult result =
      areGenericArgumentsAssignable(getArguments(), ((JSGenericTypeImpl)type).getArguments(), processingContext, true, allowResolve);
    return result == JSTypeCastUtil.AssignableResult.ASSIGNABLE;
  }

  /**
   * Equivalent types are always compatible, and for ECMA types nothing else is. An Array base is
   * checked one way only, type2 into type1; any other base accepts assignability in either
   * direction.
   */
  private boolean jsOrASGenericsCompatible(@NotNull JSType type1, @NotNull JSType type2, @Nullable ProcessingContext processingContext) {
    if (type1.isEquivalentTo(type2, processingContext)) return true;

    if (isEcma()) return false;

    if ("Array".equals(JSTypeUtils.getQualifiedNameMatchingType(myType, false))) {
      return type1.isDirectlyAssignableType(type2, processingContext);
    }
    else {
      return type1.isDirectlyAssignableType(type2, processingContext) || type2.isDirectlyAssignableType(type1, processingContext);
    }
  }

  @NotNull
  public static JSTypeCastUtil.AssignableResult areGenericArgumentsAssignable(@NotNull final List<JSType> lArguments,
                                                                       @NotNull final List<JSType> rArguments,
                                                                       @Nullable final ProcessingContext processingContext,
                                                                       final boolean checkEquivalent,
                                                                       final boolean allowResolve) {
    // A count mismatch in either direction gives NOT_SURE, and the first mismatching pair gives
    // NOT_ASSIGNABLE. For example, [number] against [number, string] is NOT_SURE.
    final Iterator<JSType> iterator = rArguments.iterator();
    for (JSType lArgument : lArguments) {
      if (!iterator.hasNext()) return JSTypeCastUtil.AssignableResult.NOT_SURE;
      final JSType rArgument = iterator.next();
      if (checkEquivalent) {
        if (!lArgument.isEquivalentTo(rArgument, processingContext, allowResolve)) return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
      }
      else {
        if (!lArgument.isDirectlyAssignableType(rArgument, processingContext)) {
          // In assignability mode, a generic parameter on the left is let through while generic
          // processing is in progress, because it may not be bound yet.
          if (!JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext) || !(lArgument instanceof JSGenericParameterType)) {
            return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
          }
        }
      }
    }
    return iterator.hasNext() ? JSTypeCastUtil.AssignableResult.NOT_SURE : JSTypeCastUtil.AssignableResult.ASSIGNABLE;
  }

  /** The resolved id of a generic type's base type; of the type itself when it is not generic. */
  public static @NotNull JSResolvedTypeId getGenericOwnerIdOrSelfId(@NotNull JSType type) {
    return type instanceof JSGenericTypeImpl ? ((JSGenericTypeImpl)type).getType().getResolvedTypeId() : type.getResolvedTypeId();
  }

  public static boolean isGenericActionScriptVectorType(@Nullable JSType type) {
    if (type == null) return false;
    // Matches only ECMA-sourced generics whose base is named Vector and which have exactly one
    // argument.
    if (type instanceof JSGenericTypeImpl && type.getSource().isEcma()) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      return JSNamedType.isNamedTypeWithName(genericType.myType, "Vector") && genericType.getArguments().size() == 1;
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

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final JSType oldType = getType();
    final JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
    final List<JSType> oldArgs = getArguments();
    final List<JSType> newArgs = ContainerUtil.map(oldArgs, argument -> JSTypeUtils.transformTypeHierarchySafe(argument, childTransform));

    return newType == oldType && ContainerUtil.equalsIdentity(oldArgs, newArgs)
           ? this
           : newType instanceof JSGenericTypeImpl ?
             new JSGenericTypeImpl(
               getSource(),
               ((JSGenericTypeImpl)newType).getType(),
               ((JSGenericTypeImpl)newType).getArguments()
             ) :
             new JSGenericTypeImpl(
               getSource(),
               newType,
               newArgs
             );
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSGenericTypeImpl(source, getType(), getArguments());
  }

  @Override
  @Nullable
  public JSType substituteImpl(@NotNull final JSTypeSubstitutionContext context) {
    final JSType type = getType();
    // With no arguments, substitution gives the base type itself and the generic wrapper is
    // dropped.
    if (myArguments.size() == 0) {
      return type;
    }
    // A generic this type that has an owner is rebuilt on the owner type with the same arguments,
    // and that new type is substituted.
    if (type instanceof TypeScriptGenericThisTypeImpl) {
      JSType ownerType = ((TypeScriptGenericThisTypeImpl)type).getOwnerType();
      if (ownerType != null) {
        return new JSGenericTypeImpl(getSource(), ownerType, getArguments()).substitute(context);
      }
    }

    // types from JSDoc are returned unsubstituted
    final PsiElement sourceElement = getSourceElement();
    if (sourceElement instanceof JSDocComment) {
      return this;
    }

    return expandForGenericType(context, this);
  }

  @NotNull
  @Override
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    // Uses the substituted type, or the record form when substitution changes nothing. When
    // neither gives a different usable type, the base type's signatures are adapted one by one.
    JSType substitute = substitute();
    if (substitute == this) {
      substitute = substitute.asRecordType();
    }

    if (substitute == this || substitute == JSTypeCastUtil.NO_RECORD_TYPE) {
      final JSType innerType = getType();

      return innerType.getFunctionTypes(processingContext, newCallSignatures).map(functionType -> {

        // Strict non-TypeScript sources with a file scope first try the JavaScript generics
        // mapping; a signature that comes back unchanged continues to the TypeScript handling.
        if (isSourceStrict() && !isTypeScript()) {
          final PsiFile scope = getScope();
          final JSType resultType = scope != null ? JSTypeUtils.applyJSGenericsForType(getArguments(), innerType, scope, functionType)
                                                  : functionType;
          if (resultType != functionType) {
            return resultType;
          }
        }
        //ts case
        final PsiElement sourceElement = functionType.getSource().getSourceElement();
        if (functionType instanceof JSFunctionTypeImpl) {
          if (sourceElement instanceof TypeScriptFunction) {
            // A TypeScript function with its own type parameters has them bound, by position, to
            // this generic's arguments.
            final TypeScriptTypeParameter[] tsSignatureTypeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(sourceElement);
            if (tsSignatureTypeParameters.length > 0) {
              final JSTypeSubstitutor arguments = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(
                tsSignatureTypeParameters, getArguments());
              return JSTypeUtils.applyGenericArguments(functionType, arguments);
            }
          }
          return functionType;
        }
        // Function types that are not JSFunctionTypeImpl are wrapped with the same arguments so
        // the generic information is kept.
        return new JSGenericTypeImpl(getSource(), functionType, getArguments());
      });
    }

    // The stream is collected and streamed again, so the substitute's signatures are computed here
    // and not lazily by the caller.
    return substitute.getFunctionTypes(processingContext, newCallSignatures).collect(Collectors.toList()).stream();
  }


  @Nullable
  private static JSType expandForGenericType(@NotNull final JSTypeSubstitutionContext context,
                                             @NotNull final JSGenericTypeImpl originalType) {
    final JSType nestedType = originalType.getType();
    // Each argument is substituted in the context; a null result becomes the any type of that
    // argument's source.
    final List<JSType> arguments = ContainerUtil.map(originalType.getArguments(), (argument) -> {
      JSType type = context.substituteNested(argument);
      return type != null ? type : JSAnyType.get(argument.getSource());
    });
    // The base type is substituted with the new arguments as its generics; an unchanged base means
    // the original generic is returned instead of the bare base.
    JSType expanded = nestedType.substitute(context.withGenerics(arguments));
    return expanded == nestedType ? originalType : expanded;
  }

}

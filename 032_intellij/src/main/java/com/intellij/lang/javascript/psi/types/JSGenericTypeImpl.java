/*
 * Models a generic type as a main type plus an ordered list of type arguments, with an optional
 * map of outer arguments that is carried unchanged into copies. Text, class resolution and
 * visitors work from the main type and the arguments. Assignability first splits on language. On
 * the TypeScript path the right operand is normalised (typedef, array to generic, composite member
 * by member, record via substitution), then generic arguments are compared, then qualified names
 * are compared. Other languages compare main types and then arguments by position. Recursion is
 * bounded by start/end markers in JSTypeCastUtil, keyed by type text and kept in the shared
 * ProcessingContext.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  /**
   * Main type the arguments apply to; class resolution and the last fallback of assignability look
   * only at it.
   */
  @NotNull private final JSType myType;
  /**
   * Positional type arguments; comparisons pair the nth argument here with the nth argument of the
   * other operand.
   */
  @NotNull private final List<JSType> myArguments;
  /**
   * Stored as given and passed on unchanged by both copy methods; null when built through the
   * single-argument or list-only constructors.
   */
  @Nullable private final Map<String, JSType> myOuterArguments;

  /**
   * Starts with an empty argument list; arguments can be appended afterwards through
   * addGenericArgument.
   */
  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @Nullable final Map<String, JSType> outer) {
    super(source);
    myType = type;
    myArguments = ContainerUtil.newArrayList();
    myOuterArguments = outer;
  }

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @Nullable JSType argument) {
    super(source);
    myType = type;
    myArguments = ContainerUtil.newArrayList(argument);
    myOuterArguments = null;
  }

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @NotNull List<JSType> arguments, @Nullable final Map<String, JSType> outer) {
    super(source);
    myType = type;
    myArguments = ContainerUtil.newArrayList(arguments);
    myOuterArguments = outer;
  }

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, List<JSType> arguments) {
    // Same as the full constructor with no outer arguments map.
    this(source, type, arguments, null);
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericType(this);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // Visits the main type first, then each argument in list order.
    myType.accept(visitor);
    for(JSType arg:myArguments) {
      arg.accept(visitor);
    }
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    StringBuilder builder = new StringBuilder();
    builder.append(myType.getTypeText(format));
    // Only non-TypeScript sources insert a dot, e.g. main "Vector" with argument "int" gives
    // "Vector.<int>", while TypeScript "Map" with "string", "number" gives "Map<string, number>".
    if (!isTypeScript()) {
      builder.append('.');
    }
    builder.append("<");
    String prefix = "";
    for(JSType type:myArguments) {
      builder.append(prefix).append(type.getTypeText(format));
      prefix = ", ";
    }
    builder.append(">");

    return builder.toString();
  }

  @Override
  public @Nullable JSClass resolveClass() {
    // Generic arguments take no part in resolving the class.
    return myType.resolveClass();
  }

  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType type, @Nullable ProcessingContext processingContext) {
    // A null right operand counts as assignable.
    if (type == null) return true;

    boolean typescript = isTypeScript();
    if (typescript) {
      if (processingContext == null) {
        // Created here so the recursion markers set below have a context shared by the nested
        // calls.
        processingContext = new ProcessingContext();
      }

      if (type instanceof JSTypeImpl) {
        final JSType classBasedType = ((JSTypeImpl)type).getTypedef(null, processingContext);
        // The right operand is replaced only when a typedef resolves; otherwise the original is
        // kept.
        if (classBasedType != null ) type = classBasedType;
      }

      if (type instanceof JSArrayType) {
        // compare arrays in their generic form
        type = ((JSArrayType)type).asGenericType();
      } else if (type instanceof JSCompositeTypeImpl) {
        // A composite is assignable only if every member is, so an empty composite gives true; if
        // the same name pair is already being compared, the loop is skipped and true is returned.
        boolean isAssignable = true;
        String lOpName = getResolvedTypeText();
        String rOpName = type.getResolvedTypeText();
        if (JSTypeCastUtil.startRecursiveTypesComparison(lOpName, rOpName, processingContext)) {
          try {
            for (JSType jsType : ((JSCompositeTypeImpl)type).getTypes()) {
              isAssignable = isDirectlyAssignableType(jsType, processingContext);
              if (!isAssignable) break;
            }
          } finally {
            JSTypeCastUtil.endRecursiveTypesComparison(lOpName, rOpName, processingContext);
          }
        }
        return isAssignable;
      } else if (type instanceof JSRecordType) {
        // compare records against the substituted type
        JSType substitute = substitute();
        // substitute() returns this when nothing resolves, in which case the record falls through
        // to the checks below.
        if (this != substitute) {
          return substitute.isDirectlyAssignableType(type, processingContext);
        }
      }

      if (type instanceof JSGenericTypeImpl) {
        final JSTypeCastUtil.AssignableResult generic =
          isDirectlyAssignableGenericType((JSGenericTypeImpl)type, processingContext);
        // Only a strict answer decides here; POSSIBLY_ASSIGNABLE goes on to the qualified-name
        // check.
        if (generic.isStrict()) return generic.isAssignable();
      }

      final String innerQName = JSTypeUtils.getQualifiedNameMatchingType(type, true);
      if (innerQName != null) {
        final String thisQName = JSTypeUtils.getQualifiedNameMatchingType(this, true);
        // avoid checking recursively
        if (!JSTypeCastUtil.startRecursiveTypesComparison(thisQName, innerQName, processingContext)) {
          return true;
        } else {
          final JSType substitute = substitute();
          if (substitute != this) {
            boolean b = substitute.isDirectlyAssignableType(type, processingContext);
            JSTypeCastUtil.endRecursiveTypesComparison(thisQName, innerQName, processingContext);
            return b;
          }
        }
      }
    }
    else if (type instanceof JSGenericTypeImpl) {
      // Non-TypeScript generics must first have assignable main types before arguments are
      // compared.
      if (!myType.isDirectlyAssignableType(((JSGenericTypeImpl)type).myType, processingContext)) {
        return false;
      }
      final List<JSType> argument2List = ((JSGenericTypeImpl)type).myArguments;
      final ListIterator<JSType> it = argument2List.listIterator();
      boolean b = true;

      for (JSType argument1 : myArguments) {
        // b becomes false once any pair is incompatible or the right list runs out, e.g. left
        // <int, String> against right <int> fails on the second step.
        b &= it.hasNext() && JSTypeUtils.areTypesCompatible(argument1, it.next(), processingContext, null);
      }
      // A JS-language source accepts any arguments once main types pass; otherwise the right list
      // must not be longer, e.g. left <int> against right <int, String> is rejected.
      return getSource().getLanguage() == JSTypeSource.SourceLanguage.JS || b && (!it.hasNext()); // all argument types must be assignable
    }
    else if (isGenericActionScriptVectorType(this) && !(type instanceof JSNullType) && !(type instanceof JSAnyType)) {
      return false;
    }

    if (type instanceof JSTypeofTypeImpl) {
      // Compares against what the typeof type resolves to.
      return isDirectlyAssignableType(type.substitute(), processingContext);
    }

    // Last fallback ignores arguments and checks the right operand against the main type alone.
    return myType.isDirectlyAssignableType(type, processingContext);
  }

  @Override
  public boolean isEquivalentTo(@Nullable final JSType type,
                                @Nullable final ProcessingContext processingContext) {
    // Equivalence needs another generic with an equivalent main type and arguments that are
    // strictly equivalent by position with equal counts; any other type is not equivalent.
    if (type instanceof JSGenericTypeImpl) {
      if (!myType.isEquivalentTo(((JSGenericTypeImpl)type).myType, processingContext)) {
        return false;
      }

      return areGenericArgumentsAssignable(this, (JSGenericTypeImpl)type, processingContext, true) == JSTypeCastUtil.AssignableResult.STRICTLY_ASSIGNABLE;
    }
    return false;
  }

  /**
   * Returns a three-valued answer that isDirectlyAssignableType trusts only when strict. With
   * equivalent main types it compares arguments as subtypes. With different named main types it
   * looks for a pair of resolved classes related through JSInheritanceUtil.isParentClass and
   * compares against the mapped arguments.
   */
  public JSTypeCastUtil.AssignableResult isDirectlyAssignableGenericType(@NotNull JSGenericTypeImpl elementType,
                                                                 @NotNull ProcessingContext processingContext) {
    JSType rMainType = elementType.myType;
    boolean isSameMainType = myType.isEquivalentTo(rMainType, processingContext);

    if (isSameMainType) {
      final String lOpName = this.getResolvedTypeText();
      final String rOpName = elementType.getResolvedTypeText();

      if (!JSTypeCastUtil.startRecursiveTypesComparison(lOpName, rOpName, processingContext)) {
        // Already comparing this pair higher up, so answer strictly assignable.
        return JSTypeCastUtil.AssignableResult.STRICTLY_ASSIGNABLE;
      }

      final JSTypeCastUtil.AssignableResult assignable = areGenericArgumentsAssignable(this, elementType, processingContext, false);

      if (assignable.isAssignable()) return JSTypeCastUtil.AssignableResult.STRICTLY_ASSIGNABLE;
      JSTypeCastUtil.endRecursiveTypesComparison(lOpName, rOpName, processingContext);

      // primitive arrays with non-assignable arguments are never assignable
      if (myType instanceof JSPrimitiveArrayType && rMainType instanceof JSPrimitiveArrayType) {
        return JSTypeCastUtil.AssignableResult.STRICTLY_NOT_ASSIGNABLE;
      }
    }
    else if (rMainType instanceof JSNamedType && myType instanceof JSNamedType) {
      final Collection<? extends PsiElement> lOpElements = TypeScriptTypeParser.resolveElementsByType(myType);
      final Collection<? extends PsiElement> rOpElements = TypeScriptTypeParser.resolveElementsByType(rMainType);

      for (PsiElement lOpElement : lOpElements) {
        for (PsiElement rOpElement : rOpElements) {
          // Only class pairs are considered; the first related pair decides the result.
          if (!(lOpElement instanceof JSClass && rOpElement instanceof JSClass)) continue;

          final JSClass childClass = (JSClass)lOpElement;
          final JSClass parentClass = (JSClass)rOpElement;
          if (JSInheritanceUtil.isParentClass(childClass, parentClass, false)) {
            final String lOpName = this.getResolvedTypeText();
            final String rOpName = elementType.getResolvedTypeText();

            if (!JSTypeCastUtil.startRecursiveTypesComparison(lOpName, rOpName, processingContext)) {
              return JSTypeCastUtil.AssignableResult.STRICTLY_ASSIGNABLE;
            }

            // parentClass is cast to a type-parameter owner; if it has no parameter list the
            // result stays POSSIBLY_ASSIGNABLE.
            final TypeScriptTypeParameterList list = ((TypeScriptTypeParameterListOwner)parentClass).getTypeParameterList();
            JSTypeCastUtil.AssignableResult assignable = JSTypeCastUtil.AssignableResult.POSSIBLY_ASSIGNABLE;
            if (list != null) {
              final JSTypeSource source = rMainType.getSource();
              final List<JSType> rawGenerics = ContainerUtil.newArrayList();
              for (TypeScriptTypeParameter parameter : list.getTypeParameters()) {
                final String name = parameter.getName();
                // Parameters without a name are skipped, so the raw list can be shorter than the
                // declared list.
                if (name != null) rawGenerics.add(JSNamedType.createType(name, source, JSContext.INSTANCE));
              }

              final JSGenericTypeImpl guessedType = new JSGenericTypeImpl(rMainType.getSource(), rMainType, rawGenerics);
              final Ref<JSType> ref = Ref.create(guessedType);
              // The evaluator may replace the value held in ref; only a generic result is compared
              // against this type's arguments.
              TypeScriptGenericTypesEvaluator
                .processClassWithGenericArguments(childClass, elementType.getArguments(), parentClass, ref);

              final JSType type = ref.get();
              if (type instanceof JSGenericTypeImpl) {
                assignable = areGenericArgumentsAssignable(this, (JSGenericTypeImpl)type, processingContext, false);
              }
            }
            JSTypeCastUtil.endRecursiveTypesComparison(lOpName, rOpName, processingContext);
            return assignable;
          }
        }
      }
    }
    // Unrelated or non-named main types leave the answer open.
    return JSTypeCastUtil.AssignableResult.POSSIBLY_ASSIGNABLE;
  }

  /**
   * @param checkEquivalent false means subtype, true means equal types
   */
  public static JSTypeCastUtil.AssignableResult areGenericArgumentsAssignable(@NotNull JSGenericTypeImpl lType,
                                                                      @NotNull JSGenericTypeImpl rType,
                                                                      @Nullable ProcessingContext processingContext,
                                                                      boolean checkEquivalent) {
    // Pairs arguments by position. Left <A, B> against right <A> ends early with POSSIBLY. Left
    // <A> against right <A, B> leaves one right argument, so also POSSIBLY. Equal lengths that all
    // pass, including two empty lists, give STRICTLY.
    final Iterator<JSType> it = rType.myArguments.iterator();

    for (JSType argument1 : lType.myArguments) {
      if (!it.hasNext()) return JSTypeCastUtil.AssignableResult.POSSIBLY_ASSIGNABLE;

      final JSType argument2 = it.next();
      if (checkEquivalent) {
        // In equivalence mode a single non-equivalent pair rejects strictly.
        if (!argument1.isEquivalentTo(argument2, processingContext)) return JSTypeCastUtil.AssignableResult.STRICTLY_NOT_ASSIGNABLE;
        continue;
      }

      final boolean assignable = argument1.isDirectlyAssignableType(argument2, processingContext);
      if (!assignable) return JSTypeCastUtil.AssignableResult.STRICTLY_NOT_ASSIGNABLE;
    }

    // all argument types must be assignable
    return it.hasNext() ? JSTypeCastUtil.AssignableResult.POSSIBLY_ASSIGNABLE : JSTypeCastUtil.AssignableResult.STRICTLY_ASSIGNABLE;
  }

  /**
   * True only for an ECMA-sourced generic whose main type resolves to the text "Vector" and that
   * has exactly one argument.
   */
  public static boolean isGenericActionScriptVectorType(@Nullable JSType type) {
    if (type == null) return false;
    if (type instanceof JSGenericTypeImpl && type.getSource().isEcma()) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      final String typeText = genericType.myType.getResolvedTypeText();
      return "Vector".equals(typeText) && genericType.myArguments.size() == 1;
    }
    return false;
  }

  public @NotNull JSType getType() {
    return myType;
  }

  @NotNull
  public List<JSType> getArguments() {
    // Returns the list held by this object, so changes made through it affect later text and
    // comparisons.
    return myArguments;
  }

  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform, @Nullable JSTypeSource newSource) {
    // Rebuilds the main type and each argument through the transform, keeping the outer arguments
    // map.
    return new JSGenericTypeImpl(getSourceForCopy(newSource),
                                 JSTypeUtils.transformTypeHierarchySafe(getType(), childTransform, newSource),
                                 ContainerUtil.map(getArguments(), new Function<JSType, JSType>() {
                                   @Override
                                   public JSType fun(JSType type) {
                                     return JSTypeUtils.transformTypeHierarchySafe(type, childTransform, newSource);
                                   }
                                 }), getOuterArguments());
  }

  @NotNull
  @Override
  public JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Only the source changes; main type, arguments and outer map are passed on as they are.
    return new JSGenericTypeImpl(source, getType(), getArguments(), getOuterArguments());
  }

  @NotNull
  @Override
  public JSType substitute() {
    // The result may be this object itself, which assignability checks use to detect that nothing
    // resolved.
    return JSTypeImpl.resolveQualifiedType(this);
  }

  @Nullable
  public Map<String, JSType> getOuterArguments() {
    return myOuterArguments;
  }

  @Deprecated
  void addGenericArgument(JSType type) {
    // Appends to the argument list, changing the results of later text and assignability calls.
    myArguments.add(type);
  }

  @NotNull
  @Override
  public JSRecordType asRecordType() {
    // Builds the record form on every call, without caching.
    return asRecordTypeNoCache();
  }
}

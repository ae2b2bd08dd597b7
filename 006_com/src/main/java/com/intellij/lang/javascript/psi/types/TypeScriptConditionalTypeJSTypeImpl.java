/*
 * Models a TypeScript conditional type "checked extends test ? ifTrue : ifFalse" and picks a
 * branch while types are being substituted. Substitution first distributes over a union checked
 * type, giving one conditional per member. Otherwise it substitutes the test and checked types and
 * takes shortcuts for any. It then checks that the types are related once generic parameters
 * become any, infers the test type's own generic parameters from the checked type, and chooses a
 * branch by assignability. The constructor fills the set of own generic ids once; inference, type
 * text and getGenericIds read it. A lazily computed flag for foreign generic parameters in the
 * checked type decides whether ordinary substitution is skipped.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptConditionalTypeJSTypeImpl extends JSTypeBaseImpl
  implements JSType.CompositeStructure, JSEvaluableType, JSTypeWithIncompleteSubstitution, JSDistributedType, JSTypeWithGenericParameters {

  /**
   * The four operands in source order, fixed at construction; copying, equivalence, hashing and
   * visiting all handle them as one group.
   */
  private final @NotNull JSType myCheckedType;
  private final @NotNull JSType myTestType;
  private final @NotNull JSType myTypeIfTrue;
  private final @NotNull JSType myTypeIfFalse;

  /**
   * Ids of conditional-type generic parameters found in the test type, collected only by
   * calcOwnGenericParameters in the constructor.
   */
  private final @NotNull Set<JSTypeSubstitutor.JSTypeGenericId> myOwnGenericIds = new HashSet<>();
  /**
   * Computed at most once from the unsubstituted checked type; when true, substituteImpl returns
   * this unchanged and only substituteCompletely evaluates the conditional.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters = AtomicNotNullLazyValue.createValue(() -> JSTypeUtils.hasForeignGenericParameter(getCheckedType()));
  /**
   * Passed to appendWithParentheses for the test operand and both branches; the checked operand is
   * appended without it.
   */
  private final Class[] TO_PARENTHESIZE = new Class[]{JSUnionOrIntersectionType.class, JSFunctionTypeImpl.class, TypeScriptConditionalTypeJSTypeImpl.class};

  public @NotNull JSType getCheckedType() {
    return myCheckedType;
  }

  public @NotNull JSType getTestType() {
    return myTestType;
  }

  public @NotNull JSType getTypeIfTrue() {
    return myTypeIfTrue;
  }

  public @NotNull JSType getTypeIfFalse() {
    return myTypeIfFalse;
  }

  @ApiStatus.Internal
  public TypeScriptConditionalTypeJSTypeImpl(@NotNull JSTypeSource source,
                                             @NotNull JSType checkedType,
                                             @NotNull JSType testType, @NotNull JSType typeIfTrue, @NotNull JSType typeIfFalse) {
    super(source);
    myCheckedType = checkedType;
    myTestType = testType;
    myTypeIfTrue = typeIfTrue;
    myTypeIfFalse = typeIfFalse;
    // Must run after myTestType is assigned, because it walks that field.
    calcOwnGenericParameters();
  }

  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Foreign generic parameters in the checked type keep the conditional unevaluated during
    // ordinary substitution.
    if (myHasForeignParameters.getValue() == Boolean.TRUE) return this;
    return substituteInternal(context);
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    // The result is cached under SUBSTITUTE_COMPLETE. A null or unchanged result falls back to
    // this; any other result is substituted once more.
    if (myHasForeignParameters.getValue() == Boolean.TRUE) {
      //noinspection NullableProblems
      return getLocalCachedType(() -> {
        var result = substituteInternal(new JSTypeSubstitutionContextImpl());
        return result == this || result == null ? this : result.substitute();
      }, SUBSTITUTE_COMPLETE);
    }
    else {
      // No foreign parameters, so ordinary substitution reaches substituteImpl and then
      // substituteInternal.
      return substitute();
    }
  }

  /**
   * Returns null when the checked or test type fails to substitute, this when the answer cannot be
   * decided yet, and otherwise a branch or a union of both branches.
   */
  private @Nullable JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    // Any result other than this, including null, is final: a union checked type has already
    // become a union of per-member conditionals.
    JSType distributedType = distributeType(context);
    if (distributedType != this) return distributedType;
    var testType = context.substituteNested(myTestType);
    if (testType == null) return null;
    // An any test type matches everything, so the stored true branch is returned without
    // substituting it.
    if (testType instanceof JSAnyType) return myTypeIfTrue;
    JSType checkedType = context.substituteNested(myCheckedType);
    if (checkedType == null) return null;
    // An any checked type (but not unknown) could take either branch, so both become a union;
    // unknown goes on to the relatedness check.
    if (checkedType instanceof JSAnyType && !(checkedType instanceof JSUnknownType)) {
      return JSCompositeTypeFactory.createUnionType(this.getSource(), myTypeIfTrue, myTypeIfFalse);
    }

    // With foreign parameters, which happens on the substituteCompletely path, no branch can be
    // ruled out.
    if (myHasForeignParameters.getValue()) {
      // the checked type still contains foreign generic parameters, so both branches stay possible
      return JSCompositeTypeFactory.createUnionType(
        this.getSource(),
        myTypeIfTrue,
        myTypeIfFalse);
    }

    // replace all generic parameters with any, to determine if the types are possibly related
    JSRecursiveTypeTransformer transformer = TypeScriptTypeRelations.genericParametersToAnyTransformer();
    // Unresolved parameters on either side are replaced so that they alone cannot make the two
    // types look unrelated.
    JSType checkedSubstituted = checkedType.transformTypeHierarchy(transformer);
    JSType testSubstituted = testType.transformTypeHierarchy(transformer);

    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(this.getSourceElement());
    // Assignability in either direction is enough to go on; if neither holds, the false branch is
    // the answer.
    if (testSubstituted.isDirectlyAssignableType(checkedSubstituted, processingContext) ||
        checkedSubstituted.isDirectlyAssignableType(testSubstituted, processingContext)) {
      JSType typeIfTrue = myTypeIfTrue;
      // Only when the test type contains this conditional's own inferred parameters: match the
      // checked type against it, merge the candidates per id, and apply them to both the test type
      // and the true branch.
      if (hasOwnGenericParameters(testType)) {
        var genericArguments = new JSGenericMappings();
        JSGenericTypesEvaluatorBase.matchGenericTypes(genericArguments, processingContext, checkedType, testType);
        JSTypeSubstitutor finalGenerics = intersectGenerics(genericArguments.getMapping(),
                                                            processingContext.get(JSGenericTypesEvaluator.ourHadContravariantGenerics) == Boolean.TRUE);
        testType = JSTypeUtils.applyGenericArguments(testType, finalGenerics);
        // the inferred parameters in typeIfTrue must be updated too, tricky example:
        //
        // type DuplicateBoolean<T> = T extends false ? { n: number } : string;
        // type Test<T> = DuplicateBoolean<T> extends infer R ? R : never;
        typeIfTrue = JSTypeUtils.applyGenericArguments(context.substituteNested(myTypeIfTrue), finalGenerics);
      }

      // Inference left foreign parameters in the test type, so the choice is deferred by returning
      // this.
      if (JSTypeUtils.hasForeignGenericParameter(testType)) return this;
      // The final check uses the real types, not the any-replaced ones; for example, checked
      // string against test string gives the true branch, which may now hold inferred arguments.
      return testType.isDirectlyAssignableType(checkedType, processingContext) ? typeIfTrue : myTypeIfFalse;
    }
    return myTypeIfFalse;
  }

  /**
   * Null candidates are dropped. A single candidate is used as is; several are merged, for example
   * string and number become string | number, or string & number when contravariant positions were
   * seen. The merged type is then optimized. An id whose candidates were all null reaches the
   * merge branch with an empty list.
   */
  private JSTypeSubstitutor intersectGenerics(MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> arguments,
                                              boolean hadContravariantGenerics) {
    var result = new JSTypeSubstitutor();
    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : arguments.entrySet()) {
      List<JSType> types = StreamEx.of(entry.getValue()).nonNull().toList();
      if (types.size() == 1) {
        result.put(entry.getKey(), types.get(0));
      }
      else {
        var type = hadContravariantGenerics
                   ? JSCompositeTypeFactory.createIntersectionType(types, this.getSource())
                   : JSCompositeTypeFactory.createUnionType(this.getSource(), types);
        result.put(entry.getKey(), JSCompositeTypeImpl.optimizeTypeIfComposite(type));
      }
    }
    return result;
  }

  /**
   * True if any nested type is a conditional-type generic parameter whose id was collected for
   * this conditional; parameters with other ids do not count.
   */
  private boolean hasOwnGenericParameters(JSType type) {
    return JSTypeUtils.hasTypes(
      type,
      true,
      t -> t instanceof TypeScriptConditionalTypeGenericParameterImpl &&
           myOwnGenericIds.contains(((TypeScriptConditionalTypeGenericParameterImpl)t).getGenericId()));
  }

  private void calcOwnGenericParameters() {
    // Records a parameter's id and stops there; every other type is descended into through the
    // default visit.
    var visitor = new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSType(@NotNull JSType type) {
        if (type instanceof TypeScriptConditionalTypeGenericParameterImpl) {
          myOwnGenericIds.add(((TypeScriptConditionalTypeGenericParameterImpl)type).getGenericId());
        }
        else {
          super.visitJSType(type);
        }
      }
    };
    // acceptChildren visits only the children, so a test type that is itself a parameter is
    // checked separately below.
    myTestType.acceptChildren(visitor);
    if (myTestType instanceof TypeScriptConditionalTypeGenericParameterImpl) {
      myOwnGenericIds.add(((TypeScriptConditionalTypeGenericParameterImpl)myTestType).getGenericId());
    }
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // When substitution resolves the conditional, assignability is decided by the result.
    JSType substitute = substitute();
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(elementType, processingContext);
    }
    // Still unresolved: either branch may apply, so the element must fit both.
    return myTypeIfTrue.isDirectlyAssignableType(elementType, processingContext) &&
           myTypeIfFalse.isDirectlyAssignableType(elementType, processingContext);
  }

  /**
   * Returns this when all four operands come back as the same instances, so an untouched type
   * keeps its identity.
   */
  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newChecked = JSTypeUtils.transformTypeHierarchySafe(myCheckedType, childTransform);
    JSType newTest = JSTypeUtils.transformTypeHierarchySafe(myTestType, childTransform);
    JSType newTrue = JSTypeUtils.transformTypeHierarchySafe(myTypeIfTrue, childTransform);
    JSType newFalse = JSTypeUtils.transformTypeHierarchySafe(myTypeIfFalse, childTransform);

    if (newChecked == myCheckedType && newTest == myTestType && newTrue == myTypeIfTrue && newFalse == myTypeIfFalse) return this;
    return JSCompositeTypeFactory.createConditionalType(getSource(), newChecked, newTest, newTrue, newFalse);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Same operands, new source only.
    return JSCompositeTypeFactory.createConditionalType(source, myCheckedType, myTestType, myTypeIfTrue, myTypeIfFalse);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    // Equivalent only when all four operands are equivalent pair by pair, in order.
    TypeScriptConditionalTypeJSTypeImpl otherConditional = (TypeScriptConditionalTypeJSTypeImpl)type;
    return myCheckedType.isEquivalentTo(otherConditional.myCheckedType, context, allowResolve) &&
           myTestType.isEquivalentTo(otherConditional.myTestType, context, allowResolve) &&
           myTypeIfTrue.isEquivalentTo(otherConditional.myTypeIfTrue, context, allowResolve) &&
           myTypeIfFalse.isEquivalentTo(otherConditional.myTypeIfFalse, context, allowResolve);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Produces "C extends T ? A : B". The test operand is printed with its own inferred parameters
    // written in infer form.
    builder.append(myCheckedType, format)
      .append(" extends ").appendWithParentheses(getPresentableTestType(), format, TO_PARENTHESIZE)
      .append(" ? ").appendWithParentheses(myTypeIfTrue, format, TO_PARENTHESIZE)
      .append(" : ").appendWithParentheses(myTypeIfFalse, format, TO_PARENTHESIZE);
  }

  /**
   * With no own ids the test type is shown as is. Otherwise each own parameter becomes a local
   * named type whose name is "infer " plus the parameter's name, so a parameter named U prints as
   * "infer U".
   */
  private @NotNull JSType getPresentableTestType() {
    return myOwnGenericIds.isEmpty()
           ? myTestType
           : myTestType.transformTypeHierarchy(t -> {
             if (t instanceof TypeScriptConditionalTypeGenericParameterImpl) {
               JSTypeSubstitutor.JSTypeGenericId id = ((TypeScriptConditionalTypeGenericParameterImpl)t).getGenericId();
               if (myOwnGenericIds.contains(id)) {
                 return new JSLocalNamedType(Objects.requireNonNull(JSQualifiedNameImpl.fromComponents("infer " + id.getName())),
                                             t.getSource(),
                                             JSTypeContext.INSTANCE);
               }
             }
             return t;
           });
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Combines the resolved hashes of all four operands, matching equivalence, which also compares
    // all four.
    return Objects.hash(myCheckedType.resolvedHashCode(), myTestType.resolvedHashCode(), myTypeIfTrue.resolvedHashCode(), myTypeIfFalse.resolvedHashCode());
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor typeProcessor) {
    // Visits the operands in the same order as the fields are declared.
    myCheckedType.accept(typeProcessor);
    myTestType.accept(typeProcessor);
    myTypeIfTrue.accept(typeProcessor);
    myTypeIfFalse.accept(typeProcessor);
  }

  @Override
  public @NotNull JSType distributeType() {
    // Distributes without substitution; a null result is mapped back to this.
    JSType type = distributeType(new JSTypeSubstitutionContextImpl());
    return type == null ? this : type;
  }

  /**
   * For checked A | B and "T extends X ? T[] : never", this yields the union of "A extends X ? A[]
   * : never" and "B extends X ? B[] : never". Only the branches are rewritten; the test type is
   * kept as is.
   */
  public @Nullable JSType distributeType(@NotNull JSTypeSubstitutionContext context) {
    JSType originalChecked = getCheckedType();
    JSType checkedType = context.substituteNested(originalChecked);
    if (checkedType == null) return null;

    // Only union and contextual union checked types distribute; anything else returns this
    // unchanged.
    if (!(checkedType instanceof JSUnionType || checkedType instanceof JSContextualUnionType)) return this;

    @SuppressWarnings("rawtypes") List<? extends JSType> types = ((JSUnionOrIntersectionType)checkedType).getTypes();
    List<JSType> newTypes = new ArrayList<>(types.size());
    for (@SuppressWarnings("rawtypes") JSType type : types) {
      newTypes.add(
        JSCompositeTypeFactory.createConditionalType(
          getSource(),
          type,
          getTestType(),
          replaceCheckedType(originalChecked, type, getTypeIfTrue()),
          replaceCheckedType(originalChecked, type, getTypeIfFalse())
        )
      );
    }
    // The new union takes the source of the substituted checked type, not the conditional's own
    // source.
    return JSCompositeTypeFactory.createUnionType(checkedType.getSource(), newTypes);
  }

  /**
   * Matches by reference (==), so only the very instance of the original checked type is replaced;
   * an equal but distinct instance is kept.
   */
  private static @NotNull JSType replaceCheckedType(@NotNull JSType toReplace, @NotNull JSType newType, @NotNull JSType toProcess) {
    return toProcess.transformTypeHierarchy(el -> {
      if (el == toReplace) return newType;
      return el;
    });
  }

  @Override
  public Set<JSTypeSubstitutor.JSTypeGenericId> getGenericIds() {
    return myOwnGenericIds;
  }
}

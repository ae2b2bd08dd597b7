/*
 * Models a named generic type parameter, identified by its generic id together with an "applying"
 * flag. When the flag is set and the processing context carries generic mappings, assignability
 * checks record the assigned type as a binding for this parameter and then succeed. Without
 * mappings or the flag, the base class accepts any type. Type text, record type, function types
 * and complete substitution all depend on getConstraintType, which returns null here and can be
 * overridden. Serialization stores only the name, so a deserialized instance always has the
 * applying flag off.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor.JSTypeGenericId;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor.StringGenericId;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.MultiMap;

import java.text.CharacterIterator;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericParameterImpl extends JSTypeBaseImpl implements JSTypeWithIncompleteSubstitution, JSGenericParameterType {

  /**
   * Identity of the parameter; it is compared and hashed together with the applying flag, and its
   * name is used for display and serialization.
   */
  @NotNull private final JSTypeGenericId myId;
  /**
   * Set when the parameter is being bound during generic inference; it turns assignability checks
   * into recording steps.
   */
  private final boolean myApplying;

  public JSGenericParameterImpl(@NotNull String name, @NotNull final JSTypeSource source) {
    this(new StringGenericId(name), source, false);
  }

  public JSGenericParameterImpl(@NotNull final JSTypeGenericId id, @NotNull JSTypeSource source, boolean isGenericApplying) {
    super(source);
    myId = id;
    myApplying = isGenericApplying;
  }

  /**
   * Reads back the single string written by serialize; the applying flag is not stored, so it is
   * always false here.
   */
  protected JSGenericParameterImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator inputStream) {
    super(source);
    myId = new StringGenericId(JSTypeSerializer.readString(inputStream));
    myApplying = false;
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    super.serialize(outputStream);
    // Written after the base state so that the reading constructor can consume the same order.
    JSTypeSerializer.writeString(myId.getName(), outputStream);
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericParameter(this);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull final TypeTextFormat format, @NotNull final JSTypeTextBuilder builder) {
    String name = myId.getName();
    if (format == JSType.TypeTextFormat.SIMPLE) {
      // An applying parameter named T is shown as " 'Applying'T" in SIMPLE format; other formats
      // print just the name.
      name = myApplying ? " 'Applying'" + name : name;
      final JSType constraintType = getConstraintType();
      if (constraintType != null) {
        // With a constraint whose text is "string", the output is "T(extends string)"; the early
        // return skips the plain append below.
        builder.append(name + "(extends " + constraintType.getTypeText(TypeTextFormat.SIMPLE) + ")");
        return;
      }
    }
    builder.append(name);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the same two values that isEquivalentToWithSameClass compares.
    return Objects.hash(myId, myApplying);
  }

  @Override
  protected final boolean checkAlwaysAssignableType(@NotNull final JSType elementType, @Nullable final ProcessingContext processingContext) {
    boolean result = super.checkAlwaysAssignableType(elementType, processingContext);
    // The recording pass runs only when the base check already passed, the parameter is applying
    // and a context exists, because the direct check needs a non-null context.
    if (result && isApplying() && processingContext != null) {
      // still run the direct check so that the generic mapping gets recorded; its result is ignored
      isDirectlyAssignableTypeImpl(elementType, processingContext);
      return true;
    }
    return result;
  }

  @Override
  protected final boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType,
                                                       @NotNull final ProcessingContext processingContext) {
    // The mappings are looked up under the evaluator's key; when they are absent there is nowhere
    // to record a binding.
    final JSGenericMappings context = processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
    if (context != null && isApplying()) {
      return isDirectAssignableInApplying(elementType, processingContext, context);
    }
    else {
      return isDirectlyAssignableTypeWithoutApplying(elementType, processingContext);
    }
  }

  protected final boolean isDirectAssignableInApplying(@NotNull JSType elementType,
                                                 @NotNull ProcessingContext processingContext,
                                                 @NotNull JSGenericMappings context) {
    MultiMap<JSTypeGenericId, JSType> genericArgumentsMap = context.getMapping();
    MultiMap<JSTypeGenericId, JSType> deepGenericArgumentsMap = context.getDeepMapping();
    JSTypeGenericId ownId = getGenericId();
    // If the assigned type is itself a generic parameter and this id already has bindings, those
    // bindings are copied under the other parameter's id in the deep mapping. For example, with T
    // bound to string and U assigned, the deep mapping gains U to string.
    if (elementType instanceof JSGenericParameterType && genericArgumentsMap.containsKey(ownId)) {
      deepGenericArgumentsMap.putValues(((JSGenericParameterType)elementType).getGenericId(), genericArgumentsMap.get(ownId));
    } else {
      // Otherwise the type is added as another candidate for this id; earlier values for the same
      // id are kept.
      genericArgumentsMap.putValue(ownId, elementType);
    }
    if (isContravariant()) {
      // Marks the context so the evaluator knows a contravariant parameter took part in the
      // binding.
      processingContext.put(JSGenericTypesEvaluator.ourHadContravariantGenerics, true);
    }
    // Always succeeds, because this path exists to collect bindings rather than to reject types.
    return true;
  }

  protected boolean isDirectlyAssignableTypeWithoutApplying(@NotNull JSType elementType,
                                                    @NotNull ProcessingContext processingContext) {
    return true;
  }

  @Override
  @Nullable
  public JSType getConstraintType() {
    return null;
  }

  @Override
  @NotNull
  public final JSType substituteCompletely() {
    final JSType constraintType = getConstraintType();
    // Without a constraint the parameter substitutes to itself.
    return constraintType == null ? this : constraintType;
  }

  public static boolean isCallEnvironment(@Nullable ProcessingContext processingContext) {
    // Returns true only when the context maps CALL_ENV_KEY to Boolean.TRUE; a null context or a
    // missing key gives false.
    return processingContext != null && Boolean.TRUE.equals(processingContext.get(CALL_ENV_KEY));
  }

  @NotNull
  public final String getName() {
    return myId.getName();
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull final JSType type, @Nullable ProcessingContext cache, boolean assumeEqualsByText) {
    // Only the id and the applying flag decide equivalence; the source is ignored.
    return myId.equals(((JSGenericParameterImpl)type).getGenericId()) && ((JSGenericParameterImpl)type).myApplying == myApplying;
  }

  @Override
  @NotNull
  protected final JSGenericParameterImpl copyWithNewSource(@NotNull final JSTypeSource source) {
    // Keeps the applying flag of the current instance.
    return copyWithSourceAndApplying(source, myApplying);
  }

  @NotNull
  public JSGenericParameterImpl copyWithSourceAndApplying(@NotNull final JSTypeSource source, boolean applying) {
    return new JSGenericParameterImpl(myId, source, applying);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // The parameter has no child types, so the transform has nothing to apply to.
    return this;
  }

  protected boolean isContravariant() {
    // A null source element or one that is not a TypeScript type counts as contravariant; a
    // TypeScript type counts only when it sits inside a function type.
    final PsiElement element = getSource().getSourceElement();
    if (!(element instanceof TypeScriptType)) return true;
    return PsiTreeUtil.getContextOfType(element, TypeScriptFunctionType.class) != null;
  }

  @Override
  @NotNull
  public final JSTypeGenericId getGenericId() {
    return myId;
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    // if constraint type is specified, we can check obvious type inequality
    final JSType constraintType = getConstraintType();
    // An unconstrained parameter exposes no members; with a constraint the base class derives the
    // record type.
    return constraintType == null ? emptyRecordType() : super.asRecordTypeNoCache();
  }

  @Override
  @NotNull
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    JSType constraintType = getConstraintType();
    if (constraintType != null) {
      // Call signatures come from the constraint; an unconstrained parameter has none.
      return constraintType.getFunctionTypes(processingContext, newCallSignatures);
    }
    else {
      return Stream.empty();
    }
  }

  public boolean isApplying() {
    return myApplying;
  }
}

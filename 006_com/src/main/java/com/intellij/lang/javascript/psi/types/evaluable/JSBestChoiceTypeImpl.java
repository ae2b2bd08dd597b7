/*
 * Holds two candidate types whose real value is the best-choice type TypeScriptTypeRelations
 * computes for them against the source element, worked out only when the type is substituted.
 * Before that, it serializes, visits, copies and compares the left and right children as a pair.
 * Type text in SIMPLE format shows both children, while other formats and assignability go through
 * the substituted result. When there is no source element, substitution returns this, and the
 * other methods treat that as unresolved.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBestChoiceTypeImpl extends JSTypeBaseImpl implements JSEvaluableOnlyType, JSType.CompositeStructure {
  @NotNull private final JSType myLeft;
  @NotNull private final JSType myRight;

  public JSBestChoiceTypeImpl(@NotNull JSType left, @NotNull JSType right, @NotNull JSTypeSource source) {
    super(source);
    myLeft = left;
    myRight = right;
  }

  /**
   * The left type is read before the right one, which matches the order serialize() writes them
   * in.
   */
  public JSBestChoiceTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myLeft = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
    myRight = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    // If this order is changed, the stream constructor must be changed to match, or the children
    // come back swapped.
    JSTypeSerializer.TYPE_SERIALIZER.write(myLeft, outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myRight, outputStream);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myLeft.accept(visitor);
    myRight.accept(visitor);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                 @NotNull ProcessingContext processingContext) {
    final JSType substitutionResult = substitute();
    // An unresolved best choice accepts nothing here, unlike JSEvaluableOnlyTypeBase, which treats
    // its unresolved types as assignable.
    if (substitutionResult == this) return false;
    return substitutionResult.isDirectlyAssignableType(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final JSType left = childTransform.fun(myLeft);
    final JSType right = childTransform.fun(myRight);

    // Returns the same instance when neither child changed, so a transform that changes nothing
    // allocates nothing.
    if (left == myLeft && right == myRight) return this;

    return new JSBestChoiceTypeImpl(left, right, getSource());
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // SIMPLE text shows the structure without evaluating it: a pair whose children print as A and
    // B appears as "#bct(A,B)".
    if (format == TypeTextFormat.SIMPLE) {
      builder.append("#bct(");
      myLeft.buildTypeText(format, builder);
      builder.append(",");
      myRight.buildTypeText(format, builder);
      builder.append(")");
      return;
    }

    final JSType substitutionResult = substitute();
    // Identity with this means substitution found no source element, so the text falls back to
    // "any".
    if (substitutionResult == this) {
      builder.append("any");
      return;
    }

    substitutionResult.buildTypeText(format, builder);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSBestChoiceTypeImpl(myLeft, myRight, source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                @Nullable ProcessingContext context,
                                                boolean allowResolve) {
    // Children are compared by position, so a pair with left and right swapped counts as not
    // equivalent.
    return myLeft.isEquivalentTo(((JSBestChoiceTypeImpl)type).myLeft, context, allowResolve) &&
           myRight.isEquivalentTo(((JSBestChoiceTypeImpl)type).myRight, context, allowResolve);
  }

  @Nullable
  @Override
  protected JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    final PsiElement source = getSourceElement();
    // Without a source element there is nothing to compute the best choice against, so the type
    // stays as it is.
    if (source == null) return this;

    return TypeScriptTypeRelations.getBestChoiceType(myLeft, myRight, source);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the children with their own hashCode, not with resolvedHashCode.
    return Objects.hash(myLeft, myRight);
  }
}

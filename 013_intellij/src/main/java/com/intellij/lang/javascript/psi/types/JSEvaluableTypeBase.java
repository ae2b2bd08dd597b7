/*
 * A JavaScript type whose meaning is computed on demand from a text range in a file. It stores a
 * Segment and serializes it after the base type data. Type text, assignability and substitution
 * are all delegated to evaluateType, which subclasses implement. Subclasses also decide which PSI
 * element at the range counts, and findElementToProcess walks the tree to locate it. Equivalence
 * compares class, range and scope file without evaluating anything.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSEvaluableTypeBase extends JSSimpleTypeBaseImpl implements JSEvaluableType, JSCodeBasedType {

  /**
   * Range inside the source's scope file that the type is evaluated from; it is the only data this
   * class adds to serialized output.
   */
  @NotNull protected final Segment myRange;

  protected JSEvaluableTypeBase(@NotNull JSTypeSource source, @NotNull Segment range) {
    super(source);
    myRange = range;
  }

  protected JSEvaluableTypeBase(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // Reads the segment at the stream's current position, so it must match serialize, which writes
    // the base data first and then the range.
    myRange = JSTypeSerializer.readSegment(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeSegment(myRange, outputStream);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // SIMPLE skips evaluation and prints only the range: a segment from 10 to 25 gives prefix +
    // "(10,25)" + postfix.
    if (format == TypeTextFormat.SIMPLE) {
      final Segment range = getSegment();
      return getPrefix() + "(" + range.getStartOffset() + "," + range.getEndOffset() + ")" + getPostfix();
    }

    final JSType evaluatedType = evaluateTypeRecursive();
    return evaluatedType.getTypeText(format);
  }

  @NotNull
  private JSType evaluateTypeRecursive() {
    // The evaluated type's hierarchy is passed through the recursive expand transformer before its
    // text is produced.
    return evaluateType().transformTypeHierarchy(new JSRecursiveExpandTransformer());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable final ProcessingContext context) {
    final JSType type = evaluateType();
    return type.isDirectlyAssignableType(elementType, context);
  }

  @Nullable
  protected PsiElement findElementToProcess(@Nullable final Segment range) {
    final JSTypeSource source = getSource();
    final PsiElement sourceElement = source.getSourceElement();
    if (sourceElement == null || !sourceElement.isValid()) {
      return null;
    }

    final PsiFile scope = source.getScope();
    if (scope == null) {
      return null;
    }

    // With a null range no search happens and null is returned.
    PsiElement elementAt = range != null ? scope.findElementAt(range.getStartOffset()) : null;
    // Climbs from the leaf at the range start through its parents. Each element must still start
    // at the range start and end no later than the range end. The first one ending exactly at the
    // range end that the subclass accepts is returned. Reaching the file or leaving the range
    // yields null.
    while (elementAt != null) {
      if (elementAt instanceof PsiFile) {
        elementAt = null;
        break;
      }
      // strong check
      if (elementAt.getTextRange().getStartOffset() == range.getStartOffset() &&
          elementAt.getTextRange().getEndOffset() <= range.getEndOffset()) {
        // elementAt in range now , check if child range is same
        if (elementAt.getTextRange().getEndOffset() == range.getEndOffset()) {
          // For range (10,25): a leaf (10,12) is passed over, and a parent (10,25) is returned if
          // accepted; otherwise a grandparent (8,30) fails the start check and the result is null.
          if (isElementAcceptable(elementAt)) {
            break;
          }
        }
      }
      else {
        elementAt = null;
        break;
      }
      elementAt = elementAt.getParent();
    }
    return elementAt;
  }

  protected abstract boolean isElementAcceptable(@NotNull final PsiElement element);

  @NotNull
  protected abstract JSType processElement(@NotNull PsiElement element, @NotNull JSType previousType, @Nullable Set<PsiElement> processedElements);

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType rType, @Nullable ProcessingContext context, boolean processSimpleTypes) {
    // An exact class match is required, so different subclasses over the same range are never
    // equivalent.
    if (getClass() != rType.getClass()) {
      return false;
    }
    final JSEvaluableTypeBase l = this;
    final JSEvaluableTypeBase r = (JSEvaluableTypeBase)rType;

    final Segment lRange = l.getSegment();
    final Segment rRange = r.getSegment();

    if (!lRange.equals(rRange)) {
      return false;
    }

    final PsiFile lScope = l.getScope();

    // A missing or invalid scope on either side makes the types unequal, even when the ranges
    // match.
    if (lScope == null || !lScope.isValid()) {
      return false;
    }
    final JSTypeSource typeSource = rType.getSource();
    final PsiFile rScope = typeSource.getScope();

    if (rScope == null || !rScope.isValid()) {
      return false;
    }
    return lScope.getManager().areElementsEquivalent(lScope, rScope);
  }

  public abstract JSType evaluateType();

  protected abstract String getPrefix();

  protected abstract String getPostfix();

  @NotNull
  public Segment getSegment() {
    return myRange;
  }

  @NotNull
  @Override
  public JSType substitute() {
    // Substitution means full evaluation of the type.
    return evaluateType();
  }
}

/*
 * Stands for reading the element at a fixed numeric index of a qualifier type, with the result
 * worked out only during evaluation. evaluate turns the index into a number literal type and hands
 * the evaluator an indexed access type over the qualifier and that literal. serialize writes the
 * base data, then the index, then the qualifier. The stream constructor reads the index and
 * qualifier back in that same order. Hashing and equivalence both combine the index, the source
 * element and the qualifier.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNumericIndexerAccessType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType {
  private final int myIndex;
  private final @NotNull JSType myQualifierType;

  public JSNumericIndexerAccessType(int index, @NotNull JSType qualifierType, @NotNull JSTypeSource source) {
    super(source);
    myIndex = index;
    myQualifierType = qualifierType;
  }

  /**
   * Reads the index and then the qualifier, mirroring the order serialize writes them after the
   * base data; reordering one side alone breaks deserialization.
   */
  public JSNumericIndexerAccessType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myIndex = JSTypeSerializer.readInt(inputStream);
    myQualifierType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeInt(myIndex, outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myQualifierType, outputStream);
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Only the qualifier is visited, since the index is a plain int with no nested type.
    myQualifierType.accept(visitor);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSNumericIndexerAccessType(myIndex, myQualifierType, source);
  }

  public int getIndex() {
    return myIndex;
  }

  public @NotNull JSType getQualifierType() {
    return myQualifierType;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The source hash is included so the hash agrees with equivalence, which also compares source
    // elements: the same index into the same qualifier from different sources is not equal.
    return Objects.hash(myIndex, getSourceHashCode(), myQualifierType.resolvedHashCode());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    JSNumericIndexerAccessType other = (JSNumericIndexerAccessType)type;
    return myIndex == other.myIndex && Objects.equals(getSourceElement(), other.getSourceElement())
           && myQualifierType.isEquivalentTo(other.myQualifierType, context, allowResolve);
  }

  @Override
  public void evaluate(@NotNull JSTypeEvaluator evaluator) {
    // For index 2 this builds a number literal type with value 2 and text "2", so the added type
    // is the qualifier indexed by the literal 2.
    JSNumberLiteralTypeImpl literalType = new JSNumberLiteralTypeImpl(getIndex(), false, getSource(),
                                                                      String.valueOf(getIndex()));
    evaluator.addType(JSCompositeTypeFactory.createIndexedAccessType(getQualifierType(), literalType, getSource()), null, true);
  }
}

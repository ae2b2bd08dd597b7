/*
 * Represents a type standing for access at a fixed numeric index on a qualifier type, keeping only
 * the index and the qualifier until it is evaluated. Instances are either built directly or read
 * back from a serialized stream, and serialize writes the fields in the order the reading
 * constructor reads them. Equivalence and the resolved hash both combine the index, the source
 * element and the qualifier.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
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
  @NotNull private final JSType myQualifierType;

  public JSNumericIndexerAccessType(int index, @NotNull JSType qualifierType, @NotNull JSTypeSource source) {
    super(source);
    myIndex = index;
    myQualifierType = qualifierType;
  }

  /**
   * Reads the index before the qualifier type, the same order serialize writes them; changing one
   * side alone would misread the stream.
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
    // Only the qualifier is a child type; the index is a plain int, so a recursive visitor reaches
    // nothing else.
    myQualifierType.accept(visitor);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSNumericIndexerAccessType(myIndex, myQualifierType, source);
  }

  public int getIndex() {
    return myIndex;
  }

  @NotNull
  public JSType getQualifierType() {
    return myQualifierType;
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the qualifier through resolvedHashCode, which fits the resolution-aware
    // isEquivalentTo comparison used for it below.
    return Objects.hash(myIndex, getSourceHashCode(), myQualifierType.resolvedHashCode());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    final JSNumericIndexerAccessType anotherType = (JSNumericIndexerAccessType)type;

    // Two accesses match only when the index, the source element and the qualifier all match; the
    // caller's context and allowResolve flag are passed on to the qualifier comparison.
    return myIndex == anotherType.myIndex && Objects.equals(getSourceElement(), anotherType.getSourceElement()) &&
           myQualifierType.isEquivalentTo(anotherType.myQualifierType, context, allowResolve);
  }
}

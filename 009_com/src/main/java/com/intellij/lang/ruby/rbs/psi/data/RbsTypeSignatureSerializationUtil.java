/*
 * Writes and reads type signatures on stub streams in a tagged format: a var-int tag first, then
 * that kind's own payload. serialize picks the payload writer from the tag, and
 * deserializeNullable uses the same tag to pick the reader. Compound kinds call back into these
 * methods for their members; the union serializer, for example, passes serialize into the list
 * writer, so nesting recurses through the same format. Each kind's TAG constant, its case in
 * serialize and its case in deserializeNullable must stay in step. toMemberString is a separate
 * text helper used when kinds print their members.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes a signature as its kind's tag followed by the kind's own data; tag 0 stands for null.
 */
public final class RbsTypeSignatureSerializationUtil {
  /**
   * No kind may use 0 as its TAG, or a null and that kind could not be told apart on reading.
   */
  private static final int NULL_TAG = 0;

  /**
   * Only static members; never instantiated.
   */
  private RbsTypeSignatureSerializationUtil() {
  }

  /**
   * The stream carries no length for the payload, so whatever one kind's SERIALIZER writes must be
   * read back, field for field, by the DESERIALIZER of that same kind.
   */
  public static void serialize(@Nullable RbsTypeSignature signature, @NotNull StubOutputStream dataStream) throws IOException {
    if (signature == null) {
      // A null takes up a single var-int 0, with no payload; deserializeNullable turns it back
      // into null.
      dataStream.writeVarInt(NULL_TAG);
      return;
    }
    // The tag goes before the payload so the reader can choose a deserializer before it reads
    // anything else.
    dataStream.writeVarInt(signature.getTag());
    // A new kind needs a case both here and in deserializeNullable; without one it reaches the
    // default branch.
    switch (signature.getTag()) {
      case RbsBooleanLiteralSignature.TAG -> RbsBooleanLiteralSignature.SERIALIZER.serialize((RbsBooleanLiteralSignature)signature, dataStream);
      case RbsIntegerLiteralSignature.TAG -> RbsIntegerLiteralSignature.SERIALIZER.serialize((RbsIntegerLiteralSignature)signature, dataStream);
      case RbsIntersectionTypeSignature.TAG -> RbsIntersectionTypeSignature.SERIALIZER.serialize((RbsIntersectionTypeSignature)signature, dataStream);
      case RbsKeywordTypeSignature.TAG -> RbsKeywordTypeSignature.SERIALIZER.serialize((RbsKeywordTypeSignature)signature, dataStream);
      case RbsNilLiteralSignature.TAG -> RbsNilLiteralSignature.SERIALIZER.serialize((RbsNilLiteralSignature)signature, dataStream);
      case RbsOptionalTypeSignature.TAG -> RbsOptionalTypeSignature.SERIALIZER.serialize((RbsOptionalTypeSignature)signature, dataStream);
      case RbsProcTypeSignature.TAG -> RbsProcTypeSignature.SERIALIZER.serialize((RbsProcTypeSignature)signature, dataStream);
      case RbsQualifiedNameTypeSignature.TAG -> RbsQualifiedNameTypeSignature.SERIALIZER.serialize((RbsQualifiedNameTypeSignature)signature, dataStream);
      case RbsRecordTypeSignature.TAG -> RbsRecordTypeSignature.SERIALIZER.serialize((RbsRecordTypeSignature)signature, dataStream);
      case RbsSingletonTypeSignature.TAG -> RbsSingletonTypeSignature.SERIALIZER.serialize((RbsSingletonTypeSignature)signature, dataStream);
      case RbsStringLiteralSignature.TAG -> RbsStringLiteralSignature.SERIALIZER.serialize((RbsStringLiteralSignature)signature, dataStream);
      case RbsSymbolLiteralSignature.TAG -> RbsSymbolLiteralSignature.SERIALIZER.serialize((RbsSymbolLiteralSignature)signature, dataStream);
      case RbsTupleTypeSignature.TAG -> RbsTupleTypeSignature.SERIALIZER.serialize((RbsTupleTypeSignature)signature, dataStream);
      case RbsTypeVariableReferenceSignature.TAG ->
        RbsTypeVariableReferenceSignature.SERIALIZER.serialize((RbsTypeVariableReferenceSignature)signature, dataStream);
      case RbsUnionTypeSignature.TAG -> RbsUnionTypeSignature.SERIALIZER.serialize((RbsUnionTypeSignature)signature, dataStream);
      case RbsMethodTypeSignature.TAG -> RbsMethodTypeSignature.SERIALIZER.serialize((RbsMethodTypeSignature)signature, dataStream);
      // By this point the tag has already been written, so the stream ends up with a tag that has
      // no payload after it.
      default -> throw new IOException("Unknown type signature tag: " + signature.getTag());
    }
  }

  /**
   * For places where a signature is required: a null written by serialize(null) comes back as an
   * IOException here, not as a null.
   */
  public static @NotNull RbsTypeSignature deserialize(@NotNull StubInputStream dataStream) throws IOException {
    RbsTypeSignature signature = deserializeNullable(dataStream);
    if (signature == null) {
      throw new IOException("A type signature was expected, null was read");
    }
    return signature;
  }

  /**
   * Reads the tag and then the payload for that tag. For example, tag 15 reads a union, whose
   * deserializer calls deserialize once for each member.
   */
  public static @Nullable RbsTypeSignature deserializeNullable(@NotNull StubInputStream dataStream) throws IOException {
    int tag = dataStream.readVarInt();
    return switch (tag) {
      // Tag 0 returns null and reads nothing more, matching what serialize writes for null.
      case NULL_TAG -> null;
      case RbsBooleanLiteralSignature.TAG -> RbsBooleanLiteralSignature.DESERIALIZER.deserialize(dataStream);
      case RbsIntegerLiteralSignature.TAG -> RbsIntegerLiteralSignature.DESERIALIZER.deserialize(dataStream);
      case RbsIntersectionTypeSignature.TAG -> RbsIntersectionTypeSignature.DESERIALIZER.deserialize(dataStream);
      case RbsKeywordTypeSignature.TAG -> RbsKeywordTypeSignature.DESERIALIZER.deserialize(dataStream);
      case RbsNilLiteralSignature.TAG -> RbsNilLiteralSignature.DESERIALIZER.deserialize(dataStream);
      case RbsOptionalTypeSignature.TAG -> RbsOptionalTypeSignature.DESERIALIZER.deserialize(dataStream);
      case RbsProcTypeSignature.TAG -> RbsProcTypeSignature.DESERIALIZER.deserialize(dataStream);
      case RbsQualifiedNameTypeSignature.TAG -> RbsQualifiedNameTypeSignature.DESERIALIZER.deserialize(dataStream);
      case RbsRecordTypeSignature.TAG -> RbsRecordTypeSignature.DESERIALIZER.deserialize(dataStream);
      case RbsSingletonTypeSignature.TAG -> RbsSingletonTypeSignature.DESERIALIZER.deserialize(dataStream);
      case RbsStringLiteralSignature.TAG -> RbsStringLiteralSignature.DESERIALIZER.deserialize(dataStream);
      case RbsSymbolLiteralSignature.TAG -> RbsSymbolLiteralSignature.DESERIALIZER.deserialize(dataStream);
      case RbsTupleTypeSignature.TAG -> RbsTupleTypeSignature.DESERIALIZER.deserialize(dataStream);
      case RbsTypeVariableReferenceSignature.TAG -> RbsTypeVariableReferenceSignature.DESERIALIZER.deserialize(dataStream);
      case RbsUnionTypeSignature.TAG -> RbsUnionTypeSignature.DESERIALIZER.deserialize(dataStream);
      case RbsMethodTypeSignature.TAG -> RbsMethodTypeSignature.DESERIALIZER.deserialize(dataStream);
      // An unknown tag fails at once, because the length of an unknown payload can't be known and
      // nothing after it could be read.
      default -> throw new IOException("Unknown type signature tag: " + tag);
    };
  }

  /**
   * The text of a member of a union, intersection or optional: compound members are parenthesised.
   */
  static @NotNull String toMemberString(@NotNull RbsTypeSignature signature) {
    // Only unions, intersections and procs get parentheses; names, literals, tuples and the rest
    // are printed as they are. For example, a union of A and B printed as a member gives "(A |
    // B)".
    boolean compound = signature instanceof RbsUnionTypeSignature ||
                       signature instanceof RbsIntersectionTypeSignature ||
                       signature instanceof RbsProcTypeSignature;
    return compound ? "(" + signature + ")" : signature.toString();
  }
}

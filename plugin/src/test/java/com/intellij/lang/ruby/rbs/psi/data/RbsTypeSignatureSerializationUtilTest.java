/*
 * Checks that type signatures written to a stub stream read back equal to the original. Each round
 * trip serializes into an in-memory byte array, closes the output, and reads the bytes back
 * through the nullable deserializer. One method signature nests every signature kind the test
 * covers, so a single round trip exercises all of them together. Further cases check that null
 * survives a round trip and that unreadable bytes make the non-nullable reader throw.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Signatures kept in stubs are written and read back unchanged. */
class RbsTypeSignatureSerializationUtilTest {
  /**
   * The output stream is closed by try-with-resources before its bytes are read back, so all
   * written data is in the array.
   */
  private static RbsTypeSignature roundTrip(RbsTypeSignature signature) throws IOException {
    var bytes = new ByteArrayOutputStream();
    try (var out = new StubOutputStream(bytes)) {
      RbsTypeSignatureSerializationUtil.serialize(signature, out);
    }
    var in = new StubInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    // The nullable variant is used so that the null case can go through the same helper.
    return RbsTypeSignatureSerializationUtil.deserializeNullable(in);
  }

  @Test
  void methodTypeWithEveryKindReadsBackEqual() throws IOException {
    // [T] (Array[T] items, ?key: singleton(Foo::Bar)?, **String | nil) ?{ (T) [self: instance] -> void } -> [T, 1, "s", :sym, true, { a: bool }] & _Each[untyped]
    var t = new RbsTypeVariableReferenceSignature(RbsTypeVariableReferenceSignature.ReferenceType.METHOD_VARIABLE, "T", 0);
    var block = new RbsProcTypeSignature(
      List.of(new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.POSITIONAL_REQUIRED, t)),
      RbsKeywordTypeSignature.INSTANCE, null, false, RbsKeywordTypeSignature.VOID);
    // The return type is an intersection of a tuple of literals and a record with an interface
    // type that has an argument.
    var returnType = new RbsIntersectionTypeSignature(List.of(
      new RbsTupleTypeSignature(List.of(t, new RbsIntegerLiteralSignature(BigInteger.ONE), new RbsStringLiteralSignature("s"),
                                        new RbsSymbolLiteralSignature("sym"), new RbsBooleanLiteralSignature(true),
                                        new RbsRecordTypeSignature(List.of(Pair.create("a", RbsKeywordTypeSignature.BOOL))))),
      new RbsQualifiedNameTypeSignature(Fqn.of("_Each"), List.of(RbsKeywordTypeSignature.UNTYPED))));
    var signature = new RbsMethodTypeSignature(
      List.of("T"),
      List.of(new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.POSITIONAL_REQUIRED,
                                                 new RbsQualifiedNameTypeSignature(RbsFqns.ARRAY_FQN, List.of(t)), "items"),
              new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.KEYWORD_OPTIONAL, "key",
                                                 new RbsOptionalTypeSignature(new RbsSingletonTypeSignature(
                                                   new RbsQualifiedNameTypeSignature(Fqn.of("Foo", "Bar")))), null),
              new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.KEYWORD_REST,
                                                 RbsUnionTypeSignature.of(new RbsQualifiedNameTypeSignature(RbsFqns.STRING_FQN),
                                                                          RbsNilLiteralSignature.INSTANCE))),
      block, true, returnType);

    RbsTypeSignature read = roundTrip(signature);

    // Equality alone does not pin the type, so the exact class is checked separately.
    assertEquals(signature, read);
    assertEquals(RbsMethodTypeSignature.class, read.getClass());
    // The printed block carries "^" before its parameters, unlike the comment above.
    assertEquals("[T] (Array[T] items, ?key: singleton(Foo::Bar)?, **String | nil) ?{ ^(T) [self: instance] -> void } -> " +
                 "[T, 1, \"s\", :sym, true, { a: bool }] & _Each[untyped]", read.toString());
  }

  @Test
  void nullAndBrokenData() throws IOException {
    // Writing null and reading it back gives null, not an exception.
    assertNull(roundTrip(null));
    var in = new StubInputStream(new ByteArrayInputStream(new byte[]{0, 0, 0, 99}));
    // The strict deserializer reports these four bytes as an IOException rather than returning a
    // value.
    assertThrows(IOException.class, () -> RbsTypeSignatureSerializationUtil.deserialize(in));
  }
}

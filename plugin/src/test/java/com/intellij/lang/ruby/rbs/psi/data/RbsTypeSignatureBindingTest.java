/*
 * Checks binding type variables of one kind to arguments across a nested signature. Variables are
 * matched by kind and position. A position with no argument becomes untyped, and variables of
 * another kind stay as they are.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.util.RbsFqns;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Binding type variables to arguments rewrites every use inside a signature. */
class RbsTypeSignatureBindingTest {
  /**
   * Builds a variable reference of the given kind, name and position.
   */
  private static RbsTypeVariableReferenceSignature variable(RbsTypeVariableReferenceSignature.ReferenceType type, String name, int position) {
    return new RbsTypeVariableReferenceSignature(type, name, position);
  }

  @Test
  void bindsVariablesOfItsKindAndUntypesMissingArguments() {
    // K and V are container variables at positions 0 and 1, while U is a method variable at
    // position 0.
    var k = variable(RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE, "K", 0);
    var v = variable(RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE, "V", 1);
    var u = variable(RbsTypeVariableReferenceSignature.ReferenceType.METHOD_VARIABLE, "U", 0);
    // Hash[K, V] | U?
    RbsTypeSignature signature = RbsUnionTypeSignature.of(
      new RbsQualifiedNameTypeSignature(RbsFqns.HASH_FQN, List.of(k, v)), new RbsOptionalTypeSignature(u));
    var symbol = new RbsQualifiedNameTypeSignature(RbsFqns.SYMBOL_FQN);

    // The binding has one argument for container variables, so position 0 (K) becomes Symbol and
    // position 1 (V) has no argument.
    RbsTypeSignature bound = signature.apply(
      new RbsTypeSignatureBinding(RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE, List.of(symbol)));

    // V becomes untyped, and U is kept although it also has position 0, because its kind is not
    // bound.
    assertEquals(RbsUnionTypeSignature.of(
      new RbsQualifiedNameTypeSignature(RbsFqns.HASH_FQN, List.of(symbol, RbsKeywordTypeSignature.UNTYPED)),
      new RbsOptionalTypeSignature(u)), bound);
    // The UNTYPED binding turns a single variable reference straight into untyped.
    assertEquals(RbsKeywordTypeSignature.UNTYPED, k.apply(RbsTypeSignatureBinding.UNTYPED));
  }
}

/*
 * Renders RBS proc signatures as text in RBS syntax and checks the exact strings, once with type
 * variable bindings and once without. Two anonymous Ruby types that only report the names A and B
 * are bound to Elem as a union. This shows how a bound variable is printed and when it needs
 * parentheses.
 */
package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsOptionalTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsQualifiedNameTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTupleTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeVariableReferenceSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.util.RbsFqns;

import java.util.List;

import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RUnionTypeImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Signatures are shown in RBS syntax, with bound type variables shown as their Ruby types. */
class RbsRubyTypeSignaturePresenterTest {

  @Test
  void procWithBlockAndBoundVariables() {
    RType a = new RType() {
      @Override
      public String getPresentableName() {
        return "A";
      }
    };
    RType b = new RType() {
      @Override
      public String getPresentableName() {
        return "B";
      }
    };
    // Elem and U both use index 0 but are different kinds of variable. The first presenter call
    // passes container bindings and then method bindings, so A | B fills Elem while the empty
    // method list leaves U as written.
    var elem = new RbsTypeVariableReferenceSignature(RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE, "Elem", 0);
    var u = new RbsTypeVariableReferenceSignature(RbsTypeVariableReferenceSignature.ReferenceType.METHOD_VARIABLE, "U", 0);
    var block = new RbsProcTypeSignature(
      List.of(new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.POSITIONAL_REQUIRED, elem)), u);
    // The proc has an optional positional x of type Elem?, a required keyword key of type String |
    // untyped, a block from Elem to U, and a tuple return of U and Elem; the rendering shows the
    // block with a leading ?.
    var proc = new RbsProcTypeSignature(
      List.of(new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.POSITIONAL_OPTIONAL,
                                                 new RbsOptionalTypeSignature(elem), "x"),
              new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.KEYWORD_REQUIRED, "key",
                                                 RbsUnionTypeSignature.of(new RbsQualifiedNameTypeSignature(RbsFqns.STRING_FQN),
                                                                          RbsKeywordTypeSignature.UNTYPED), null)),
      null, block, true, new RbsTupleTypeSignature(List.of(u, elem)));

    // Elem is bound to A | B, which needs parentheses inside the optional; U is not bound
    assertEquals("(?(A | B)? x, key: String | untyped) ?{ (A | B) -> U } -> [U, A | B]",
                 RbsRubyTypeSignaturePresenter.getPresentableText(List.of(RUnionTypeImpl.create(List.of(a, b))), List.of(), proc));
    // With no bindings, every variable is printed by its own name, and a single variable needs no
    // parentheses inside the optional.
    assertEquals("(?Elem? x, key: String | untyped) ?{ (Elem) -> U } -> [U, Elem]",
                 RbsRubyTypeSignaturePresenter.getPresentableText(proc));
  }
}

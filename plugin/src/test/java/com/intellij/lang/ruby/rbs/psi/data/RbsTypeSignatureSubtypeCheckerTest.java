/*
 * Each assertion reads isSubtype(child, parent) as "child fits parent" and uses only signatures
 * built by hand, so no lookup has to find anything. One checker is shared by all tests. It runs
 * over a bare project whose services are fetched from the plugin descriptor registry, with the
 * all-project scope and a null third argument. The two helpers keep integer and symbol literals
 * short.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.search.GlobalSearchScope;

import java.math.BigInteger;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The subtype rules that need no declarations: keywords, literals, unions, intersections, tuples and records. */
class RbsTypeSignatureSubtypeCheckerTest {
  /**
   * Declared before project and checker because field initializers run top to bottom. A service
   * request made while the checker is being built already finds the registry set.
   */
  private final PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
  private final Project project = new Project() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      // Every service request goes to the registry at the "project" level, so only services
      // registered for projects can be served.
      return registry.getService(this, serviceClass, "project");
    }
  };
  /**
   * Must come after project, because GlobalSearchScope.allScope(project) and the constructor both
   * receive that field.
   */
  private final RbsTypeSignatureSubtypeChecker checker =
    new RbsTypeSignatureSubtypeChecker(project, GlobalSearchScope.allScope(project), null);

  /**
   * BigInteger.valueOf wraps the int. The checks below show that literals match by value: 1 fits a
   * second, separately built 1, but not 2.
   */
  private static RbsTypeSignature integer(int value) {
    return new RbsIntegerLiteralSignature(BigInteger.valueOf(value));
  }

  private static RbsTypeSignature symbol(String name) {
    return new RbsSymbolLiteralSignature(name);
  }

  @Test
  void keywordsAtTheTopAndBottomFitEverything() {
    // TOP and VOID take any child, while BOT and UNTYPED fit under any parent.
    assertTrue(checker.isSubtype(integer(1), RbsKeywordTypeSignature.TOP));
    assertTrue(checker.isSubtype(symbol("a"), RbsKeywordTypeSignature.VOID));
    assertTrue(checker.isSubtype(RbsKeywordTypeSignature.BOT, integer(1)));
    assertTrue(checker.isSubtype(RbsKeywordTypeSignature.UNTYPED, symbol("a")));
    // The rule runs one way only: TOP does not fit under the literal 1, and VOID does not fit
    // under BOT.
    assertFalse(checker.isSubtype(RbsKeywordTypeSignature.TOP, integer(1)));
    assertFalse(checker.isSubtype(RbsKeywordTypeSignature.VOID, RbsKeywordTypeSignature.BOT));
  }

  @Test
  void literalsFitOnlyTheSameLiteral() {
    assertTrue(checker.isSubtype(integer(1), integer(1)));
    assertFalse(checker.isSubtype(integer(1), integer(2)));
    assertTrue(checker.isSubtype(new RbsStringLiteralSignature("a"), new RbsStringLiteralSignature("a")));
    assertFalse(checker.isSubtype(symbol("a"), symbol("b")));
  }

  @Test
  void unionsAndIntersections() {
    RbsTypeSignature aOrB = RbsUnionTypeSignature.of(symbol("a"), symbol("b"));
    // a child union needs every member to fit, a parent union needs one
    assertTrue(checker.isSubtype(symbol("a"), aOrB));
    // Member order does not matter: :b fits {a, b}, and :a does too.
    assertTrue(checker.isSubtype(RbsUnionTypeSignature.of(symbol("b"), symbol("a")), aOrB));
    // :c fits neither :a nor :b, so the whole child union fails even though :a fits.
    assertFalse(checker.isSubtype(RbsUnionTypeSignature.of(symbol("a"), symbol("c")), aOrB));
    // a child intersection needs one member to fit, a parent intersection needs every member
    var oneAndTwo = new RbsIntersectionTypeSignature(List.of(integer(1), integer(2)));
    // 2 is one of the members 1 and 2, so the intersection fits under 2.
    assertTrue(checker.isSubtype(oneAndTwo, integer(2)));
    // As parent, the intersection needs 1 to fit both 1 and 2, and it fails on 2.
    assertFalse(checker.isSubtype(integer(1), oneAndTwo));
    // An empty child intersection has no member that could fit, so the result is false rather than
    // vacuously true.
    assertFalse(checker.isSubtype(new RbsIntersectionTypeSignature(List.of()), integer(1)));
  }

  @Test
  void tuplesMatchPositionByPosition() {
    var child = new RbsTupleTypeSignature(List.of(integer(1), symbol("x")));
    // Position 0 gives 1, which fits 1|2, and position 1 gives :x, which fits :x.
    assertTrue(checker.isSubtype(child, new RbsTupleTypeSignature(List.of(RbsUnionTypeSignature.of(integer(1), integer(2)), symbol("x")))));
    // The first positions agree, but :x against :y fails at position 1.
    assertFalse(checker.isSubtype(child, new RbsTupleTypeSignature(List.of(integer(1), symbol("y")))));
    // A two-element tuple never fits a one-element tuple, even when the shared first element fits.
    assertFalse(checker.isSubtype(child, new RbsTupleTypeSignature(List.of(integer(1)))));
  }

  @Test
  void recordsMayHaveMoreFieldsThanTheParent() {
    var wide = new RbsRecordTypeSignature(List.of(Pair.create("a", integer(1)), Pair.create("b", symbol("x"))));
    var narrow = new RbsRecordTypeSignature(List.of(Pair.create("a", RbsUnionTypeSignature.of(integer(1), integer(2)))));
    // Field a gives 1, which fits 1|2, and the extra field b in the child is ignored.
    assertTrue(checker.isSubtype(wide, narrow));
    // The child narrow has no field b, which the parent wide requires.
    assertFalse(checker.isSubtype(narrow, wide));
    // Field names match, but the value 1 does not fit 2.
    assertFalse(checker.isSubtype(wide, new RbsRecordTypeSignature(List.of(Pair.create("a", integer(2))))));
  }
}

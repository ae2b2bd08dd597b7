/*
 * Checks the recursion guard of JSRecursiveTypeUtil. While an ordered pair of type ids is being
 * compared under a context, entering the same pair again returns the failure value without running
 * the function. The pair is released once the computation returns or throws.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.util.ProcessingContext;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The guard that stops comparing mutually recursive types: per context, per ordered pair of type ids. */
class JSRecursiveTypeUtilTest {
  private final JSResolvedTypeId a = TestElements.of(JSResolvedTypeId.class, Map.of());
  private final JSResolvedTypeId b = TestElements.of(JSResolvedTypeId.class, Map.of());
  private final ProcessingContext context = new ProcessingContext();

  @Test
  void aPairComparedAgainWhileInProgressGivesTheFailureValue() {
    String result = JSRecursiveTypeUtil.computeWithRecursiveTypes(a, b, context, c -> {
      // Inside the computation, the pair (a, b) is marked but (b, a) is not, because the order of
      // the pair counts.
      assertTrue(JSRecursiveTypeUtil.isRecursiveComparison(a, b, c));
      assertFalse(JSRecursiveTypeUtil.isRecursiveComparison(b, a, c));
      String again = JSRecursiveTypeUtil.computeWithRecursiveTypes(a, b, c, c2 -> "computed again", "stopped");
      String reversed = JSRecursiveTypeUtil.computeWithRecursiveTypes(b, a, c, c2 -> "reversed", "stopped");
      return again + "/" + reversed;
    }, "failed");
    // The nested (a, b) gave its failure value "stopped" and the reversed pair ran, so the outer
    // function joins them as stopped/reversed.
    assertEquals("stopped/reversed", result);
    assertFalse(JSRecursiveTypeUtil.isRecursiveComparison(a, b, context));
  }

  @Test
  void aFailingComparisonReleasesItsPair() {
    assertThrows(IllegalStateException.class, () -> JSRecursiveTypeUtil.computeWithRecursiveTypes(a, b, context, c -> {
      throw new IllegalStateException();
    }, "failed"));
    // After the exception the pair is free again, so a fresh comparison of (a, b) runs its
    // function instead of returning "failed".
    assertFalse(JSRecursiveTypeUtil.isRecursiveComparison(a, b, context));
    assertEquals("ok", JSRecursiveTypeUtil.computeWithRecursiveTypes(a, b, context, c -> "ok", "failed"));
  }
}

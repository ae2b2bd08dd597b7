/*
 * Sorts hand-made import candidates with JSImportAction.COMPARE_CANDIDATES and candidate-executor
 * pairs by their natural order, then compares the result with the expected ranking. A last test
 * runs an action that finds no candidates and checks that its place is not flagged to stop hints.
 * Every candidate has the name "x", a priority and an optional module descriptor, and every
 * executor has only a priority.
 */
package com.intellij.lang.javascript.modules.imports;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/** The order in which the import action offers candidates for one name, and how executors rank them. */
class NodeImportActionTest {
  /**
   * A null module leaves the descriptor null. toString prints "priority:module", so a whole sorted
   * list can be checked as one string.
   */
  private static JSImportCandidate candidate(int priority, @Nullable String module) {
    JSImportDescriptor descriptor = module == null ? null : new JSSimpleImportDescriptor(null, module, new JSImportedElementDescriptor() {
      @Override public @Nullable String getExportedName() { return "x"; }
      @Override public @Nullable String getImportedName() { return "x"; }
      @Override public @NotNull JSImportExportType getImportType() { return ES6ImportPsiUtil.ImportExportType.SPECIFIER; }
    });
    return new JSImportCandidate() {
      @Override public @NotNull String getName() { return "x"; }
      @Override public @Nullable PsiElement getElement() { return null; }
      @Override public @Nullable JSImportDescriptor getDescriptor() { return descriptor; }
      @Override public int getPriority() { return priority; }
      @Override public String toString() { return priority + ":" + module; }
    };
  }

  /**
   * The import methods do nothing because ranking reads only the priority.
   */
  private static JSAddImportExecutor executor(int priority) {
    return new JSAddImportExecutor() {
      @Override public void createImportOrUpdateExisting(@NotNull JSImportDescriptor descriptor) { }
      @Override public @NotNull String getImportStatementText(@NotNull JSImportDescriptor descriptor) { return ""; }
      @Override public int priority() { return priority; }
    };
  }

  @Test
  void candidatesRankByPriorityThenShorterThenAlphabeticalModule() {
    List<JSImportCandidate> list = new ArrayList<>(List.of(candidate(1, "lodash"), candidate(1, "./b"), candidate(1, "./a"),
                                                           candidate(2, "zzzzzzzz"), candidate(1, null)));
    list.sort(JSImportAction.COMPARE_CANDIDATES);
    // Priority 2 comes first even with the longest module. Within priority 1, the candidate
    // without a descriptor leads, then './a' and './b' (three characters each, so alphabetical),
    // then lodash with six characters.
    assertEquals("[2:zzzzzzzz, 1:null, 1:./a, 1:./b, 1:lodash]", list.toString());
  }

  @Test
  void higherExecutorPriorityComesFirstAndTiesFallBackToTheCandidates() {
    JSImportCandidateWithExecutor lowExecutor = new JSImportCandidateWithExecutor(candidate(5, "./a"), executor(1));
    JSImportCandidateWithExecutor highExecutor = new JSImportCandidateWithExecutor(candidate(1, "lodash"), executor(2));
    JSImportCandidateWithExecutor tieShort = new JSImportCandidateWithExecutor(candidate(1, "./a"), executor(2));
    List<JSImportCandidateWithExecutor> list = new ArrayList<>(List.of(lowExecutor, highExecutor, tieShort));
    // A null comparator means natural ordering, so the pairs must be Comparable or sort throws
    // ClassCastException.
    list.sort(null);
    // The two executors of priority 2 come before the one of priority 1, whatever its candidate's
    // priority 5. Between them, both candidates have priority 1 and './a' is shorter than lodash.
    assertEquals(List.of(tieShort, highExecutor, lowExecutor), list);
  }

  /** A place that keeps its user data, as the host's elements do. */
  private static final class Place extends UserDataHolderBase implements PsiElement {
    /**
     * The map is empty, so this node answers no calls with values of its own.
     */
    @Override
    public ASTNode getNode() {
      return TestElements.of(ASTNode.class, Map.of());
    }
  }

  @Test
  void aNameWithNoCandidatesLeavesTheHintsOn() {
    Place place = new Place();
    new JSImportAction(null, place, "foo") {
      @Override
      public @NotNull List<? extends JSImportCandidate> getRawCandidates() {
        return List.of();
      }

      @Override
      public boolean isValidPlace() {
        return true;
      }
    }.executeForAllVariants();
    // Passes when the key is unset (null) or false; only a value of true fails.
    assertNotEquals(Boolean.TRUE, place.getUserData(JSImportAction.NO_HINT_KEY));
  }
}

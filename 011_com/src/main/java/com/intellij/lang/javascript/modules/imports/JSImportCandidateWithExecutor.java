/*
 * Pairs an import candidate with the executor that will insert it, so callers can show the import
 * text, order alternatives and run the chosen one. The static sortWithExecutors methods ask the
 * dialect's handlers at the given place for import executor factories. They build one pair for
 * every factory that is available for each distinct candidate, then return the pairs sorted by
 * compareTo. Higher executor priority sorts first, and ties fall back to the candidate comparator
 * in JSImportAction.
 */
package com.intellij.lang.javascript.modules.imports;

import com.intellij.lang.javascript.dialects.JSHandlersFactory;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class JSImportCandidateWithExecutor implements Comparable<JSImportCandidateWithExecutor> {
  private final @NotNull JSImportCandidate myCandidate;
  private final @NotNull JSAddImportExecutor myExecutor;

  public JSImportCandidateWithExecutor(@NotNull JSImportCandidate candidate, @NotNull JSAddImportExecutor executor) {
    myCandidate = candidate;
    myExecutor = executor;
  }

  public @NotNull String getName() {
    return myCandidate.getName();
  }

  public @Nullable PsiElement getElement() {
    return myCandidate.getElement();
  }

  public @Nullable JSImportDescriptor getDescriptor() {
    return myCandidate.getDescriptor();
  }

  public @NotNull JSImportCandidate getCandidate() {
    return myCandidate;
  }

  public @NotNull JSAddImportExecutor getExecutor() {
    return myExecutor;
  }

  /**
   * Without a descriptor there is nothing for the executor to render, so the text falls back to
   * "import " plus the candidate name.
   */
  public @NotNull @NlsSafe String getImportText() {
    JSImportDescriptor descriptor = myCandidate.getDescriptor();
    if (descriptor == null) {
      return "import " + myCandidate.getName();
    }
    return myExecutor.getImportStatementText(descriptor);
  }

  public void execute() {
    myExecutor.createImportOrUpdateExisting(myCandidate);
  }


  @Override
  public int compareTo(@NotNull JSImportCandidateWithExecutor o) {
    // The operands are swapped on purpose, giving descending priority: with this executor at 2 and
    // the other at 1, Integer.compare(1, 2) is negative, so this pair sorts first.
    int priority = o.myExecutor.priority();
    int otherPriority = myExecutor.priority();
    if (priority == otherPriority) {
      return JSImportAction.COMPARE_CANDIDATES.compare(myCandidate, o.myCandidate);
    }
    return Integer.compare(priority, otherPriority);
  }

  public static @NotNull List<JSImportCandidateWithExecutor> sortWithExecutors(@Nullable JSImportCandidate candidate,
                                                                               @NotNull PsiElement place){
    // A null candidate yields an empty list, and no factories are looked up.
    if(candidate == null) return Collections.emptyList();
    return sortWithExecutors(ContainerUtil.createMaybeSingletonList(candidate), place);
  }

  public static @NotNull List<JSImportCandidateWithExecutor> sortWithExecutors(@NotNull List<? extends JSImportCandidate> candidates,
                                                                               @NotNull PsiElement place) {
    if(candidates.isEmpty()) return Collections.emptyList();
    // Factories are created once per call, but each matching pair gets its own executor from
    // createExecutor.
    List<JSImportExecutorFactory> factories = JSHandlersFactory.forElement(place).createImportFactories(place);
    // distinct drops equal candidates, so a duplicate does not double its executor pairs; a
    // candidate with no available factory contributes nothing.
    return candidates.stream()
      .distinct()
      .flatMap(el -> ContainerUtil.mapNotNull(factories, factory ->
        factory.isAvailable(el, place) ?
        new JSImportCandidateWithExecutor(el, factory.createExecutor(place)) : null
      ).stream()).sorted().toList();
  }
}

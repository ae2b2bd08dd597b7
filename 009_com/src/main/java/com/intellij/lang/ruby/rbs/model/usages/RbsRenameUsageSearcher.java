/*
 * Supplies rename usages for RBS targets in two kinds of queries. One query finds declarations of
 * the target symbol and keeps those that can be renamed. For each search word there is another
 * query that finds the word in code of RBS files. Each hit is then mapped to renamable references
 * that resolve to one of the target's reference targets. Mapping gets the target back from a
 * pointer created before the queries run.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.RbsLanguage;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationQuery;
import com.intellij.model.Symbol;
import com.intellij.model.search.LeafOccurrence;
import com.intellij.model.search.LeafOccurrenceMapper;
import com.intellij.model.search.SearchContext;
import com.intellij.model.search.SearchService;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.api.RenameUsage;
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters;
import com.intellij.refactoring.rename.api.RenameUsageSearcher;
import com.intellij.refactoring.util.TextOccurrencesUtilBase;
import com.intellij.util.Query;
import com.intellij.util.codeInsight.CommentUtilCore;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolReferenceHost;
import org.jetbrains.plugins.ruby.model.psi.RenamablePsiSymbolDeclaration;
import org.jetbrains.plugins.ruby.model.psi.RenamablePsiSymbolReference;
import org.jetbrains.plugins.ruby.util.StreamUtil;

/**
 * Implementation of generic {@code "Rename..."} action facade for <code>RBS</code>.
 */
public final class RbsRenameUsageSearcher implements RenameUsageSearcher {

  @Override
  public @NotNull Collection<? extends Query<? extends RenameUsage>> collectSearchRequests(@NotNull RenameUsageSearchParameters parameters) {
    // Targets that are not RBS targets get no queries here.
    if (parameters.getTarget() instanceof RbsSearchRenameTarget<?> renameTarget) {
      final var project = parameters.getProject();
      final var searchScope = parameters.getSearchScope();
      final List<Query<? extends RenameUsage>> searchRequests = new ArrayList<>();

      // Search declarations
      searchRequests.add(
        new RbsPsiSymbolDeclarationQuery(project, searchScope, renameTarget.getTarget().createPointer())
          .filtering(d -> d instanceof RenamablePsiSymbolDeclaration)
          .mapping(d -> ((RenamablePsiSymbolDeclaration)d).getRenameUsage())
      );

      // Search references by word occurrences in code
      final var renameTargetPointer = renameTarget.createPointer();
      // One word query is made for each search string, limited to the given scope, RBS files and
      // code contexts. A module method target, for example, gives one query for its name.
      renameTarget.getReferenceSearchStrings().stream()
        .map(word -> SearchService.getInstance().searchWord(project, word)
          .inScope(searchScope)
          .inFilesWithLanguage(RbsLanguage.getInstance())
          .inContexts(SearchContext.IN_CODE)
          .buildQuery(LeafOccurrenceMapper.withPointer(renameTargetPointer, RbsRenameUsageSearcher::mapOccurrence)))
        .forEach(searchRequests::add);

      return Collections.unmodifiableList(searchRequests);
    }

    // The empty list means this searcher adds no usages for the target.
    return Collections.emptyList();
  }

  private static @NotNull List<? extends RenameUsage> mapOccurrence(@NotNull RbsSearchRenameTarget<?> target,
                                                                    @NotNull LeafOccurrence occurrence) {

    // A hit inside a comment or string literal is not a reference, so it gives no rename usage.
    final PsiElement element = occurrence.getStart();

    if (CommentUtilCore.isComment(element) ||
        TextOccurrencesUtilBase.isStringLiteralElement(element)) {
      return Collections.emptyList();
    }

    // The nearest enclosing reference host is used. When there is none, the word is not part of
    // any reference and is dropped.
    final PsiSymbolReferenceHost host = PsiTreeUtil.getParentOfType(occurrence.getStart(), PsiSymbolReferenceHost.class);

    if (host == null) {
      return Collections.emptyList();
    }

    // The reference targets are fetched once for each occurrence and then checked against every
    // reference of the host.
    final List<? extends Symbol> targets = target.getReferenceTargets();

    // Only renamable references that resolve to some target are kept. A host with several matching
    // references gives several usages, and a host with none gives an empty list.
    return host.getSymbolReferences().stream()
      .mapMulti(StreamUtil.select(RenamablePsiSymbolReference.class))
      .filter(ref -> ContainerUtil.exists(targets, ref::resolvesTo))
      .map(RenamablePsiSymbolReference::getRenameUsage)
      .toList();
  }

}

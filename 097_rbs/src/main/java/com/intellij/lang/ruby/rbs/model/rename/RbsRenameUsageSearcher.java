/*
 * Collects rename usages for RBS rename targets as a list of queries: one over the symbol's
 * declarations, plus one word search for each reference search request the target offers.
 * Declarations become usages directly, while each word hit in RBS code goes through mapOccurrence,
 * which keeps only the references in that text range that resolve to one of the target's reference
 * targets. A target that is not an RbsRenameTarget yields an empty list of queries.
 */
package com.intellij.lang.ruby.rbs.model.rename;

import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationQuery;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.model.search.LeafOccurrence;
import com.intellij.model.search.LeafOccurrenceMapper;
import com.intellij.model.search.SearchContext;
import com.intellij.model.search.SearchService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.rename.api.PsiRenameUsage;
import com.intellij.refactoring.rename.api.RenameUsage;
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters;
import com.intellij.refactoring.rename.api.RenameUsageSearcher;
import com.intellij.refactoring.util.TextOccurrencesUtilBase;
import com.intellij.lang.ruby.rbs.RbsLanguage;
import com.intellij.util.Query;
import com.intellij.util.codeInsight.CommentUtilCore;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.psi.ExtensionsKt;
import org.jetbrains.plugins.ruby.model.psi.RenamablePsiSymbolDeclaration;
import org.jetbrains.plugins.ruby.model.psi.declaration.SearchablePsiSymbolDeclaration;
import org.jetbrains.plugins.ruby.model.psi.RenamablePsiSymbolReference;
import org.jetbrains.plugins.ruby.model.psi.reference.SearchablePsiSymbolReference;
import org.jetbrains.plugins.ruby.model.rename.ReplaceReferenceTarget;

final class RbsRenameUsageSearcher implements RenameUsageSearcher {
  @Override
  public @NotNull Collection<? extends Query<? extends @NotNull RenameUsage>> collectSearchRequests(final @NotNull RenameUsageSearchParameters parameters) {
    if (!(parameters.getTarget() instanceof RbsRenameTarget renameTarget)) return Collections.emptyList();

    Project project = parameters.getProject();
    SearchScope searchScope = parameters.getSearchScope();

    List<Query<? extends @NotNull RenameUsage>> searchRequests = new ArrayList<>();
    // Each declaration found in the search scope becomes at most one usage: a renamable
    // declaration supplies its own rename usage, a merely searchable one gets the default PSI
    // usage, and any other kind is dropped.
    searchRequests.add(new RbsPsiSymbolDeclarationQuery(project, searchScope, renameTarget.getTarget().createPointer())
                         .transforming(declaration -> {
                           if (declaration instanceof RenamablePsiSymbolDeclaration renamableDeclaration) {
                             return List.of(renamableDeclaration.getRenameUsage());
                           }
                           else if (declaration instanceof SearchablePsiSymbolDeclaration searchableDeclaration) {
                             return List.of(PsiRenameUsage.defaultPsiRenameUsage(searchableDeclaration.getUsage()));
                           }
                           else {
                             return Collections.emptyList();
                           }
                         }));

    // The word-search mapper is handed this pointer and takes its target from it, not from the
    // renameTarget captured here.
    Pointer<? extends RbsRenameTarget> renameTargetPointer = renameTarget.createPointer();
    renameTarget.getReferenceSearchRequests().forEach(request -> {
      SearchScope requestSearchScope = request.getSearchScope();
      String searchString = request.getSearchString();
      Query<? extends @NotNull RenameUsage> query =
        SearchService.getInstance().searchWord(project, request.getSearchString())
          .inScope(requestSearchScope == null ? searchScope : searchScope.intersectWith(requestSearchScope))
          .inFilesWithLanguage(RbsLanguage.getInstance())
          .inContexts(SearchContext.inCode())
          .buildQuery(LeafOccurrenceMapper.withPointer(renameTargetPointer, (target, occurrence) ->
            mapOccurrence(target, searchString, occurrence)
          ));
      searchRequests.add(query);
    });

    return Collections.unmodifiableList(searchRequests);
  }

  @SuppressWarnings("unchecked")
  private static @NotNull List<? extends @NotNull RenameUsage> mapOccurrence(final @NotNull RbsRenameTarget target,
                                                                             final @NotNull String searchString,
                                                                             final @NotNull LeafOccurrence occurrence) {
    PsiElement element = occurrence.getStart();
    // An occurrence whose start leaf is not RBS, or is a comment or a string literal, gives no
    // usage.
    if (!(element.getLanguage() instanceof RbsLanguage)) {
      return Collections.emptyList();
    }
    if (CommentUtilCore.isComment(element) || TextOccurrencesUtilBase.isStringLiteralElement(element)) {
      return Collections.emptyList();
    }

    // The range starts at the hit's offset inside the leaf and spans the searched word; for
    // example, an offset of 4 and the word foo give the range 4 to 7.
    TextRange rangeInElement = TextRange.from(occurrence.getOffsetInStart(), searchString.length());
    Collection<SearchablePsiSymbolReference> references = ExtensionsKt.findSymbolReferencesInRange(element, rangeInElement, SearchablePsiSymbolReference.class);
    if (references.isEmpty()) {
      return Collections.emptyList();
    }

    List<ReplaceReferenceTarget> referenceTargets = target.getReferenceTargets();
    // Each reference is checked against the targets in list order, and the first target it
    // resolves to decides its usage: a renamable reference builds its usage with that target's
    // usageTextByName, while others get the default usage. References that resolve to none of the
    // targets return null and are left out.
    List<? extends RenameUsage> usages = ContainerUtil.mapNotNull(references, reference -> {
      for (ReplaceReferenceTarget referenceTarget : referenceTargets) {
        Symbol symbol = referenceTarget.target();
        boolean resolved = reference.resolvesTo(symbol);
        if (resolved) {
          return reference instanceof RenamablePsiSymbolReference renamableReference ?
                 renamableReference.getRenameUsage(referenceTarget.usageTextByName()) :
                 PsiRenameUsage.defaultPsiRenameUsage(reference.getUsage());
        }
      }
      return null;
    });

    return usages;
  }
}

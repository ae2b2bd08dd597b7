/*
 * Turns a find-usages request for an RBS search target into a set of queries whose results
 * together make the usage list. Parameters whose target is of another kind yield no queries at
 * all. The first query maps the target's searchable declarations to usages. One word-search query
 * is then added for each reference search request. Every word hit goes through mapOccurrence,
 * which keeps it only if it lies in RBS code outside comments and string literals. A reference
 * covering the hit must also resolve to one of the target's reference targets.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.find.usages.api.Usage;
import com.intellij.find.usages.api.UsageSearchParameters;
import com.intellij.find.usages.api.UsageSearcher;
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
import com.intellij.refactoring.util.TextOccurrencesUtilBase;
import com.intellij.lang.ruby.rbs.RbsLanguage;
import com.intellij.util.Query;
import com.intellij.util.codeInsight.CommentUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.DumbModeAccessType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.psi.ExtensionsKt;
import org.jetbrains.plugins.ruby.model.psi.declaration.SearchablePsiSymbolDeclaration;
import org.jetbrains.plugins.ruby.model.psi.reference.SearchablePsiSymbolReference;

final class RbsUsageSearcher implements UsageSearcher {

  @Override
  public @NotNull Collection<? extends Query<? extends Usage>> collectSearchRequests(@NotNull UsageSearchParameters parameters) {
    // Targets that are not RBS search targets belong to other searchers, so this one contributes
    // nothing.
    if (!(parameters.getTarget() instanceof RbsSearchTarget)) {
      List<Query<? extends Usage>> list = Collections.emptyList();
      return list;
    }

    RbsSearchTarget searchTarget = (RbsSearchTarget)parameters.getTarget();
    Project project = parameters.getProject();
    SearchScope searchScope = parameters.getSearchScope();

    List<Query<? extends Usage>> searchRequests = new ArrayList<>();
    // Declarations that are not SearchablePsiSymbolDeclaration are filtered out before mapping, so
    // the cast in the mapping step cannot fail.
    searchRequests.add(
      new RbsPsiSymbolDeclarationQuery(project, searchScope, searchTarget.getTarget().createPointer())
        .filtering(declaration -> declaration instanceof SearchablePsiSymbolDeclaration)
        .mapping(declaration -> ((SearchablePsiSymbolDeclaration)declaration).getUsage())
    );

    // One pointer is shared by every word query; the mapper gets the target through it instead of
    // holding the live object.
    Pointer<? extends RbsSearchTarget> searchTargetPointer = searchTarget.createPointer();
    searchTarget.getReferenceSearchRequests().forEach(
      request -> {
        SearchScope requestSearchScope = request.getSearchScope();
        // The search string is kept so mapOccurrence can size the hit range by its length.
        String searchString = request.getSearchString();
        // A request's own scope, such as a type variable's declaration, is intersected with the
        // user's scope; a null request scope leaves the user's scope as is.
        Query<? extends Usage> query = SearchService.getInstance()
          .searchWord(project, request.getSearchString())
          .inScope(requestSearchScope != null
                   ? searchScope.intersectWith(requestSearchScope)
                   : searchScope)
          .inFilesWithLanguage(RbsLanguage.getInstance())
          .inContexts(SearchContext.inCode())
          .buildQuery(LeafOccurrenceMapper.withPointer(
            searchTargetPointer,
            (target, occurrence) -> DumbModeAccessType.RELIABLE_DATA_ONLY
              .ignoreDumbMode(() -> mapOccurrence(target, searchString, occurrence))
          ));

        searchRequests.add(query);
      }
    );

    return searchRequests;
  }

  private static @NotNull List<? extends Usage> mapOccurrence(@NotNull RbsSearchTarget target,
                                                              @NotNull String searchString,
                                                              @NotNull LeafOccurrence occurrence) {
    PsiElement element = occurrence.getStart();

    // The file-language filter does not ensure that the leaf itself is RBS; non-RBS leaves yield
    // no usages.
    if (!(element.getLanguage() instanceof RbsLanguage)) {
      List<? extends Usage> list = Collections.emptyList();
      return list;
    }

    //do not match occurrences in comments or string literals
    if (CommentUtilCore.isComment(element) || TextOccurrencesUtilBase.isStringLiteralElement(element)) {
      List<? extends Usage> list = Collections.emptyList();
      return list;
    }

    // The range is relative to the leaf, e.g. a hit at offset 4 for the word "T" covers 4 to 5.
    TextRange rangeInElement = TextRange.from(occurrence.getOffsetInStart(), searchString.length());
    Collection<SearchablePsiSymbolReference> references =
      ExtensionsKt.findSymbolReferencesInRange(element, rangeInElement, SearchablePsiSymbolReference.class);

    if (references.isEmpty()) {
      List<? extends Usage> list = Collections.emptyList();
      return list;
    }

    // A reference counts if it resolves to any target; the others map to null and mapNotNull drops
    // them.
    List<? extends Symbol> targets = target.getReferenceTargets();
    List<? extends Usage> list = ContainerUtil.mapNotNull(references, reference -> {
      return ContainerUtil.exists(targets, reference::resolvesTo)
             ? reference.getUsage()
             : null;
    });

    return list;
  }
}

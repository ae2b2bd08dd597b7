/*
 * Checks find-usages from the start, using only the registered extensions. The RBS search-target
 * factory is taken from the symbol search-target extension point, and the RBS usage searcher from
 * the usage-searcher extension point. A symbol becomes a search target of its kind through the
 * factory. The number of requests the searcher collects for that target shows which queries are
 * made.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.find.usages.api.SearchTarget;
import com.intellij.find.usages.api.UsageSearchParameters;
import com.intellij.find.usages.api.UsageSearcher;
import com.intellij.find.usages.symbol.SymbolSearchTargetFactory;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Find usages from the start: a symbol becomes a search target through the registered factory, and the searcher takes it. */
class RbsSymbolSearchTargetFactoryTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  /**
   * The extension list holds factories of unknown symbol type, so the RBS one is cast after
   * filtering by class.
   */
  @SuppressWarnings("unchecked")
  private static SymbolSearchTargetFactory<RbsSymbol> factory() {
    return ExtensionPointName.<SymbolSearchTargetFactory<?>>create("com.intellij.symbolSearchTargetFactory").getExtensionList().stream()
      .filter(RbsSymbolSearchTargetFactory.class::isInstance).map(it -> (SymbolSearchTargetFactory<RbsSymbol>)it).findFirst().orElseThrow();
  }

  /**
   * Counts the requests the RBS usage searcher collects for the target over the whole project.
   */
  private static int searchQueries(SearchTarget target) {
    UsageSearcher searcher = ExtensionPointName.<UsageSearcher>create("com.intellij.usageSearcher").getExtensionList().stream()
      .filter(RbsUsageSearcher.class::isInstance).findFirst().orElseThrow();
    return searcher.collectSearchRequests(new UsageSearchParameters() {
      @Override
      public @NotNull Project getProject() {
        return PROJECT;
      }

      @Override
      public @NotNull SearchTarget getTarget() {
        return target;
      }

      @Override
      public @NotNull SearchScope getSearchScope() {
        return GlobalSearchScope.allScope(PROJECT);
      }
    }).size();
  }

  @Test
  void aSymbolIsSearchedThroughItsKindsTarget() {
    SearchTarget global = factory().searchTarget(PROJECT, new RbsGlobalVariableSymbol("foo"));
    assertInstanceOf(RbsGlobalVariableSearchTarget.class, global);
    // A global variable's text search is for its name with "$" prepended.
    assertEquals(List.of("$foo"), global.getTextSearchRequests().stream().map(SearchRequest::getSearchString).toList());
    // declarations only: a global variable has no word search for references
    assertEquals(1, searchQueries(global));

    SearchTarget container = factory().searchTarget(PROJECT, new RbsClassSymbol(Fqn.of("A::Foo")));
    assertInstanceOf(RbsContainerSearchTarget.class, container);
    // A class gives two queries, one more than the global variable above.
    assertEquals(2, searchQueries(container));
    // a target of another language gets no queries from the RBS searcher
    assertEquals(0, searchQueries(null));

    // a kind without a target of its own is not searched
    assertNull(factory().searchTarget(PROJECT, new RbsSingletonSymbol(new RbsClassSymbol(Fqn.of("Foo")))));
  }
}

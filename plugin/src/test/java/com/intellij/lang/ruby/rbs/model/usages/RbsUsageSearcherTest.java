package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.find.usages.api.SearchTarget;
import com.intellij.find.usages.api.UsageSearchParameters;
import com.intellij.find.usages.api.UsageSearcher;
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Find usages in RBS: a target becomes its declarations' query plus one word query per reference form. */
class RbsUsageSearcherTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();
  private static final GlobalSearchScope SCOPE = GlobalSearchScope.allScope(PROJECT);

  private static UsageSearchParameters parameters(SearchTarget target) {
    return new UsageSearchParameters() {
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
        return SCOPE;
      }
    };
  }

  @Test
  void anRbsTargetGivesItsDeclarationsAndAWordQueryPerReferenceForm() {
    UsageSearcher searcher = ExtensionPointName.<UsageSearcher>create("com.intellij.usageSearcher").getExtensionList().stream()
      .filter(RbsUsageSearcher.class::isInstance).findFirst().orElseThrow();
    RbsAttributeSymbol symbol = new RbsAttributeSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsAttributeType.ATTRIBUTE_ACCESSOR,
                                                       RbsDeclarationType.INSTANCE_DECLARATION, new RbsClassSymbol(Fqn.of("Foo")), "bar", false);
    RbsAttributeSearchTarget target = new RbsAttributeSearchTarget(PROJECT, SCOPE, SCOPE, symbol);

    assertEquals(1 + target.getReferenceSearchRequests().size(), searcher.collectSearchRequests(parameters(target)).size());
    assertEquals(0, searcher.collectSearchRequests(parameters(null)).size());
  }
}

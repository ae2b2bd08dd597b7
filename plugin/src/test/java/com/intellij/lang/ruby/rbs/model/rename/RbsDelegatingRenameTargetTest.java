/*
 * Checks that a class symbol is renamed through the rename-target factory registered on the
 * platform's extension point. The first factory that returns a target for class A::Foo must return
 * an RbsDelegatingRenameTarget. Its text targets rename the bare name and the qualified name with
 * the namespace kept. The registered RBS rename-usage searcher must then produce two search
 * requests for that target.
 */
package com.intellij.lang.ruby.rbs.model.rename;

import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.rename.api.RenameTarget;
import com.intellij.refactoring.rename.api.RenameUsageSearchParameters;
import com.intellij.refactoring.rename.api.ReplaceTextTargetContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class RbsDelegatingRenameTargetTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  @Test
  void aClassIsRenamedThroughItsSearchTargetKeepingItsNamespace() {
    // the factory and the searcher the descriptor registers
    RenameTarget target = com.intellij.openapi.extensions.ExtensionPointName
      .<com.intellij.refactoring.rename.symbol.SymbolRenameTargetFactory>create("com.intellij.symbolRenameTargetFactory").getExtensionList().stream()
      .map(factory -> factory.renameTarget(PROJECT, new RbsClassSymbol(Fqn.of("A::Foo")))).filter(java.util.Objects::nonNull).findFirst().orElseThrow();
    // The first non-null target across all registered factories is taken, so this also proves an
    // RBS factory answers for class symbols.
    assertInstanceOf(RbsDelegatingRenameTarget.class, target);
    // The target name is only the last segment of "A::Foo".
    assertEquals("Foo", target.getTargetName());
    // the class's own name in its declaring files, its qualified name elsewhere
    assertEquals(List.of("Bar", "A::Bar"), target.textTargets(ReplaceTextTargetContext.IN_PLAIN_TEXT).stream()
      .map(it -> it.getUsageTextByName().apply("Bar")).toList());

    // the declarations' query plus one word query for the class's references
    assertEquals(2, com.intellij.openapi.extensions.ExtensionPointName
      .<com.intellij.refactoring.rename.api.RenameUsageSearcher>create("com.intellij.renameUsageSearcher").getExtensionList().stream()
      .filter(RbsRenameUsageSearcher.class::isInstance).findFirst().orElseThrow().collectSearchRequests(new RenameUsageSearchParameters() {
      // These parameters describe the target above searched over the whole project.
      @Override
      public @NotNull Project getProject() {
        return PROJECT;
      }

      @Override
      public @NotNull RenameTarget getTarget() {
        return target;
      }

      @Override
      public @NotNull SearchScope getSearchScope() {
        return GlobalSearchScope.allScope(PROJECT);
      }
    }).size());
  }
}

/*
 * Checks the plain-text occurrences that renaming an attribute rewrites. A public instance
 * attribute "bar" of class Foo is wrapped in a rename target over the whole project. Each text
 * target's usage-text mapper is then applied to the new name "baz". The resulting strings show
 * which forms are rewritten and in what order.
 */
package com.intellij.lang.ruby.rbs.model.rename;

import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.rename.api.ReplaceTextTargetContext;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RbsAttributeRenameTargetTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  private static List<String> renamedTexts(RbsAttributeType type) {
    // The last argument is false here, and with false the backing-variable form "@bar" is among
    // the text targets.
    RbsAttributeSymbol symbol = new RbsAttributeSymbol(RbsVisibility.PUBLIC_VISIBILITY, type, RbsDeclarationType.INSTANCE_DECLARATION,
                                                       new RbsClassSymbol(Fqn.of("Foo")), "bar", false);
    // The same all-project scope is passed for both scope arguments of the target.
    GlobalSearchScope scope = GlobalSearchScope.allScope(PROJECT);
    // Each text target maps a new name to the text that replaces its occurrence, so "baz" yields
    // the rewritten forms in order.
    return new RbsAttributeRenameTarget(PROJECT, scope, scope, symbol).textTargets(ReplaceTextTargetContext.IN_PLAIN_TEXT).stream()
      .map(target -> target.getUsageTextByName().apply("baz"))
      .toList();
  }

  @Test
  void textOccurrencesKeepTheirContainerAndWriterSuffix() {
    // a writer keeps its "=", and both rename their backing variable
    assertEquals(List.of("baz=", "Foo#baz=", "Foo.baz=", "@baz"), renamedTexts(RbsAttributeType.ATTRIBUTE_WRITER));
    // A reader yields the same four forms without the "=" suffix.
    assertEquals(List.of("baz", "Foo#baz", "Foo.baz", "@baz"), renamedTexts(RbsAttributeType.ATTRIBUTE_READER));
  }
}

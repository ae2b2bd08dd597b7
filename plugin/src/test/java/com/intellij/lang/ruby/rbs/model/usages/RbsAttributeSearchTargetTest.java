/*
 * Checks which strings an attribute search target hands to word search, depending on the attribute
 * kind and on the flag for the backing variable. The helper builds a public instance attribute
 * "bar" of class Foo, and each assertion compares the search strings of the collected requests, in
 * order. Reference requests carry the name as it is called, while text requests also carry the
 * forms qualified with "#" and ".", and "@bar" unless the flag is set.
 */
package com.intellij.lang.ruby.rbs.model.usages;

import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RbsAttributeSearchTargetTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  /**
   * The flag is passed straight through as the attribute symbol's last constructor argument.
   */
  private static RbsAttributeSearchTarget target(RbsAttributeType type, boolean overridesVariable) {
    RbsAttributeSymbol symbol = new RbsAttributeSymbol(RbsVisibility.PUBLIC_VISIBILITY, type, RbsDeclarationType.INSTANCE_DECLARATION,
                                                       new RbsClassSymbol(Fqn.of("Foo")), "bar", overridesVariable);
    GlobalSearchScope scope = GlobalSearchScope.allScope(PROJECT);
    return new RbsAttributeSearchTarget(PROJECT, scope, scope, symbol);
  }

  /**
   * Only the search strings are compared, so request scopes and other settings are not checked
   * here.
   */
  private static List<String> strings(java.util.Collection<? extends SearchRequest> requests) {
    return requests.stream().map(SearchRequest::getSearchString).toList();
  }

  @Test
  void searchedNameFormsFollowTheAttributeKind() {
    // a writer is used as "bar=", and its backing @bar is searched in the declaring files
    RbsAttributeSearchTarget writer = target(RbsAttributeType.ATTRIBUTE_WRITER, false);
    // A writer's references are searched only under "bar=", not under "bar".
    assertEquals(List.of("bar="), strings(writer.getReferenceSearchRequests()));
    // The text forms come as bare name, then "Foo#", then "Foo.", then the variable last.
    assertEquals(List.of("bar=", "Foo#bar=", "Foo.bar=", "@bar"), strings(writer.getTextSearchRequests()));

    // A reader has the same forms as a writer without the "=".
    assertEquals(List.of("bar", "Foo#bar", "Foo.bar", "@bar"),
                 strings(target(RbsAttributeType.ATTRIBUTE_READER, false).getTextSearchRequests()));
    // an accessor has both forms; an attribute that overrides its variable drops @bar
    assertEquals(List.of("bar", "Foo#bar", "Foo.bar", "bar=", "Foo#bar=", "Foo.bar="),
                 strings(target(RbsAttributeType.ATTRIBUTE_ACCESSOR, true).getTextSearchRequests()));
  }
}

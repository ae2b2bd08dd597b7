/*
 * Wraps symbols that answer only getFQNWithNesting into containers with create and a null second
 * argument. The tests check the container's FQN, its long description, and equality by name. They
 * also check that the container's type variable binding hands any signature back unchanged.
 */
package com.intellij.lang.ruby.rbs.ruby.model.impl;

import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Map;

import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Ruby classes and modules seen as RBS containers. */
class RbsRubyContainerSymbolTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  /**
   * Each call builds a new symbol and container, so the equality checks below compare separate
   * objects.
   */
  private static RbsRubyContainerSymbol container(String fqn) {
    return RbsRubyContainerSymbol.create(RbsRubyTestFakes.fake(Symbol.class, Map.of("getFQNWithNesting", (FQN)() -> fqn)), null);
  }

  @Test
  void aNestedContainerIsDescribedWithItsNamespace() {
    RbsRubyContainerSymbol nested = container("Outer::Inner");
    assertEquals(Fqn.of("Outer::Inner"), nested.getFqn());
    // The descriptions are compared with the message keys themselves. Outer::Inner yields the
    // long-description key, and Top falls back to the short one.
    assertEquals("rbs.ruby.model.container.longDescription", nested.getPresentation().longDescription());
    // a top-level one has only the short description
    assertEquals("rbs.ruby.model.container.shortDescription", container("Top").getPresentation().longDescription());

    // Two containers built separately from the same FQN are equal, and a different FQN is not.
    assertEquals(nested, container("Outer::Inner"));
    assertNotEquals(nested, container("Top"));
  }

  @Test
  void rubyContainersBindNoTypeVariables() {
    // The signature answers nothing; only its identity is checked below.
    RbsTypeSignature signature = RbsRubyTestFakes.fake(RbsTypeSignature.class, Map.of());
    var binding = container("Top").getTypeVariableBinding(PROJECT, GlobalSearchScope.allScope(PROJECT));
    // The binding for the Array class symbol returns a function that gives back the very same
    // signature instance.
    assertSame(signature, binding.get(new RbsClassSymbol(Fqn.of("Array"))).apply(signature));
  }
}

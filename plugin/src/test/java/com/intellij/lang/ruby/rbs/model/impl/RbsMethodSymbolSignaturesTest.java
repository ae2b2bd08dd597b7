/*
 * Tests the signatures of method symbols that attributes and aliases produce through
 * getDynamicSymbols. An accessor attribute with no declared type yields a reader that takes no
 * parameters and returns untyped, and a writer that takes one required positional parameter. An
 * alias whose target cannot be found yields a public method with no signatures at all.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Method signatures of methods an attribute or an alias stands for. */
class RbsMethodSymbolSignaturesTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();
  private final SearchScope scope = GlobalSearchScope.allScope(project);

  @Test
  void attributeReaderTakesNothingAndWriterTakesTheValue() {
    RbsAttributeSymbol accessor = new RbsAttributeSymbol(RbsVisibility.PUBLIC_VISIBILITY, RbsAttributeType.ATTRIBUTE_ACCESSOR,
                                                         RbsDeclarationType.INSTANCE_DECLARATION, new RbsClassSymbol(Fqn.of("Foo")),
                                                         "name", false);
    List<? extends RbsSymbol> generated = accessor.getDynamicSymbols(project, scope);
    // The accessor's dynamic symbols start with the reader, then the writer; the casts depend on
    // that order.
    RbsMethodSymbol reader = (RbsMethodSymbol)generated.get(0);
    RbsMethodSymbol writer = (RbsMethodSymbol)generated.get(1);

    RbsMethodTypeSignature readerSignature = reader.getMethodTypeSignatures(project, scope).get(0);
    assertEquals(List.of(), readerSignature.getParameters());
    // With no declared type the reader returns the untyped keyword type.
    assertEquals(RbsKeywordTypeSignature.UNTYPED, readerSignature.getReturnTypeSignature());

    RbsMethodTypeSignature writerSignature = writer.getMethodTypeSignatures(project, scope).get(0);
    // Only the parameter kinds are compared: the writer has exactly one, a required positional
    // parameter.
    assertEquals(List.of(RbsProcTypeSignature.ParameterType.POSITIONAL_REQUIRED),
                 writerSignature.getParameters().stream().map(RbsProcTypeSignature.Parameter::getParameterType).toList());
  }

  @Test
  void aliasOfAnUnknownMethodHasNoSignature() {
    RbsClassSymbol foo = new RbsClassSymbol(Fqn.of("Foo"));
    RbsMethodAliasSymbol alias = new RbsMethodAliasSymbol(RbsDeclarationType.INSTANCE_DECLARATION, foo, "start", "run");
    // Foo declares no run, so the alias has nothing to take a signature or visibility from.
    RbsMethodSymbol start = alias.getDynamicSymbols(project, scope).get(0);

    // With no target to copy from, the alias method is public, as the dangling alias is in the
    // hierarchy mapping.
    assertEquals(RbsVisibility.PUBLIC_VISIBILITY, start.getVisibility());
    // An empty list, not an untyped signature, marks the unknown target.
    assertEquals(List.of(), start.getMethodTypeSignatures(project, scope));
  }
}

/*
 * Creates the symbol type provider registered under its class name and asks for the types of two
 * symbols in the default project: a plain PSI element turned into a symbol, and a global variable
 * that answers only its name. Both must yield empty lists.
 */
package com.intellij.lang.ruby.rbs.ruby.model.navigation;

import com.intellij.codeInsight.navigation.SymbolTypeProvider;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;
import com.intellij.model.psi.PsiSymbolService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.Map;

import org.jetbrains.plugins.ruby.ruby.model.impl.RubyGlobalVariableSymbol;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RbsRubySymbolTypeProviderTest {
  @Test
  void onlyRubySymbolsWithAnRbsSignatureHaveTypes() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Found by class name among "com.intellij.symbolTypeProvider" registrations and created by the
    // registry.
    SymbolTypeProvider provider = (SymbolTypeProvider)registry.getInstance(registry.getExtensions("com.intellij.symbolTypeProvider").stream()
      .filter(r -> RbsRubySymbolTypeProvider.class.getName().equals(r.getClassName())).findFirst().orElseThrow());
    Project project = ProjectManager.getInstance().getDefaultProject();

    // A plain element is not a Ruby symbol and gets an empty list.
    assertEquals(List.of(), provider.getSymbolTypes(project, PsiSymbolService.getInstance().asSymbol(new PsiElement() { })));
    // $undeclared has no RBS declaration in the (empty) stand-in project
    RubyGlobalVariableSymbol globalVariable = RbsRubyTestFakes.fake(RubyGlobalVariableSymbol.class, Map.of("getName", "$undeclared"));
    // A Ruby global variable is handled, but with no declaration the list is still empty.
    assertEquals(List.of(), provider.getSymbolTypes(project, globalVariable));
  }
}

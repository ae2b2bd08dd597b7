/*
 * Gets the type signature provider from the Ruby extension point. In the default project, which
 * has no RBS files, it checks that the provider reports itself unavailable for an empty file. It
 * also checks that a plain PSI element turned into a symbol gets an empty list of signatures.
 */
package com.intellij.lang.ruby.rbs.ruby.navigation;

import com.intellij.model.psi.PsiSymbolService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;

import org.jetbrains.plugins.ruby.ruby.navigation.RubyTypeSignatureProvider;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RbsRubyTypeSignatureProviderTest {
  @Test
  void withoutRbsFilesTheProviderIsOffAndAnElementThatIsNoRubyDeclarationHasNoSignature() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    RubyTypeSignatureProvider provider = RubyTypeSignatureProvider.EP_NAME.findExtensionOrFail(RbsRubyTypeSignatureProvider.class);
    // Unavailable for an empty file in the default project.
    assertFalse(provider.isAvailable(project, new PsiFile() { }));
    PsiElement plainElement = new PsiElement() { };
    // Searches the whole default project and still finds nothing, because the symbol is no Ruby
    // declaration.
    assertEquals(List.of(), provider.getTypeSignatures(project, GlobalSearchScope.allScope(project),
                                                       PsiSymbolService.getInstance().asSymbol(plainElement)));
  }
}

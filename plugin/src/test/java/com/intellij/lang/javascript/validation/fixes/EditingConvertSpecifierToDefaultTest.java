package com.intellij.lang.javascript.validation.fixes;

import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The quick fix that turns a named import of a module's default export into its default import. */
class EditingConvertSpecifierToDefaultTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();
  private static final PsiFile FILE = TestElements.of(PsiFile.class, Map.of());

  /** A specifier {Foo} of an import from a module resolving to the given scope, with the given default bindings. */
  private static ES6ImportSpecifier specifier(PsiElement module, ES6ImportedBinding... bindings) {
    ES6FromClause from = TestElements.of(ES6FromClause.class, Map.of("resolveReferencedElements", List.of(module)));
    ES6ImportDeclaration declaration = TestElements.of(ES6ImportDeclaration.class, Map.of("getImportedBindings", bindings, "getFromClause", from));
    return TestElements.of(ES6ImportSpecifier.class, Map.of("getDeclaration", declaration, "getDeclaredName", "Foo", "getReferenceName", "Foo"));
  }

  @Test
  void offeredOnlyWithoutADefaultBindingAndForADefaultExportOfCode() {
    PsiElement json = TestElements.of(PsiElement.class, Map.of());
    ES6ImportSpecifier specifier = specifier(json);
    ES6ConvertSpecifierToDefaultFix fix = new ES6ConvertSpecifierToDefaultFix(specifier);
    assertEquals("Import 'Foo' as the default export", fix.getText());
    // a module that is no code (a JSON file is its own default) has no named default to import
    assertFalse(fix.isAvailable(PROJECT, FILE, specifier, specifier));
    // an import that already has a default binding gets no second one
    ES6ImportSpecifier bound = specifier(json, TestElements.of(ES6ImportedBinding.class, Map.of()));
    assertFalse(new ES6ConvertSpecifierToDefaultFix(bound).isAvailable(PROJECT, FILE, bound, bound));
  }
}

/*
 * Checks which "import x = ..." statements the TypeScript import optimizer reports and what text
 * it keeps for them, over syntax trees built by hand. children gives a node that answers
 * getChildren by filter: import-statement nodes for a filter holding IMPORT_STATEMENT, module
 * nodes for one holding TYPESCRIPT_MODULE. Each import statement is named a, and nothing in the
 * tree refers to it. Whether it survives depends only on the comment right before it. An internal
 * module nested in the file carries its own imports, and those are reported against that module,
 * not the file.
 */
package com.intellij.lang.typescript.imports;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.imports.JSModuleImportOptimizerBase.UnusedModuleInfo;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.junit.jupiter.api.Test;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

/** The TypeScript import optimizer: which "import x = ..." statements of a file it keeps and the text it writes for them. */
class TypeScriptImportOptimizerTest {
  /**
   * The default project, given as getProject by files, modules and import statements alike.
   */
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  /** A node whose import-statement children are the given imports and whose TypeScript-module children are the given modules. */
  private static ASTNode children(List<ASTNode> imports, List<ASTNode> modules) {
    return new ASTNode() {
      @Override
      public IElementType getElementType() {
        // A null element type, so this node matches neither the import type nor the module type
        // itself.
        return null;
      }

      @Override
      public ASTNode[] getChildren(TokenSet filter) {
        // The import check comes first, so a filter holding both types gets only the imports; a
        // null filter or any other filter gets no children.
        if (filter != null && filter.contains(TypeScriptElementTypes.IMPORT_STATEMENT)) return imports.toArray(ASTNode[]::new);
        if (filter != null && filter.contains(JSStubElementTypes.TYPESCRIPT_MODULE)) return modules.toArray(ASTNode[]::new);
        return new ASTNode[0];
      }
    };
  }

  /** The node of an unused "import a = require('x')" statement in the parent, with the extra answers given. */
  private static ASTNode importIn(PsiElement parent, JSFile file, Map<String, Object> answers) {
    // putAll writes the fixed answers over the caller's map in place, so a caller cannot override
    // getParent or getText. A caller's getPrevSibling survives.
    answers.putAll(Map.of("getParent", parent, "getContainingFile", file, "getProject", PROJECT, "isValid", true,
                          "getName", "a", "getText", "import a = require('x')"));
    PsiElement statement = TestElements.of(TypeScriptImportStatement.class, answers);
    return TestElements.of(ASTNode.class, Map.of("getPsi", statement, "getElementType", TypeScriptElementTypes.IMPORT_STATEMENT));
  }

  /** A file whose syntax node the function makes from the file. */
  private static JSFile file(Function<JSFile, ASTNode> node) {
    // The map stays mutable so the file can answer getContainingFile with itself, which is added
    // once the file exists.
    Map<String, Object> answers = new HashMap<>(Map.of("getProject", PROJECT, "isValid", true));
    JSFile file = TestElements.of(JSFile.class, answers);
    answers.put("getContainingFile", file);
    // The node function receives the finished file, so the imports and modules it builds can use
    // the file as their parent and containing file.
    answers.put("getNode", node.apply(file));
    return file;
  }

  /** A file with one top-level import statement and no nested modules. */
  private static JSFile fileWithImport(Map<String, Object> answers) {
    // Parent and containing file are both the file, which makes this a top-level import.
    return file(f -> children(List.of(importIn(f, f, answers)), List.of()));
  }

  @Test
  void onlyTheFileScopeIsReadAndAFileWithoutImportsGivesNothing() {
    TypeScriptImportOptimizer optimizer = new TypeScriptImportOptimizer();
    // A non-file element gives an empty result, and so does a file whose node has no import or
    // module children.
    assertTrue(optimizer.getModulesInfo(TestElements.of(TypeScriptImportStatement.class, Map.of())).isEmpty());
    assertTrue(optimizer.getModulesInfo(file(f -> children(List.of(), List.of()))).isEmpty());
  }

  @Test
  void anUnusedImportIsDroppedUnlessASuppressionCommentStandsRightBeforeIt() {
    // With no previous sibling, the one info lists the statement as both old import and anchor and
    // gives no replacement text, so the import is removed.
    Collection<UnusedModuleInfo> infos = new TypeScriptImportOptimizer().getModulesInfo(fileWithImport(new HashMap<>()));
    assertEquals(1, infos.size());
    UnusedModuleInfo info = infos.iterator().next();
    assertEquals(List.of(), info.getImportTexts());
    assertEquals(1, info.getOldImports().size());
    assertSame(info.getOldImports().get(0), info.getAnchor());

    PsiComment suppression = TestElements.of(PsiComment.class, Map.of("getText", "//noinspection ES6UnusedImports", "isValid", true));
    UnusedModuleInfo kept = new TypeScriptImportOptimizer().getModulesInfo(fileWithImport(new HashMap<>(Map.of("getPrevSibling", suppression))))
      .iterator().next();
    assertEquals(List.of("//noinspection ES6UnusedImports", "import a = require('x');"), kept.getImportTexts());

    // A comment with any other text is not a suppression, so the import is dropped as before.
    PsiComment other = TestElements.of(PsiComment.class, Map.of("getText", "// a note", "isValid", true));
    assertEquals(List.of(), new TypeScriptImportOptimizer().getModulesInfo(fileWithImport(new HashMap<>(Map.of("getPrevSibling", other))))
      .iterator().next().getImportTexts());
  }

  @Test
  void theImportsOfANestedModuleAreReportedForThatModule() {
    // moduleAnswers stays mutable so the module's parent, containing file and node can be filled
    // in inside the file builder, once the file exists.
    Map<String, Object> moduleAnswers = new HashMap<>(Map.of("isInternal", true, "isValid", true, "getProject", PROJECT));
    TypeScriptModule module = TestElements.of(TypeScriptModule.class, moduleAnswers);
    JSFile file = file(f -> {
      moduleAnswers.put("getParent", f);
      moduleAnswers.put("getContainingFile", f);
      moduleAnswers.put("getNode", children(List.of(importIn(module, f, new HashMap<>())), List.of()));
      // The file's top node lists only the module. The import sits in the module's own node, with
      // the module as its parent.
      return children(List.of(), List.of(TestElements.of(ASTNode.class, Map.of("getPsi", module, "getElementType", JSStubElementTypes.TYPESCRIPT_MODULE))));
    });
    Collection<UnusedModuleInfo> infos = new TypeScriptImportOptimizer().getModulesInfo(file);
    assertEquals(1, infos.size());
    // Exactly one info is reported, and its old import has the module, not the file, as its
    // parent.
    assertSame(module, infos.iterator().next().getOldImports().get(0).getParent());
  }
}

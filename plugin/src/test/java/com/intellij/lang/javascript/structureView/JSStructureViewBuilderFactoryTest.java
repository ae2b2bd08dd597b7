/*
 * Writes a small .js file to a temporary directory, opens that directory as a project and resolves
 * the file to PSI. The test then builds the Structure view through the psiStructureViewFactory
 * registered for JavaScript and compares the root's children, and the class's children, by their
 * presentable text.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The Structure view the registered factory builds for a .js file on disk. */
class JSStructureViewBuilderFactoryTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Registers the JavaScript file types once for the class, so the written .js file is parsed as
    // JavaScript.
    JSFileTypesForTests.register();
  }

  private static List<String> texts(TreeElement[] nodes) {
    return Arrays.stream(nodes).map(node -> ((JSStructureViewElementBase)node).getPresentableText()).toList();
  }

  @Test
  void aClassWithItsMethodsAndATopLevelFunctionAreListed(@TempDir Path dir) throws Exception {
    // The source holds a class with two methods and one top-level function.
    Path path = Files.writeString(dir.resolve("shapes.js"), "class Shape {\n  area() { return 0; }\n  grow(by) {}\n}\n" +
                                                            "function main() { new Shape().area(); }\n");
    PsiFile file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Picks the factory whose registration has the language attribute "JavaScript", and fails if
    // there is none.
    PsiStructureViewFactory factory = registry.getExtensions("com.intellij.lang.psiStructureViewFactory").stream()
      .filter(r -> "JavaScript".equals(r.attributes.get("language")))
      .map(r -> (PsiStructureViewFactory)registry.getInstance(r)).findFirst().orElseThrow();

    // The builder is cast to the tree-based kind so a model can be created, with a null editor,
    // and its root read.
    TreeElement root = ((TreeBasedStructureViewBuilder)factory.getStructureViewBuilder(file)).createStructureViewModel(null).getRoot();
    TreeElement[] children = root.getChildren();
    assertEquals(List.of("Shape", "main()"), texts(children));
    // area returns 0, so its label shows the type Number after a colon. grow has no return type
    // shown and lists its parameter.
    assertEquals(List.of("area(): Number", "grow(by)"), texts(children[0].getChildren()));
  }
}

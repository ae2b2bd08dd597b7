/*
 * Parses a real .js file written to a temporary directory and runs the JavaScript annotator over
 * its whole syntax tree, collecting every annotation as text. annotate writes the file, opens the
 * directory as a project and looks up the PSI file. It then picks the annotator out of the plugin
 * registry and walks the tree depth first, recording each error or warning as "text@offset:
 * message". Each test compares that list with the exact annotations it expects, so both extra and
 * missing reports fail.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The registered JavaScript annotator run over every element of a .js file on disk, as a highlighting pass runs it. */
class JavaScriptAnnotatorOnDiskTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Runs once before any test writes its .js file.
    JSFileTypesForTests.register();
  }

  private static List<String> annotate(Path dir, String text) throws Exception {
    Path path = Files.writeString(dir.resolve("main.js"), text);
    PsiFile file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Picks, among all "com.intellij.annotator" registrations, the one whose class is
    // JavaScriptAnnotatingVisitor; orElseThrow fails the test when it is not registered.
    Annotator annotator = registry.getExtensions("com.intellij.annotator").stream()
      .filter(r -> JavaScriptAnnotatingVisitor.class.getName().equals(r.getClassName()))
      .map(r -> (Annotator)registry.getInstance(r)).findFirst().orElseThrow();
    List<String> made = new ArrayList<>();
    AnnotationHolder holder = new AnnotationHolder() {
      @Override
      public Annotation createErrorAnnotation(PsiElement element, String message) {
        // Records the element's text and its start offset, so a report on the second of two equal
        // names can be told from one on the first.
        made.add(element.getText() + "@" + element.getTextOffset() + ": " + message);
        return new Annotation();
      }

      @Override
      public Annotation createWarningAnnotation(PsiElement element, String message) {
        // Warnings are recorded exactly like errors, so the expected lists cannot tell the two
        // severities apart.
        return createErrorAnnotation(element, message);
      }
    };
    walk(file.getNode(), annotator, holder);
    return made;
  }

  private static void walk(ASTNode node, Annotator annotator, AnnotationHolder holder) {
    // The parent is annotated before its children and siblings are taken left to right, so reports
    // come out in source order.
    annotator.annotate(node.getPsi(), holder);
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) walk(child, annotator, holder);
  }

  @Test
  void callsOfLocalFunctionsWithUntypedParametersAreNotReported(@TempDir Path dir) throws Exception {
    // Calls with literal arguments and with a parameter and a field from a class method must
    // produce no annotation at all.
    assertEquals(List.of(), annotate(dir, "function two(a, b) { return a + b; }\nvar s = two(1, 2);\n" +
                                          "class Box { constructor(v) { this.v = v; } get(k) { return two(k, this.v); } }\n" +
                                          "new Box(1).get(2);\n"));
  }

  @Test
  void aLetDeclaredAgainInItsBlockIsReported(@TempDir Path dir) throws Exception {
    // Offsets traced in the text: "{\n  let " puts the first a at 8, and "= 1;\n  let b = a;\n
    // let " puts the second at 34; both declarations are reported, the read of a at 25 is not.
    assertEquals(List.of("a@8: Duplicate declaration", "a@34: Duplicate declaration"), annotate(dir, "{\n  let a = 1;\n  let b = a;\n  let a = 2;\n}\n"));
  }
}

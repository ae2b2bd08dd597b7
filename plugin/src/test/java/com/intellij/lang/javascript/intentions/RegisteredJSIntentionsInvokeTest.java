package com.intellij.lang.javascript.intentions;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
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

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each registered intention, invoked at a caret on its input in a file of a project on disk, writes its change into the file. */
class RegisteredJSIntentionsInvokeTest {
  /** Intention class, file name, text with the caret, the file's text after the intention. */
  private static final String[][] INTENTIONS = {
    {"JSSwapMethodCallArgumentsIntention", "a.js", "function span(a, b) {}\nspan(3<caret>, 9);", "function span(a, b) {}\nspan(9, 3);"},
    {"JSStringConcatenationToES6TemplateIntention", "a.js", "var user = 1; var s = 'user: ' <caret>+ user;", "var user = 1; var s = `user: ${user}`;"},
    {"JSReplaceForEachWithForOfIntention", "a.js", "[1, 2].for<caret>Each(function (x) { f(x); });", "for (const x of [1, 2]) { f(x); }"},
    {"JSNullPropagationIntention", "a.js", "var box = {}; var w = box <caret>? box.width : undefined;", "var box = {}; var w = box?.width;"},
    {"JSConvertParametersToObjectIntention", "a.js", "function f(<caret>a, b) { return a + b; }\nf(1, 2);",
      "function f({a, b}) { return a + b; }\nf({a : 1, b : 2});"},
    {"JSNamedToFunctionExpressionIntention", "a.js", "function <caret>f() {}", "const  f = () => {};"},
    {"JSXChangeAttributeQuotesIntention", "a.jsx", "var x = <img alt=\"lo<caret>go\"/>;", "var x = <img alt={\"logo\"}/>;"},
  };

  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  @Test
  void eachOfferedIntentionChangesTheFileOnDisk(@TempDir Path dir) throws Exception {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    Project project = ProjectManager.getInstance().openProject(dir);
    List<String> wrong = new ArrayList<>();
    for (String[] row : INTENTIONS) {
      Path path = Files.writeString(dir.resolve(row[1]), row[2].replace("<caret>", ""));
      PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
      PsiElement element = file.findElementAt(row[2].indexOf("<caret>"));
      Object intention = registry.getExtensions("com.intellij.intentionAction").stream().map(registry::getInstance)
        .filter(i -> i.getClass().getSimpleName().equals(row[0])).findFirst().orElseThrow();
      boolean offered = (Boolean)intention.getClass().getMethod("isAvailable", Project.class, Editor.class, PsiElement.class)
        .invoke(intention, project, null, element);
      WriteCommandAction.runWriteCommandAction(project, () -> {
        try {
          intention.getClass().getMethod("invoke", Project.class, Editor.class, PsiElement.class).invoke(intention, project, null, element);
        }
        catch (ReflectiveOperationException e) {
          wrong.add(row[0] + " throws " + e.getCause());
        }
      });
      String text = Files.readString(path);
      if (!offered || !row[3].equals(text)) wrong.add(row[0] + " offered " + offered + " gives " + text);
    }
    assertEquals(List.of(), wrong);
  }
}

/*
 * Writes JavaScript to a.js in a temporary directory, opens that directory as a project and reads
 * PSI from the file found there. From that PSI it checks two things about functions: the name and
 * kind of each method in a class, and which outer names a function reads.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The names and kinds of the methods of a class in a file on disk. */
class JSFunctionNameOnDiskTest {
  /**
   * Returns the PSI file for a.js holding text. The test file types are registered before the file
   * is looked up, because the file's type decides how it is parsed.
   */
  private static PsiFile fileOnDisk(Path dir, String text) throws Exception {
    JSFileTypesForTests.register();
    Path path = Files.writeString(dir.resolve("a.js"), text);
    return PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
  }

  @Test
  void methodsNamedGetAndSetArePlainMethodsOfThoseNamesAndGetSizeIsAGetter(@TempDir Path dir) throws Exception {
    PsiFile file = fileOnDisk(dir, "class Box { get() { return 1; } set(v) {} get size() { return 2; } }");

    // Functions come in source order. get() and set(v) are SIMPLE methods, since no name follows
    // the keyword; get size() is a GETTER named size.
    assertEquals(List.of("get SIMPLE", "set SIMPLE", "size GETTER"),
                 PsiTreeUtil.findChildrenOfType(file, JSFunction.class).stream().map(f -> f.getName() + " " + f.getKind()).toList());
  }

  @Test
  void anOuterVariableReadBesideAnInnerParameterOfItsNameIsAnExternalName(@TempDir Path dir) throws Exception {
    PsiFile file = fileOnDisk(dir, "var x = 1; function g() { x; function h(x) {} }");
    Set<String> names = new HashSet<>();
    ((JSFunctionBaseImpl<?>)PsiTreeUtil.findChildrenOfType(file, JSFunction.class).iterator().next()).addReferencedExternalNames(names);

    // The first function found is g, the outer one. The x read in g's own body counts as external
    // even though the inner h has a parameter named x, and the set holds it once.
    assertEquals(Set.of("x"), names);
  }
}

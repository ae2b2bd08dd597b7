/*
 * Writes a TypeScript file into a temporary folder, opens that folder as a project and finds the
 * file. For each function parameter it then reads the member names of the parameter type's record.
 * JavaScript file types are registered first.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The record of a named type, as the project's type cache service builds it for a file on disk. */
class JSResolvedTypeIdCacheTest {
  @Test
  void aTypeScriptClassOrInterfaceTypeHasItsMembers(@TempDir Path dir) throws Exception {
    JSFileTypesForTests.register();
    String ts = "class Box { w: number = 1; }\ninterface P { greet(): boolean }\nfunction f(b: Box, p: P) {}\n";
    // Parameter b of class Box gives [w] and parameter p of interface P gives [greet], in
    // parameter order.
    assertEquals(List.of(List.of("w"), List.of("greet")), parameterRecords(dir, "a.ts", ts));
  }

  private static List<List<String>> parameterRecords(Path dir, String name, String text) throws Exception {
    Path path = Files.writeString(dir.resolve(name), text);
    // Opening the temporary folder as a project lets the PSI manager resolve the file found
    // through the local file system.
    PsiFile file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    // Each member is cast to a property signature, so a member of any other kind fails with a cast
    // error.
    return PsiTreeUtil.findChildrenOfType(file, JSParameter.class).stream()
      .map(p -> p.getJSType().asRecordType().getTypeMembers().stream()
        .map(m -> ((JSRecordType.PropertySignature)m).getMemberName()).toList())
      .toList();
  }
}

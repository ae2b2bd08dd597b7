/*
 * Checks that the references-library fix, created on a comment inside a JavaScript file of the
 * default project, is not offered for that file and, when invoked anyway, registers no library
 * under its library name; a plain file of another kind is not offered it either.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** TypeScript module jobs as the descriptor joins them. */
class TypeScriptReferencesLibraryFixTest {
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  @Test
  void referencesLibraryFixMakesNoLibraryWhenTheRegisteredFixFactoryFindsNoOutOfProjectReference() {
    JSFile file = TestElements.of(JSFile.class, Map.of("getProject", PROJECT, "isValid", true));
    PsiComment comment = TestElements.of(PsiComment.class, Map.of("getContainingFile", file, "getProject", PROJECT, "isValid", true));
    TypeScriptReferencesLibraryFix fix = new TypeScriptReferencesLibraryFix(comment);

    // The comment and the file both answer isValid with true and name the same project, so an
    // invalid or foreign element is not what keeps the fix unavailable here.
    assertFalse(fix.isAvailable(PROJECT, null, file));
    fix.invoke(PROJECT, null, file);
    // Invoking despite unavailability must still leave the project's library manager with no
    // library named LIBRARY_NAME.
    assertNull(JSLibraryManager.getInstance(PROJECT).getLibraryByName(TypeScriptReferencesLibraryFix.LIBRARY_NAME));
    // a file of another language is never offered the fix
    assertFalse(fix.isAvailable(PROJECT, null, TestElements.of(PsiFile.class, Map.of("isValid", true))));
  }
}

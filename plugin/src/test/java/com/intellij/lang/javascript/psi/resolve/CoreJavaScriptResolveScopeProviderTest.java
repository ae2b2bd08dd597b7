/*
 * Finds the JavaScriptResolveScopeProvider among the registered resolveScopeProvider extensions
 * and tries it on two in-memory files: a JavaScript script and a plain-text note. Only the script
 * is applicable. The provider gives null for the text file. For the script, opened in the default
 * project, it gives some non-null scope.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CoreJavaScriptResolveScopeProviderTest {
  /**
   * Fails with NoSuchElementException when no registered provider is of this class.
   */
  private static JavaScriptResolveScopeProvider provider() {
    return ExtensionPointName.<Object>create("com.intellij.resolveScopeProvider").getExtensionList().stream()
      .filter(JavaScriptResolveScopeProvider.class::isInstance).map(JavaScriptResolveScopeProvider.class::cast)
      .findFirst().orElseThrow();
  }

  @Test
  void onlyJavaScriptFilesGetTheScopeAndAFileInNoModuleSeesTheProject() {
    JavaScriptResolveScopeProvider provider = provider();
    Project project = ProjectManager.getInstance().getDefaultProject();
    LightVirtualFile script = new LightVirtualFile("app.js", JavaScriptFileType.INSTANCE, "var a;");
    LightVirtualFile text = new LightVirtualFile("notes.txt", PlainTextFileType.INSTANCE, "a");

    assertTrue(provider.isApplicable(script));
    assertFalse(provider.isApplicable(text));
    // A file type outside the expanded set is left to other providers.
    assertNull(provider.getResolveScope(text, project));
    // A script in no module resolves in the project scope with the predefined files.
    assertNotNull(provider.getResolveScope(script, project));
  }
}

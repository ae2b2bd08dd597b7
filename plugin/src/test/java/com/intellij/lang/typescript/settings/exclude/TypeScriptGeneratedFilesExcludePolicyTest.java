/*
 * Finds the exclude policy among the registered directory-index exclude extensions and drives it
 * through the project's exclude manager: two generated files become file URLs, turning off
 * declaration files drops the .d.ts one, and a state with generated-file exclusion off yields no
 * URLs even with a path listed. The manager's state is reset in finally so the shared default
 * project keeps no exclusions.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.impl.DirectoryIndexExcludePolicy;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Generated files left out of the project index: their file URLs, declaration files only when asked, none when off. */
class TypeScriptGeneratedFilesExcludePolicyTest {
  @Test
  void excludedGeneratedFilesBecomeFileUrls() {
    TypeScriptGeneratedFilesExcludePolicy policy = DirectoryIndexExcludePolicy.EP_NAME.findExtension(TypeScriptGeneratedFilesExcludePolicy.class);
    assertNotNull(policy, "the descriptor registers no exclude policy for generated files");
    TypeScriptExcludeManager manager = TypeScriptExcludeManager.getInstance(ProjectManager.getInstance().getDefaultProject());
    manager.loadState(new TypeScriptExcludeManager.State());
    try {
      manager.setFiles(List.of(new LightVirtualFile("out/a.js"), new LightVirtualFile("out/a.d.ts")));
      assertArrayEquals(new String[]{"file:///out/a.js", "file:///out/a.d.ts"}, policy.getExcludeUrlsForProject());

      manager.setExcludeDeclarationFiles(false);
      assertArrayEquals(new String[]{"file:///out/a.js"}, policy.getExcludeUrlsForProject());

      TypeScriptExcludeManager.State off = new TypeScriptExcludeManager.State();
      off.excludeGeneratedFiles = false;
      off.exactExcludedFiles = List.of("/out/a.js");
      // Loading a whole State replaces the earlier files and flags at once, so only this state's
      // settings apply.
      manager.loadState(off);
      assertEquals(0, policy.getExcludeUrlsForProject().length);
    }
    finally {
      manager.loadState(new TypeScriptExcludeManager.State());
    }
  }
}

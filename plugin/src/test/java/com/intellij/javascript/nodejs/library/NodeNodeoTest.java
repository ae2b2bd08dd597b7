package com.intellij.javascript.nodejs.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NodeNodeoTest {
  @Test
  void theProjectGuardStopsAFileIndexExtensionFromComputingItselfAgain() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    FileIndexExtensionRecursionGuard guard = FileIndexExtensionRecursionGuard.getInstance(project);
    assertSame(guard, project.getService(FileIndexExtensionRecursionGuard.class));

    String[] inner = new String[2];
    String outer = guard.computeFileIndexExtensionPreventingRecursion(String.class, () -> {
      // The same extension class again, deeper on this thread: prevented, the caller gets null.
      inner[0] = guard.computeFileIndexExtensionPreventingRecursion(String.class, () -> "again");
      // Another extension class is computed as usual.
      inner[1] = guard.computeFileIndexExtensionPreventingRecursion(Integer.class, () -> "other");
      return "roots";
    });

    assertEquals("roots", outer);
    assertNull(inner[0]);
    assertEquals("other", inner[1]);
    // Once the outer computation is over, the class may be computed again.
    assertEquals("later", guard.computeFileIndexExtensionPreventingRecursion(String.class, () -> "later"));
  }
}

package com.intellij.lang.javascript;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.fixtures.BasePlatformTestCase;
import org.jetbrains.annotations.NotNull;

/**
 * A light fixture test over a folder of files: the test's "before" folder is copied into the project, the action runs over
 * the copy, and the result must equal the test's "after" folder. Tests that only check availability or conflicts turn
 * myDoCompare off.
 */
public abstract class LightPlatformMultiFileFixtureTestCase extends BasePlatformTestCase {
  protected boolean myDoCompare = true;

  protected void doTest(@NotNull PerformAction performAction) {
    String testName = getTestName(true);
    VirtualFile rootDir = myFixture.copyDirectoryToProject(testName + "/before", "");
    VirtualFile rootAfter = LocalFileSystem.getInstance().findFileByPath(getTestDataPath() + "/" + testName + "/after");
    performAction.performAction(rootDir, rootAfter);
    PsiDocumentManager.getInstance(getProject()).commitAllDocuments();
    if (myDoCompare) {
      assertNotNull("No expected folder " + testName + "/after", rootAfter);
      PlatformTestUtil.assertDirectoriesEqual(rootAfter, rootDir);
    }
  }

  /** The action under test, over the copied folder; rootAfter is the expected result. */
  protected interface PerformAction {
    void performAction(VirtualFile rootDir, VirtualFile rootAfter);
  }
}

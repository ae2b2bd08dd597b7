/*
 * Base for move refactoring tests over a multi-file fixture. Each path to move is resolved under
 * the root directory to a file or a directory, the target directory is resolved the same way, and
 * a files-or-directories move processor runs. Conflicts raised by the processor are compared with
 * the expected messages, and when conflicts occur the inherited myDoCompare flag is cleared.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.move.moveFilesOrDirectories.MoveFilesOrDirectoriesProcessor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSMoveTestBase extends LightPlatformMultiFileFixtureTestCase {

  protected final void doTest(String toMove, String targetDirName) {
    // Passing null as conflicts means the move is expected to succeed without conflicts.
    doTest(new String[]{toMove}, targetDirName, null);
  }

  protected final void doTest(String[] toMove, String targetDirName, String[] conflicts) {
    doTest(createAction(toMove, targetDirName, conflicts));
  }

  protected @Nullable PsiElement findElementToMove(VirtualFile rootDir, String toMove) {
    VirtualFile file = VfsUtilCore.findRelativeFile(toMove, rootDir);
    assertNotNull("Virtual file not found by path " + toMove, file);
    PsiManager psiManager = myFixture.getPsiManager();
    // A file is preferred over a directory. If neither is found the result is null, and the
    // caller's mapNotNull drops the path.
    return ObjectUtils.coalesce(psiManager.findFile(file), psiManager.findDirectory(file));
  }

  /**
   * Overridable factory; the default ignores targetDirectoryName and runs the move with both
   * boolean flags false and no callbacks.
   */
  protected @NotNull BaseRefactoringProcessor createProcessor(List<PsiElement> toMove, PsiDirectory targetDirectory, String targetDirectoryName) {
    return new MoveFilesOrDirectoriesProcessor(myFixture.getProject(), PsiUtilCore.toPsiElementArray(toMove), targetDirectory, false,
                                               false, null, null);
  }

  protected @NotNull PerformAction createAction(String[] toMove, String targetDirName, String[] conflicts) {
    return new PerformAction() {
      @Override
      public void performAction(VirtualFile rootDir, VirtualFile rootAfter) {
        List<PsiElement> psiElementsToMove = ContainerUtil.mapNotNull(toMove, path -> findElementToMove(rootDir, path));
        // Fails when none of the paths resolved to a file or directory.
        assertNotEmpty(psiElementsToMove);
        VirtualFile tagetVirtualDir = VfsUtilCore.findRelativeFile(targetDirName, rootDir);
        assertNotNull("Target dir " + targetDirName + " not found", tagetVirtualDir);
        PsiDirectory targetDirectory = myFixture.getPsiManager().findDirectory(tagetVirtualDir);
        assertNotNull(targetDirectory);

        BaseRefactoringProcessor processor = createProcessor(psiElementsToMove, targetDirectory, targetDirName);

        try {
          processor.run();
          // Reaching this line means the move raised no conflicts, which passes only if none were
          // expected.
          assertTrue("Conflicts expected but not found", conflicts == null || conflicts.length == 0);
        }
        catch (BaseRefactoringProcessor.ConflictsInTestsException e) {
          // Conflict messages must match the expected set ignoring order. Clearing myDoCompare
          // marks this outcome in place of a completed move.
          assertTrue("Conflicts not expected but found:" + e.getMessage(), conflicts != null && conflicts.length > 0);
          assertSameElements(e.getMessages(), conflicts);
          myDoCompare = false;
        }
      }
    };
  }
}

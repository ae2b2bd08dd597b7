/*
 * Test base for JavaScript and TypeScript module tests that copies a per-test directory into the
 * project, opens its main file, checks highlighting, and then collects completion items or invokes
 * an intention and compares the result with an expected after-file. setUp turns on the import and
 * module inspections listed by defaultModuleInspections(). The copyDirCallback field is state
 * shared across calls: a caller sets it, the next copy-directory run applies it to the copied
 * root, and that run's finally block resets it to null. The doTestWithCopyDirectory overloads
 * chain toward the five-argument one, filling in defaults along the way.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.lang.javascript.JSHighlightingAndCompletionLightTestBase;
import com.intellij.lang.javascript.JSTestUtilsKt;
import com.intellij.lang.javascript.inspections.JSFileReferencesInspection;
import com.intellij.lang.javascript.inspections.JSUnresolvedReferenceInspection;
import com.intellij.lang.javascript.inspections.JSXUnresolvedComponentInspection;
import com.intellij.lang.javascript.inspections.TypeScriptCheckImportInspection;
import com.intellij.lang.typescript.inspections.ES6PreferShortImportInspection;
import com.intellij.lang.typescript.inspections.TypeScriptJSXUnresolvedComponentInspection;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;

import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSImportHighlightingAndCompletionLightTestBase extends JSHighlightingAndCompletionLightTestBase {
  protected void defaultHighlightingTestForFourFiles() {
    // Builds the names from the test name and extension, for example test "Foo" with extension
    // "ts" gives Foo.ts, Foo_2.ts, Foo_3.ts and Foo_4.ts.
    doTestFor(true, new String[]{getTestName(false) + "." + getExtension(), getTestName(false) + "_2." + getExtension(), getTestName(false) + "_3." + getExtension(), getTestName(false) + "_4." + getExtension()});
  }

  protected LookupElement[] defaultHighlightingAndCompletionTestForThreeFiles() {
    // Uses the same naming scheme as the four-file variant but without the _4 file, and returns
    // the lookup elements from doTestFor.
    return doTestFor(new String[]{getTestName(false) + "." + getExtension(), getTestName(false) + "_2." + getExtension(), getTestName(false) + "_3." + getExtension()});
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // Every test in a subclass runs with these inspections enabled, so highlighting checks expect
    // their warnings.
    myFixture.enableInspections(defaultModuleInspections());
  }

  @Override
  protected boolean useAssertOnRecursionPreventionByDefault() {
    return true;
  }

  /**
   * A one-shot hook that receives the copied root directory after copying and before the main file
   * is opened; every copy-directory runner clears it when it finishes.
   */
  protected Consumer<VirtualFile> copyDirCallback = null;

  protected LookupElement[] doTestWithNodeModules() {
    return doTestWithCopyDirectory();
  }

  protected LookupElement[] doTestWithCopyDirectory(@NotNull Consumer<VirtualFile> copyDirCallback) {
    // Stored in the field rather than passed on, because the five-argument overload reads it and
    // resets it in its finally block.
    this.copyDirCallback = copyDirCallback;
    return doTestWithCopyDirectory(1);
  }

  protected LookupElement[] doTestWithCopyDirectory() {
    return doTestWithCopyDirectory(1);
  }

  protected LookupElement[] doTestWithCopyDirectory(final int completionCallCount) {
    return doTestWithCopyDirectory(completionCallCount, getExtension());
  }

  protected LookupElement[] doTestWithCopyDirectory(final int completionCallCount, final String extWithoutDot) {
    return doTestWithCopyDirectory(completionCallCount, false, extWithoutDot);
  }

  protected LookupElement[] doTestWithCopyDirectory(final int completionCallCount,
                                                    final boolean smart,
                                                    final String ext) {
    return doTestWithCopyDirectory(completionCallCount, smart, ext, false);
  }

  protected LookupElement[] doTestWithCopyDirectory(final int completionCallCount,
                                                    final boolean smart,
                                                    final String ext,
                                                    final boolean checkWeakWarnings) {
    return doTestWithCopyDirectory(completionCallCount, smart, ext, checkWeakWarnings, getTestName(false));
  }

  protected LookupElement[] doTestWithCopyDirectory(final int completionCallCount,
                                                    final boolean smart,
                                                    final String ext,
                                                    final boolean checkWeakWarnings,
                                                    final @NotNull String directoryName) {
    try {
      // Copies the directory named after the test, or the given directoryName, to the project
      // root; dir is the copied root that is handed to the callback.
      VirtualFile dir = myFixture.copyDirectoryToProject(directoryName, "");
      if (copyDirCallback != null) {
        copyDirCallback.accept(dir);
      }

      // Runs pending event-queue work, including anything the copy or the callback queued, before
      // the file is opened.
      PlatformTestUtil.dispatchAllInvocationEventsInIdeEventQueue();
      // The main file is looked up at the project root, for example directory "Foo" with ext "ts"
      // opens Foo.ts from the copied content.
      myFixture.configureFromTempProjectFile(directoryName + "." + ext);

      checkHighlightingByOptions(checkWeakWarnings);

      // A count of zero skips completion and yields an empty array; otherwise the count and the
      // smart flag go to getLookupItems.
      LookupElement[] elements = completionCallCount == 0
                                 ? LookupElement.EMPTY_ARRAY
                                 : getLookupItems(completionCallCount, smart);

      // Runs even when completion was skipped.
      selectItemInCompletionList();
      return elements;
    }
    finally {
      // Reset even when an assertion fails, so the callback cannot carry over into a later run.
      copyDirCallback = null;
    }
  }

  protected void doHighlightOnlyTestWithCopyDirectory(final String extWithoutDot) {
    try {
      // Uses the test name as both the file name and the directory, with warnings checked.
      doHighlightOnlyTestWithCopyDirectory(extWithoutDot, getTestName(false), true);
    }
    finally {
      copyDirCallback = null;
    }
  }

  /**
   * The copied directory is always the one named after the test; only the opened file's name
   * varies.
   */
  protected void doHighlightOnlyTestWithCopyDirectory(final String ext, final String fileName, final boolean warnings) {
    try {
      VirtualFile dir = myFixture.copyDirectoryToProject(getTestName(false), "");
      if (copyDirCallback != null) {
        copyDirCallback.accept(dir);
      }
      myFixture.configureFromTempProjectFile(fileName + "." + ext);
      checkHighlightingByOptions(warnings);
    }
    finally {
      copyDirCallback = null;
    }
  }

  protected void doTestAutoImportWithCopyDirectory() {
    doTestAutoImportWithCopyDirectory(null);
  }

  protected void doTestAutoImportWithCopyDirectory(@Nullable String toImportName) {
    // A null name selects the default import key, which JSImportTestUtil matches against any
    // "Insert ... import " intention.
    doTestActionWithCopyDirectory(toImportName == null ? JSImportTestUtil.getActionName() : toImportName, getExtension());
  }

  protected void doTestActionWithCopyDirectory(String actionName, String extension, @NotNull Consumer<VirtualFile> copyDirCallback) {
    this.copyDirCallback = copyDirCallback;
    doTestActionWithCopyDirectory(actionName, extension, null, null);
  }

  protected void doTestActionWithCopyDirectory(final String actionName, final String extensionWithoutDot) {
    doTestActionWithCopyDirectory(actionName, extensionWithoutDot, null, null);
  }

  /**
   * Order: copy, before, callback, configure, afterConfigure, highlighting without warnings,
   * invoke the action, then compare with the after-file.
   */
  protected void doTestActionWithCopyDirectory(final String actionName,
                                               final String extensionWithoutDot,
                                               final @Nullable Runnable before,
                                               final @Nullable Runnable afterConfigure) {
    try {
      VirtualFile file = myFixture.copyDirectoryToProject(getTestName(false), "");
      // before sees the copied files but runs ahead of the callback and before any file is opened.
      if (before != null) {
        before.run();
      }
      if (copyDirCallback != null) {
        copyDirCallback.accept(file);
      }
      myFixture.configureFromTempProjectFile(getTestName(false) + "." + extensionWithoutDot);
      if (afterConfigure != null) {
        afterConfigure.run();
      }
      checkHighlightingByOptions(false);
      findAndInvokeIntentionAction(actionName);

      // Whether warnings are checked in the after-file comes from checkWarningForAfterFile().
      checkAfterFile(extensionWithoutDot, checkWarningForAfterFile());
    }
    finally {
      copyDirCallback = null;
    }
  }

  protected void doHighlightForFileInCopiedProject(@NotNull VirtualFile file) {
    myFixture.configureFromExistingVirtualFile(file);
    // With all three flags false, only errors are checked, not warnings, infos or weak warnings.
    myFixture.testHighlighting(false, false, false);
  }

  protected void copyAndPaste(@NotNull VirtualFile rootDirectory, String @NotNull [] pathToCopy, String @NotNull [] pathToPaste) {
    copyAndPaste(myFixture, rootDirectory, pathToCopy, pathToPaste);
  }

  public static void copyAndPaste(final CodeInsightTestFixture fixture,
                                  @NotNull VirtualFile rootDirectory,
                                  String @NotNull [] pathToCopy,
                                  String @NotNull [] pathToPaste) {
    // Path arrays are segments relative to rootDirectory; a missing file fails here with a
    // NullPointerException.
    fixture.configureFromExistingVirtualFile(Objects.requireNonNull(VfsUtil.findRelativeFile(rootDirectory, pathToCopy)));
    // Runs the editor's Copy action in the source file, then opens the target file and pastes
    // there through the helper that waits for the JS copy-paste service.
    fixture.performEditorAction("EditorCopy");
    fixture.configureFromExistingVirtualFile(Objects.requireNonNull(VfsUtil.findRelativeFile(rootDirectory, pathToPaste)));
    JSTestUtilsKt.pasteAndWaitJSCopyPasteService(fixture);
  }

  /**
   * Returns new inspection instances on each call.
   */
  public static LocalInspectionTool @NotNull [] defaultModuleInspections() {
    return new LocalInspectionTool[]{
      new JSXUnresolvedComponentInspection(),
      new TypeScriptJSXUnresolvedComponentInspection(),
      new JSUnresolvedReferenceInspection(),
      new NpmUsedModulesInstalledInspection(),
      new ES6PreferShortImportInspection(),
      new TypeScriptCheckImportInspection(),
      new JSFileReferencesInspection()
    };
  }
}

/*
 * Base class for JavaScript/TypeScript module import tests. Every test gets a fixed set of import
 * and reference inspections. Each test copies a directory named after the test into the project
 * root and opens a file in it. It then checks highlighting and either collects completion items or
 * invokes an intention and compares the result with an expected-after file. The
 * doTestWithCopyDirectory overloads fill in defaults one step at a time: one completion check,
 * getExtension, no smart completion, no weak warnings and the test name as directory.
 * copyDirCallback is shared state: some overloads set it, the copy methods pass it the copied root
 * and then reset it to null in finally.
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
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.fixtures.CodeInsightTestFixture;
import com.intellij.util.ui.UIUtil;

import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSImportHighlightingAndCompletionLightTestBase extends JSHighlightingAndCompletionLightTestBase {

  protected void defaultHighlightingTestForFourFiles() {
    // For a test name Foo and extension js, this highlights Foo.js, Foo_2.js, Foo_3.js and
    // Foo_4.js together.
    doTestFor(true, getTestName(false) + "." + getExtension(), getTestName(false) + "_2" + "." + getExtension(), getTestName(false) + "_3" + "." + getExtension(), getTestName(false) + "_4" + "." + getExtension());
  }

  protected LookupElement [] defaultHighlightingAndCompletionTestForThreeFiles() {
    return doTestFor(getTestName(false) + "." + getExtension(), getTestName(false) + "_2" + "."+getExtension(), getTestName(false) + "_3" + "." + getExtension());
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Inspections are enabled only after super.setUp, because the fixture is created there.
    myFixture.enableInspections(defaultModuleInspections());
  }

  @Override
  protected boolean useAssertOnRecursionPreventionByDefault() {
    return true;
  }

  /**
   * Null means no hook. Each copy-directory method resets it in finally, so a callback never
   * carries over into a later call.
   */
  protected Consumer<VirtualFile> copyDirCallback = null;

  protected LookupElement [] doTestWithNodeModules() {
    return doTestWithCopyDirectory();
  }

  protected LookupElement[] doTestWithCopyDirectory(@NotNull Consumer<VirtualFile> copyDirCallback) {
    // The field is set just before delegating, and the delegate clears it when it finishes.
    this.copyDirCallback = copyDirCallback;
    return doTestWithCopyDirectory(1);
  }

  protected LookupElement[] doTestWithCopyDirectory() {
    return doTestWithCopyDirectory(1);
  }

  protected LookupElement [] doTestWithCopyDirectory(int completionCheckCountArgument) {
    return doTestWithCopyDirectory(completionCheckCountArgument, getExtension());
  }

  protected LookupElement [] doTestWithCopyDirectory(final int completionCheckCountArgument, final String ext) {
    return doTestWithCopyDirectory(completionCheckCountArgument, false, ext);
  }

  protected LookupElement [] doTestWithCopyDirectory(final int completionCheckCountArgument, boolean isSmartCompletion, String ext) {
    return doTestWithCopyDirectory(completionCheckCountArgument, isSmartCompletion, ext, false);
  }

  protected LookupElement[] doTestWithCopyDirectory(int completionCheckCountArgument, boolean isSmartCompletion, String ext, boolean doWeakWarnings) {
    return doTestWithCopyDirectory(completionCheckCountArgument, isSmartCompletion, ext, doWeakWarnings, getTestName(false));
  }

  protected LookupElement[] doTestWithCopyDirectory(int completionCheckCountArgument,
                                                    boolean isSmartCompletion,
                                                    String ext,
                                                    boolean doWeakWarnings,
                                                    @NotNull String directoryName) {
    try {
      // The directory is copied straight into the project root, so the main file is found at
      // directoryName.ext in the root.
      final VirtualFile rootDir = myFixture.copyDirectoryToProject(directoryName, "");
      if (copyDirCallback != null) {
        copyDirCallback.accept(rootDir);
      }
      // Pending UI events from the copy and the callback are flushed before the file is opened.
      UIUtil.dispatchAllInvocationEvents();
      myFixture.configureFromTempProjectFile(directoryName + "." + ext);
      checkHighlightingByOptions(doWeakWarnings);
      // A count of 0 skips completion and returns an empty array. selectItemInCompletionList still
      // runs below.
      LookupElement[] items =
        completionCheckCountArgument == 0 ? LookupElement.EMPTY_ARRAY : getLookupItems(completionCheckCountArgument, isSmartCompletion);
      selectItemInCompletionList();
      return items;
    }
    finally {
      copyDirCallback = null;
    }
  }

  protected void doHighlightOnlyTestWithCopyDirectory(String ext) {
    try {
      // The checked file has the test's own name, and weak warnings are included.
      doHighlightOnlyTestWithCopyDirectory(ext, getTestName(false), true);
    }
    finally {
      copyDirCallback = null;
    }
  }

  protected void doHighlightOnlyTestWithCopyDirectory(String ext,
                                                      String toCheckInFile,
                                                      boolean doWeakWarnings) {
    try {
      // The copied directory is always named after the test, while the checked file can be any
      // file at the root.
      final VirtualFile rootDir = myFixture.copyDirectoryToProject(getTestName(false), "");
      if (copyDirCallback != null) {
        copyDirCallback.accept(rootDir);
      }
      myFixture.configureFromTempProjectFile(toCheckInFile + "." + ext);
      checkHighlightingByOptions(doWeakWarnings);
    }
    finally {
      copyDirCallback = null;
    }
  }

  protected void doTestAutoImportWithCopyDirectory() {
    doTestAutoImportWithCopyDirectory(null);
  }

  protected void doTestAutoImportWithCopyDirectory(@Nullable String actionName) {
    if (actionName == null) {
      // Null falls back to the default import action name.
      actionName = JSImportTestUtil.getActionName();
    }

    doTestActionWithCopyDirectory(actionName, getExtension());
  }

  protected void doTestActionWithCopyDirectory(String intentionActionName, String extension, @NotNull Consumer<VirtualFile> copyDirCallback) {
    this.copyDirCallback = copyDirCallback;
    doTestActionWithCopyDirectory(intentionActionName, extension, null, null);
  }

  protected void doTestActionWithCopyDirectory(String intentionActionName, String extension) {
   doTestActionWithCopyDirectory(intentionActionName, extension, null, null);
  }

  protected void doTestActionWithCopyDirectory(String intentionActionName, String extension, @Nullable Runnable runnable, @Nullable Runnable afterConfigureRunnable) {
    try {
      // Order matters: copy, then runnable, then callback with the root, then open the file, then
      // afterConfigureRunnable. Highlighting is checked without weak warnings before the intention
      // runs, and the result is compared with the after file.
      final VirtualFile rootDir = myFixture.copyDirectoryToProject(getTestName(false), "");

      if (runnable != null) {
        runnable.run();
      }
      if (copyDirCallback != null) copyDirCallback.accept(rootDir);
      myFixture.configureFromTempProjectFile(getTestName(false) + "." + extension);
      if (afterConfigureRunnable != null) {
        afterConfigureRunnable.run();
      }
      checkHighlightingByOptions(false);
      findAndInvokeIntentionAction(intentionActionName);
      checkAfterFile(extension, checkWarningForAfterFile());
    }
    finally {
      copyDirCallback = null;
    }
  }

  protected void doHighlightForFileInCopiedProject(@NotNull VirtualFile file) {
    myFixture.configureFromExistingVirtualFile(file);
    // All three flags are off, so warnings, infos and weak warnings are not checked; only errors
    // are.
    myFixture.testHighlighting(false, false, false);
  }

  protected void copyAndPaste(@NotNull VirtualFile rootDir, String @NotNull [] pathToNodePackage, String @NotNull [] pathToImportComponent) {
    copyAndPaste(myFixture, rootDir, pathToNodePackage, pathToImportComponent);
  }

  public static void copyAndPaste(CodeInsightTestFixture fixture, @NotNull VirtualFile rootDir, String @NotNull [] pathToNodePackage, String @NotNull [] pathToImportComponent) {
    // Both paths are segments relative to rootDir. requireNonNull fails fast if either file is
    // missing. The copy action runs in the first file and the paste in the second.
    fixture.configureFromExistingVirtualFile(Objects.requireNonNull(VfsUtil.findRelativeFile(rootDir, pathToNodePackage)));
    fixture.performEditorAction(IdeActions.ACTION_EDITOR_COPY);
    fixture.configureFromExistingVirtualFile(Objects.requireNonNull(VfsUtil.findRelativeFile(rootDir, pathToImportComponent)));
    JSTestUtilsKt.pasteAndWaitJSCopyPasteService(fixture);
  }

  public static LocalInspectionTool @NotNull [] defaultModuleInspections() {
    // New inspection instances are created on each call.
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

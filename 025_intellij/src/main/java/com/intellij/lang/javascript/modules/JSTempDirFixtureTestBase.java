/*
 * Base class for JavaScript code-insight tests that load a test's data, check highlighting, and
 * compare the result with expected files. Data files are found by test name: "<name>.<ext>" is
 * opened and "<name>_after.<ext>" holds the expected result. setUp turns on the default and module
 * inspections unless a subclass returns false from useDefaultInspections, and tearDown clears the
 * stored language level. The doTestWithCopyDirectory overloads all end in the two-argument
 * version, and the action helpers run it first and then invoke a named intention and compare.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.lang.javascript.JSDaemonAnalyzerLightTestCase;
import com.intellij.lang.javascript.JSTestOption;
import com.intellij.lang.javascript.JSTestUtils;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.EditorTestUtil;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.testFramework.builders.ModuleFixtureBuilder;
import com.intellij.testFramework.fixtures.CodeInsightFixtureTestCase;
import com.intellij.testFramework.fixtures.ModuleFixture;
import com.intellij.util.Consumer;
import com.intellij.util.ui.UIUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSTempDirFixtureTestBase extends CodeInsightFixtureTestCase<ModuleFixtureBuilder<ModuleFixture>> {
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Creates the project base directory if it does not exist yet, so copies into the project root
    // have a target.
    PlatformTestUtil.getOrCreateProjectBaseDir(getProject());
    if (useDefaultInspections()) {
      myFixture.enableInspections((InspectionProfileEntry[])JSDaemonAnalyzerLightTestCase.defaultInspections());
      myFixture.enableInspections((InspectionProfileEntry[])JSImportHighlightingAndCompletionLightTestBase.defaultModuleInspections());
    }
  }

  protected boolean useDefaultInspections() {
    return true;
  }

  @Override
  protected void tearDown() throws Exception {
    try {
      // Passing null clears any language level a test stored; a failure is only recorded as
      // suppressed, so super.tearDown in the finally block still runs.
      JSRootConfiguration.getInstance(getProject()).storeLanguageLevelAndUpdateCaches(null);
    }
    catch (Throwable e) {
      addSuppressedException(e);
    }
    finally {
      super.tearDown();
    }
  }

  /**
   * The null callback leaves the copied directory unchanged before highlighting is checked.
   */
  protected void doTestActionWithCopyDirectory(@NotNull String actionName, @NotNull String extension) {
    doTestWithCopyDirectory(null, extension);
    invokeActionAndCheckAfterFile(actionName, extension);
  }

  protected void doTestActionWithCopyDirectory(@Nullable Consumer<VirtualFile> copyDirCallback,
                                               @NotNull String actionName,
                                               @NotNull String extension) {
    doTestWithCopyDirectory(copyDirCallback, extension);
    invokeActionAndCheckAfterFile(actionName, extension);
  }

  protected void invokeActionAndCheckAfterFile(@NotNull String actionName, @NotNull String extension) {
    findAndInvokeIntentionAction(actionName);

    checkAfterFile(extension);
  }

  protected void checkAfterFile(@NotNull String extensionWithoutDot) {
    // For a test named "Foo" and extension "ts", this compares against getTestDataPath() +
    // "/Foo_after.ts", including its highlighting markup.
    JSDaemonAnalyzerLightTestCase.checkHighlightByFile(myFixture, getTestDataPath() + "/" + getTestName(false) + "_after." + extensionWithoutDot);
  }

  /**
   * The suffix goes between the test name and "_after"; for example, "Foo" with "_2" gives
   * "Foo_2_after.ts".
   */
  protected void checkAfterFile(@NotNull String extensionWithoutDot, @NotNull String suffix) {
    JSDaemonAnalyzerLightTestCase
      .checkHighlightByFile(myFixture, getTestDataPath() + "/" + getTestName(false) + suffix + "_after." + extensionWithoutDot);
  }

  protected void checkAfterFile(@NotNull String extensionWithoutDot, boolean withWarnings) {
    JSDaemonAnalyzerLightTestCase
      .checkHighlightByFile(myFixture, getTestDataPath() + "/" + getTestName(false) + "_after." + extensionWithoutDot, withWarnings);
  }

  protected VirtualFile doTestWithCopyDirectory() {
    return doTestWithCopyDirectory(null, getExtension());
  }

  protected @NotNull String getExtension() {
    return "js";
  }

  protected VirtualFile doTestWithCopyDirectory(@Nullable Consumer<VirtualFile> callback) {
    return doTestWithCopyDirectory(callback, getExtension());
  }

  /**
   * Uses the test name as the file name and passes true, so weak warnings are checked as well.
   */
  protected final void doHighlightOnlyTestWithCopyDirectory(String ext) {
    doHighlightOnlyTestWithCopyDirectory(ext, getTestName(false), true);
  }

  protected void findAndInvokeActionWithExpectedCheck(String fixName, String ext) {
    IntentionAction intention = myFixture.findSingleIntention(fixName);
    myFixture.launchAction(intention);
    checkEditorText(ext);
  }

  protected void checkEditorText(String ext) {
    // Compares editor text through the fixture's result check, using a path relative to the test
    // data directory rather than the full path used by checkAfterFile.
    myFixture.checkResultByFile(getTestName(false) + "_after." + ext);
  }

  protected @NotNull VirtualFile copyDirectory() {
    // Copies the data directory named after the test into the project root; the returned file is
    // that copied directory.
    VirtualFile file = myFixture.copyDirectoryToProject(getTestName(false), "");
    return file;
  }

  protected void doHighlightOnlyTestWithCopyDirectory(String ext, String fileName, boolean warnings) {
    copyDirectory();
    // The name is resolved inside the temporary project, so the file must be part of the copied
    // directory.
    myFixture.configureFromTempProjectFile(fileName + "." + ext);

    checkHighlightingByOptions(warnings);
  }

  protected VirtualFile doTestWithCopyDirectory(@Nullable Consumer<VirtualFile> callback, @NotNull String ext) {
    VirtualFile dir = copyDirectory();
    if (callback != null) {
      // The callback runs inside a write action so it can create or change files in the copied
      // directory.
      WriteAction.run(() -> callback.consume(dir));
    }
    // Flushes pending UI events from the copy and the callback before the file is opened and
    // highlighted.
    UIUtil.dispatchAllInvocationEvents();
    myFixture.configureFromTempProjectFile(getTestName(false) + "." + ext);
    // Weak warnings are not checked here, unlike doHighlightOnlyTestWithCopyDirectory with
    // warnings set to true.
    checkHighlightingByOptions(false);
    return dir;
  }

  protected void checkHighlightingByOptions(boolean checkWeakWarnings) {
    // Options on the test method control the check: WithLineMarkers turns on info checking, and
    // WithoutWarnings turns off warning checking.
    boolean hasInfos = JSTestUtils.testMethodHasOption(getClass(), getTestName(false), JSTestOption.WithLineMarkers);
    myFixture.checkHighlighting(!JSTestUtils.testMethodHasOption(getClass(), getTestName(false), JSTestOption.WithoutWarnings), hasInfos,
                                checkWeakWarnings);
  }


  protected void findAndInvokeIntentionAction(String name) {
    JSImportTestUtil.findAndInvokeIntentionAction(myFixture, name, false);
  }

  protected void defaultTest() {
    myFixture.configureByFile(getTestName(false) + "." + getExtension());
    checkHighlightingByOptions(false);
  }

  /**
   * Checks highlighting first, types the character at the caret, then compares the editor with the
   * "_after" file.
   */
  protected void defaultTestWithTyping(char c) {
    defaultTest();
    EditorTestUtil.performTypingAction(myFixture.getEditor(), c);
    checkAfterFile(getExtension());
  }

  protected void checkAfterHighlighting() {
    checkAfterFile(getExtension());
  }

  /**
   * For fileCount 3, name "Foo" and extension "js", this opens Foo.js, Foo_2.js and Foo_3.js;
   * fileCount must be at least 1 because index 0 is always written.
   */
  protected void defaultTestForNFiles(int fileCount) {
    String[] fileNames = new String[fileCount];
    final String testName = getTestName(false);

    final String ext = getExtension();
    fileNames[0] = testName + "." + ext;
    for (int i = 1; i < fileCount; i++) {
      fileNames[i] = testName + "_" + (i + 1) + "." + ext;
    }
    myFixture.configureByFiles(fileNames);
    myFixture.testHighlighting();
  }

  protected void doTestFor(boolean checkWarnings, String... filePaths) {
    myFixture.configureByFiles(filePaths);
    // Infos and weak warnings are not checked; only warnings can be turned on.
    myFixture.testHighlighting(checkWarnings, false, false);
  }

  protected void doTest(@NonNls @NotNull String filePath, boolean checkWarnings, boolean checkInfos, boolean checkWeakWarnings)
    throws Exception {
    myFixture.configureByFile(filePath);
    myFixture.testHighlighting(checkWarnings, checkInfos, checkWeakWarnings);
  }

  protected void appendNodeModulesToProject(Project project, com.intellij.openapi.module.Module module, String testDataPath) throws Exception {
    // Copies the test data "node_modules" directory to "node_modules" under the project root.
    myFixture.copyDirectoryToProject("node_modules", "node_modules");
  }

  /**
   * Converts a path relative to the guessed project directory into an absolute path, throwing
   * AssertionError if the root or the file cannot be found.
   */
  protected @NotNull String getAbsolutePathToProjectDirOrFile(final @NotNull String projectRelativePath) {
    VirtualFile projectRootVirtualFile = ProjectUtil.guessProjectDir(getProject());
    if (projectRootVirtualFile == null) {
      throw new AssertionError("Couldn't resolve root of test project");
    }
    VirtualFile foundVirtualFile = projectRootVirtualFile.findFileByRelativePath(projectRelativePath);
    if (foundVirtualFile == null) {
      throw new AssertionError(
        "Couldn't find project relative virtual file with '" + projectRelativePath + "' in test project");
    }
    String path = foundVirtualFile.getPath();
    return path;
  }
}

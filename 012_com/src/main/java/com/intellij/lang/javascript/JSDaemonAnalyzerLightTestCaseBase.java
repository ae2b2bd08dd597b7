/*
 * Base for light JavaScript/TypeScript highlighting tests. It resolves data files named after the
 * test under the test-data root plus a subclass base path, copies any extra files into the
 * project, opens the first one and checks its highlighting against the markup embedded in it.
 * Options read from the test method switch warning, info, line-marker and symbol-name checks.
 * Quick-fix tests then highlight again, launch the first intention whose text starts with a given
 * prefix and compare the editor with a "_after" file. setUp can turn on recursion assertions, and
 * tearDown drops temporary code style settings before the parent teardown.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.lang.ecmascript6.psi.impl.JSImportsCoroutineScope;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.impl.VfsRootAccess;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.testFramework.ExpectedHighlightingData;
import com.intellij.testFramework.InspectionsKt;
import com.intellij.testFramework.VfsTestUtil;
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl;
import com.intellij.testFramework.utils.coroutines.CoroutinesTestUtilKt;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

public abstract class JSDaemonAnalyzerLightTestCaseBase extends TypeScriptTypeEngineTestCase {

  protected abstract String getBasePath();

  /**
   * Shared root for all JS test data; getTestDataPath appends the subclass base path to it.
   */
  public static String getTestDataPathStatic() {
    return JSTestUtils.getTestDataPath();
  }

  protected abstract String getExtension();

  /**
   * Builds the single file name from the test name and extension, e.g. a test named "Foo" with
   * extension "ts" checks "Foo.ts" with warnings on.
   */
  protected void defaultTest() {
    String testName = getTestName(false);
    String extension = getExtension();
    doTestFor(true, testName + "." + extension);
  }

  /**
   * Same as defaultTest, but with an extension chosen by the caller, e.g. defaultTest("js") checks
   * "Foo.js".
   */
  public void defaultTest(String extWithoutDot) {
    String testName = getTestName(false);
    doTestFor(true, testName + "." + extWithoutDot);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Runs only when a subclass overrides the hook below to return true; otherwise individual
    // tests can opt in through doTestWithExplicitAssertOnRecursion.
    if (useAssertOnRecursionPreventionByDefault()) {
      JSTestUtils.configureRecursionAssertions(this);
    }
  }

  protected void defaultTestForTwoFiles() {
    defaultTestForNFiles(2);
  }

  @Override
  protected void tearDown() throws Exception {
    // The settings drop is wrapped so that any failure is recorded as suppressed, and
    // super.tearDown in finally still runs.
    try {
      CodeStyleSettingsManager.getInstance(getProject()).dropTemporarySettings();
    }
    catch (Exception e) {
      addSuppressedException(e);
    }
    finally {
      super.tearDown();
    }
  }

  /**
   * Hook for subclasses; returning true enables recursion assertions in setUp for every test in
   * the class.
   */
  protected boolean useAssertOnRecursionPreventionByDefault() {
    return false;
  }

  public void defaultTestForNFiles(final int count) {
    String testName = getTestName(false);
    String extension = getExtension();
    final String[] paths = getFileNamesForNFiles(count, testName, extension);
    doTestFor(true, paths);
  }

  /**
   * The first name has no suffix and the rest are numbered from 2, e.g. count 3, "Foo", "ts" gives
   * Foo.ts, Foo_2.ts, Foo_3.ts. count must be at least 1, since ret[0] is always written.
   */
  public static String @NotNull [] getFileNamesForNFiles(int count, String testName, String extension) {
    String[] ret = new String[count];
    ret[0] = testName + "." + extension;
    for (int i = 1; i < count; ++i) {
      ret[i] = testName + "_" + (i + 1) + "." + extension;
    }

    return ret;
  }

  /**
   * Order matters: the tree access filter is set before any file is loaded, and only the first
   * path is opened and checked; the others are support files.
   */
  public void doTestFor(boolean checkWarnings,
                        @NonNls String @NonNls ... paths) {
    JSTestUtils.configureJSTreeAccessFilter(this, getTestName(false), myFixture);
    configureAndOpenEditor(paths);
    checkHighlightingByOptions(checkWarnings);
  }

  public void configureAndOpenEditor(String ... paths) {
    // A null or empty path list falls back to the single test-named file with the subclass
    // extension.
    if (paths==null || paths.length == 0) paths = new String[] { getTestName(false) + "." + getExtension() };
    // Loop starts at 1 because the first path is opened in the editor below, and the others are
    // only copied so they can be resolved. Gists are built after all copies and before opening.
    for(int i = 1; i < paths.length; ++i) {
      myFixture.copyFileToProject(paths[i]);
    }
    JSTestUtils.buildJSFileGists(getProject());
    configureEditorFile(paths[0]);
  }

  protected void checkHighlightingByOptions(final boolean checkWarnings) {
    // Infos are checked if the test method carries either WithLineMarkers or WithInfos.
    final boolean checkInfos = JSTestUtils.testMethodHasOption(getClass(), getTestName(false), JSTestOption.WithLineMarkers)
                               || JSTestUtils.testMethodHasOption(getClass(), getTestName(false), JSTestOption.WithInfos);
    Document document = myFixture.getDocument(myFixture.getFile());
    // Presence of WithoutWarnings negates the first flag; the checkWarnings argument and
    // checkInfos follow, and the last flag is fixed to false.
    ExpectedHighlightingData data =
      new ExpectedHighlightingData(document, !JSTestUtils.testMethodHasOption(getClass(), getTestName(false), JSTestOption.WithoutWarnings),
                                   checkWarnings, checkInfos, false);
    if (JSTestUtils.testMethodHasOption(getClass(), getTestName(false), JSTestOption.WithSymbolNames)) {
      data.checkSymbolNames();
    }
    // init is called after the symbol-name switch is set and before highlighting is collected and
    // compared.
    data.init();
    ((CodeInsightTestFixtureImpl)myFixture).collectAndCheckHighlighting(data);
  }

  protected void configureEditorFile(final String file) {
    myFixture.configureByFile(file);
  }


  @Override
  protected String getTestDataPath() {
    // getBasePath is appended as it stands, so it must carry its own separators.
    return getTestDataPathStatic() + getBasePath();
  }


  protected void doSimpleHighlightingWithInvokeFixAndCheckResult(String actionName, String ... files) {
    doHighlightingWithInvokeFixAndCheckResult(actionName, getExtension(), files);
  }

  public void doHighlightingWithInvokeFixAndCheckResult(String actionName, String extension, String ... files) {
    // With no files given, the test-named file with the given extension is used.
    if (files.length == 0) files = new String[] {getTestName(false) + "." + extension};

    // Highlighting is checked first; the fix is then looked up in a fresh highlighting pass inside
    // findSingleIntention.
    doTestFor(true, files);
    findAndInvokeActionWithExpectedCheck(actionName, extension);
  }

  public void findAndInvokeActionWithExpectedCheck(String actionName, String extension) {
    IntentionAction intention = findSingleIntention(actionName);

    // Subclasses that override checkPreview to return true also have the intention preview
    // verified before launch.
    if (checkPreview()) myFixture.checkPreviewAndLaunchAction(intention); else myFixture.launchAction(intention);

    checkEditorText(extension);
  }

  /**
   * The first action whose text starts with actionName wins, so a short prefix can match an
   * unintended fix. fail throws, so the return is reached only with a non-null match.
   */
  private @NotNull IntentionAction findSingleIntention(String actionName) {
    final List<HighlightInfo> infos = myFixture.doHighlighting();
    final List<IntentionAction> actions = getIntentionActions(infos, myFixture.getEditor(), myFixture.getFile());
    IntentionAction found = ContainerUtil.find(actions, action -> action.getText().startsWith(actionName));
    if (found == null) {
      fail(
        "Could not find action '" + actionName + "'.\n" +
        "Available actions: [" + StringUtil.join(ContainerUtil.map(actions, IntentionAction::getText), ", ") + "]\n" +
        "HighlightInfos: [" + StringUtil.join(infos, ", ") + "]"
      );
    }
    return found;
  }


  /**
   * The result lists the caret intentions first and then the quick fixes from the infos. A quick
   * fix is added only if it is not already an intention and is available at the current editor
   * position. Because the lambda returns null, the search never stops early and every registered
   * fix is visited. The returned list is unmodifiable.
   */
  @Unmodifiable
  protected static @NotNull List<IntentionAction> getIntentionActions(@NotNull Collection<? extends HighlightInfo> infos,
                                                                      @NotNull final Editor editor,
                                                                      @NotNull final PsiFile psiFile) {
    final List<IntentionAction> availableIntentions = CodeInsightTestFixtureImpl.getAvailableIntentions(editor, psiFile);
    final List<IntentionAction> quickFixActions = new ArrayList<>();
    for (final HighlightInfo highlightInfo : infos) {
      highlightInfo.findRegisteredQuickFix((desc, range) -> {
        final IntentionAction action = desc.getAction();
        if (!availableIntentions.contains(action) && action.isAvailable(psiFile.getProject(), editor, psiFile)) {
          quickFixActions.add(action);
        }
        return null;
      });
    }
    return ContainerUtil.concat(availableIntentions, quickFixActions);
  }

  protected boolean checkPreview() {
    return false;
  }

  protected void checkEditorText(String extension) {
    // Waits for pending import coroutines so that asynchronous import edits land before the text
    // is compared.
    CoroutinesTestUtilKt.waitCoroutinesBlocking(JSImportsCoroutineScope.get(getProject()));
    // Expected file is the test name plus "_after", e.g. "Foo_after.ts".
    myFixture.checkResultByFile(getTestName(false) + "_after" + "." + extension);
  }


  public void defaultStubTest() {
    // Runs the two-file highlighting test inside the file tree access filter.
    defaultStubTest(() -> defaultTestForTwoFiles());
  }

  protected <T extends Exception> void defaultStubTest(ThrowableRunnable<T> toRun) throws T {
    JSTestUtils.withFileTreeAccessFilter(myFixture, this, toRun);
  }

  protected void doTestWithExplicitAssertOnRecursion(boolean enabled, final boolean checkWarnings,
                                                     @NonNls String @NonNls... paths) {
    // Passing false does not switch off assertions already enabled by setUp.
    if(enabled) JSTestUtils.configureRecursionAssertions(this);
    doTestFor(checkWarnings, paths);
  }

  /**
   * Counts everything except plain information and injected-language fragment and background
   * highlights, e.g. one error plus two information infos gives 1.
   */
  protected static int countNonInformationHighlights(Collection<HighlightInfo> infosAfterApplyingAction) {
    int ret = 0;
    for (HighlightInfo i : infosAfterApplyingAction) {
      if (i.type != HighlightInfoType.INFORMATION
          && i.type != HighlightInfoType.INJECTED_LANGUAGE_FRAGMENT
          && i.type != HighlightInfoType.INJECTED_LANGUAGE_BACKGROUND) {
        ret += 1;
      }
    }
    return ret;
  }

  protected final void enableInspectionTool(final @NotNull InspectionProfileEntry tool) {
    // The tool is registered against the test root disposable, tying it to this test.
    InspectionsKt.enableInspectionTool(getProject(), tool, getTestRootDisposable());
  }

  protected void enableInspectionTools(final InspectionProfileEntry @NotNull ... tools) {
    InspectionsKt.enableInspectionTools(getProject(), getTestRootDisposable(), tools);
  }

  protected void disableInspectionTool(@NotNull String shortName) {
    InspectionProfileImpl profile = InspectionProjectProfileManager.getInstance(getProject()).getCurrentProfile();
    // Names unknown to the current profile are ignored rather than failing.
    if (profile.getInspectionTool(shortName, getProject()) != null) {
      profile.setToolEnabled(shortName, false);
    }
  }

  protected @NotNull VirtualFile findVirtualFile(@NotNull String filePath) {
    // filePath is relative to the test data path, and root access is granted for the test's
    // lifetime before the case-sensitive lookup.
    String absolutePath = getTestDataPath() + filePath;
    VfsRootAccess.allowRootAccess(getTestRootDisposable(), absolutePath);
    VirtualFile file = VfsTestUtil.findFileByCaseSensitivePath(absolutePath);
    return file;
  }
}

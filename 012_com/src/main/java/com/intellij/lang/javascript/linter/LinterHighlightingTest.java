/*
 * Provides an abstract base for editor highlighting tests of an npm-based JavaScript linter
 * inspection. setUp enables the subclass's inspection and writes the chosen node package into the
 * linter's project configuration, so the test helpers must run after it. The helpers copy the
 * test-named data directory into the project, open the main file, force a full roots rescan and
 * index wait, then check the highlighting markup; the fix variants also apply a named intention
 * and compare the result with an "_after" file. tearDown compares the linter's editor notification
 * text against myExpectedGlobalAnnotation and then stops the inspection service.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.library.nodeModulesDir.NodeModulesIndexingRulesProvider;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.RootsChangeRescanningInfo;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.IndexingTestUtil;
import com.intellij.testFramework.PlatformTestUtil;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Tests linter highlighting on files in project.
 */
public abstract class LinterHighlightingTest extends JSExternalToolIntegrationTest {
  private static final Logger LOG = Logger.getInstance(LinterHighlightingTest.class);

  /**
   * Holds the expected notification text and the matching mode: startsWith is checked first,
   * contains only when startsWith is false, and exact equality when both are false.
   */
  protected static class ExpectedGlobalAnnotation {
    @NotNull private final String myText;
    private final boolean myStartsWith;
    private final boolean myContains;

    public ExpectedGlobalAnnotation(@NotNull String text, boolean startsWith, boolean contains) {
      myText = text;
      myStartsWith = startsWith;
      myContains = contains;
    }

    @NotNull
    public String getText() {
      return myText;
    }

    public boolean isStartsWith() {
      return myStartsWith;
    }

    public boolean isContains() {
      return myContains;
    }
  }

  /**
   * When null, tearDown requires that no notification exists for the opened file; a test must set
   * it before tearDown runs.
   */
  protected ExpectedGlobalAnnotation myExpectedGlobalAnnotation;

  @NotNull
  protected abstract InspectionProfileEntry getInspection();

  @Override
  protected boolean useDefaultInspections() {
    return false;
  }

  @Override
  protected @NotNull Map<@NotNull String, @Nullable String> getGlobalPackageVersionsToInstall() {
    // Maps package names to versions to install globally; subclasses override this map to install
    // their own linter.
    return Map.of("eslint", "8.57.0");
  }

  @Override
  protected final List<String> getPackagesToInstall() {
    // Made final and throwing so that installation is configured only through
    // getGlobalPackageVersionsToInstall.
    throw new RuntimeException("Inheritors should override getGlobalPackageVersionsToInstall() because this class overrides it");
  }

  @Override
  protected final String getMainPackageName() {
    return getPackageName();
  }

  protected abstract String getPackageName();

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    myFixture.enableInspections(getInspection());
    configureLinter();
  }

  protected void configureLinter() {
    // Wraps the package from getNodePackage in a NodePackageRef; subclasses can override this to
    // pass a different package to configureLinterForPackage.
    configureLinterForPackage(NodePackageRef.create(getNodePackage()));
  }

  protected void configureLinterForPackage(@NotNull NodePackageRef nodePackage) {
    JSLinterDescriptor descriptor = findLinterDescriptor();
    JSLinterConfiguration<?> configuration = JSLinterConfiguration.getInstance(myFixture.getProject(), descriptor.getConfigurationClass());
    ExtendedLinterState<?> state = configuration.getExtendedState();
    // Only npm-based linter states are supported; any other state type fails the test here before
    // the cast.
    Assert.assertTrue(state.getState() instanceof JSNpmLinterState);
    //noinspection rawtypes
    JSNpmLinterState linterState = (JSNpmLinterState)state.getState();
    NodeJsInterpreterRef interpreterRef = NodeJsInterpreterRef.createProjectRef();
    LOG.info("configureLinter. set NodeJS interpreter to " + interpreterRef);
    LOG.info("configureLinter. set " + getPackageName() + " package path to " + nodePackage);
    // withLinterPackage returns a state value that only takes effect once written back through
    // setExtendedState below.
    linterState = linterState.withLinterPackage(nodePackage);
    //noinspection unchecked
    configuration.setExtendedState(true, linterState);
  }

  @NotNull
  protected JSLinterDescriptor findLinterDescriptor() {
    // Picks the first registered descriptor whose packageName equals getPackageName; the assertion
    // fails the test if no descriptor matches.
    JSLinterDescriptor descriptor = ContainerUtil.find(JSLinterDescriptor.EP_NAME.getExtensionList(),
                                                       d -> getPackageName().equals(d.packageName()));
    Assert.assertNotNull(descriptor);
    return descriptor;
  }

  @Override
  public void tearDown() throws Exception {
    // Failures here are added as suppressed exceptions instead of thrown, so super.tearDown in
    // finally always runs and the fixture is disposed.
    try {
      checkGlobalAnnotation();
      JSLinterInspection.ensureInspectionServiceStopped(myFixture.getProject(), getInspection().getClass());
    }
    catch (Throwable e) {
      addSuppressedException(e);
    }
    finally {
      super.tearDown();
    }
  }

  private void checkGlobalAnnotation() {
    try {
      // A test that never configured a file has no notification to check, so the check is skipped.
      if (myFixture.getFile() == null) {
        return;
      }
      VirtualFile file = myFixture.getFile().getVirtualFile();
      assertNotNull(file);
      String text = getAnnotationText();

      // Example: expected text "Error" with startsWith set passes for actual "Error: config
      // missing", but with both flags false it fails because the strings are not equal.
      if (myExpectedGlobalAnnotation == null) {
        Assert.assertNull(text);
        return;
      }
      Assert.assertNotNull(text);
      String expectedText = myExpectedGlobalAnnotation.getText();
      if (myExpectedGlobalAnnotation.isStartsWith()) {
        assertTrue(text, text.startsWith(expectedText));
      } else if (myExpectedGlobalAnnotation.isContains()) {
        assertTrue(text, text.contains(expectedText));
      } else {
        assertEquals(expectedText, text);
      }
    }
    catch (Throwable th) {
      // Prints the inspection name and trace before rethrowing so the failure is identifiable even
      // though tearDown only records it as suppressed.
      System.err.println("Global annotation check failed for " + getInspection().getShortName());
      th.printStackTrace(System.err);
      throw th;
    }
  }

  /**
   * Reads the notification text stored for this inspection class and the current file; it assumes
   * a file is configured, which checkGlobalAnnotation ensures before calling.
   */
  protected @Nullable String getAnnotationText() {
    VirtualFile file = myFixture.getFile().getVirtualFile();
    //noinspection unchecked
    var clazz = (Class<? extends JSLinterInspection>)getInspection().getClass();
    return JSLinterEditorNotifications.getInstance(getProject())
      .getNotificationText(clazz, file);
  }

  protected void doEditorHighlightingTest(@NotNull String mainFileRelativePath) {
    doEditorHighlightingTest(mainFileRelativePath, null);
  }

  protected void doFixTestForDirectory(String mainFileName, String extension, String intentionDescription) {
    doFixTestForDirectory(mainFileName, extension, intentionDescription, null);
  }

  protected <TThrowable extends Throwable> void doFixTestForDirectory(String mainFileName,
                                                                      String extension,
                                                                      String intentionDescription,
                                                                      @Nullable ThrowableRunnable<TThrowable> configureFixture)
    throws TThrowable
  {
    // The test data directory is named after the test method; it serves only to locate the
    // expected "_after" file.
    final String testDir = getTestName(false);

    doEditorHighlightingTest(mainFileName + extension, configureFixture);

    IntentionAction intention = myFixture.getAvailableIntention(intentionDescription);
    assertNotNull(String.format("Expected intention with description %s to be available", intentionDescription), intention);
    myFixture.launchAction(intention);

    // Example: mainFileName "main" and extension ".js" compare the editor against
    // "<testName>/main_after.js".
    myFixture.checkResultByFile(testDir + "/" + mainFileName + "_after" + extension);
  }

  protected <TThrowable extends Throwable> void doFixTestForDirectoryWithoutCopy(String mainFileName,
                                                                                 String extension,
                                                                                 String intentionDescription,
                                                                                 @Nullable ThrowableRunnable<TThrowable> configureFixture)
    throws TThrowable
  {
    final String testDir = getTestName(false);

    // Works on files already in the project, so the caller must have copied or created them
    // beforehand.
    doEditorHighlightingTestWithoutCopy(mainFileName + extension, configureFixture);

    IntentionAction intention = myFixture.getAvailableIntention(intentionDescription);
    assertNotNull(String.format("Expected intention with description %s to be available", intentionDescription), intention);
    myFixture.launchAction(intention);

    myFixture.checkResultByFile(testDir + "/" + mainFileName + "_after" + extension);
  }

  protected <TThrowable extends Throwable> void doEditorHighlightingTest(@NotNull String mainFileRelativePath,
                                                                         @Nullable ThrowableRunnable<TThrowable> configureFixture)
    throws TThrowable
  {
    copyTestDataToProject();
    doEditorHighlightingTestWithoutCopy(mainFileRelativePath, configureFixture);
  }

  protected void doEditorHighlightingTestWithoutCopy(@NotNull String mainFileRelativePath) {
    doEditorHighlightingTestWithoutCopy(mainFileRelativePath, null);
  }

  protected void copyTestDataToProject() {
    prepareFixtureForHighlighting();
    // Copies the whole test-named directory into the project root, so relative paths inside it
    // match the paths passed to the highlighting helpers.
    myFixture.copyDirectoryToProject(getTestName(false), "");
  }

  protected void prepareFixtureForHighlighting() {
    WriteAction.run(() -> {
      // Saving all documents first flushes pending editor changes to disk before new files are
      // copied in.
      FileDocumentManager.getInstance().saveAllDocuments();
    });
    myFixture.setCaresAboutInjection(false);
  }

  protected <TThrowable extends Throwable> void doEditorHighlightingTestWithoutCopy(@NotNull String mainFileRelativePath,
                                                                                    @Nullable ThrowableRunnable<TThrowable> configureFixture)
    throws TThrowable
  {
    myFixture.configureByFile(mainFileRelativePath);
    if (configureFixture != null) {
      // The hook runs after the file is opened but before the rescan, so project changes it makes
      // are seen by the rescan and indexing below.
      configureFixture.run();
    }
    WriteAction.runAndWait(() -> {
      // An empty roots change with TOTAL_RESCAN forces the project roots to be rescanned, so
      // copied files are picked up before highlighting.
      ProjectRootManagerEx.getInstanceEx(myFixture.getProject()).makeRootsChange(EmptyRunnable.getInstance(), RootsChangeRescanningInfo.TOTAL_RESCAN);
    });
    // The node_modules rule update and index wait are skipped when the project is already in dumb
    // mode.
    if (!DumbService.isDumb(myFixture.getProject())) {
      NodeModulesIndexingRulesProvider.getInstance(myFixture.getProject()).ensureUpdated(() -> {
        // let queued IDE events run while the indexing rules are updated
        PlatformTestUtil.dispatchAllEventsInIdeEventQueue();
        return Unit.INSTANCE;
      });
      // wait for indexing to finish before highlighting
      IndexingTestUtil.waitUntilIndexesAreReady(myFixture.getProject());
    }
    // Checks warnings and weak warnings but not infos against the markup in the opened file, so
    // info-level linter results are not compared.
    myFixture.testHighlighting(true, false, true);
  }
}

/*
 * Base for tests that need a real Node.js interpreter. setUp starts the interpreter rule, installs
 * global npm packages into a temp directory named by a hash of the package map, and then registers
 * the interpreter with the project. Test helpers copy a test's data directory into the fixture,
 * run npm install inside withBatchChange so indexing has finished before checks, and then verify
 * highlighting or auto-import completion. Subclasses override hooks to choose the interpreter
 * version, the root directory and the packages to install.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.ide.file.BatchFileChangeListener;
import com.intellij.javascript.debugger.NodeJsAppRule;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.BaseJSCompletionTestCase;
import com.intellij.lang.javascript.JSTestUtils;
import com.intellij.lang.javascript.linter.InstallNpmModules;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.impl.VfsRootAccess;
import com.intellij.testFramework.IndexingTestUtil;
import com.intellij.testFramework.JUnit38AssumeSupportRunner;
import com.intellij.util.ObjectUtils;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;
import org.junit.Assert;
import org.junit.runner.RunWith;

/**
 * Tests that need to temporarily create a new dir in temp dir and to install some node modules and/or
 * package managers in them, and then run some test using those binaries or node libraries. Please reuse
 * prepared dirs if you can, and use the {@code doCopyDirectoryWith...} methods to copy test data
 * to the fixture temp dir and install its packages.
 */
@RunWith(JUnit38AssumeSupportRunner.class)
@SuppressWarnings({
    "Duplicates", "UseOfSystemOutOrSystemErr", "JUnitTestCaseWithNonTrivialConstructors",
    "deprecation", "JUnitTestCaseWithNonTrivialConstructors"
})
public abstract class JSTempDirWithNodeInterpreterTest extends JSTempDirFixtureTestBase  {

  // Read when the class is initialised, so it holds the temp directory as it was before any test's
  // setUp ran; the package root is placed under it instead of under the per-test folder.
  protected static final String ORIGINAL_TEMP_DIR = FileUtil.getTempDirectory();
  private NodeJsLocalInterpreter myNodeInterpreter;
  private NodeJsAppRule myNodeJsAppRule;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    final String testTempFolder = FileUtil.getTempDirectory();

    // The canonical temp path cache points at the original temp dir only while the interpreter
    // starts and packages install; the finally block restores the per-test folder even if
    // installation throws.
    FileUtil.resetCanonicalTempPathCache(ORIGINAL_TEMP_DIR);
    try {
      // executeBefore must run before getExePath is read, because the interpreter object is built
      // from that path.
      myNodeJsAppRule = configureInterpreterVersion();
      myNodeJsAppRule.executeBefore();
      myNodeInterpreter = new NodeJsLocalInterpreter(myNodeJsAppRule.getExePath());
      Path rootDir = getRootDirTempFile();
      setUpForTempRoot(rootDir);
    }
    finally {
      FileUtil.resetCanonicalTempPathCache(testTempFolder);
    }
    // Registered only after setup succeeds, so project code resolving Node finds this interpreter.
    NodeJsInterpreterManager.getInstance(myFixture.getProject()).setInterpreterRef(myNodeInterpreter.toRef());

    // Access is tied to the test root disposable, so it lasts only as long as the fixture.
    VfsRootAccess.allowRootAccess(myFixture.getTestRootDisposable(), myNodeInterpreter.getInterpreterSystemDependentPath());
  }

  @NotNull
  protected NodeJsAppRule configureInterpreterVersion() {
    // Default version; subclasses override to test against another interpreter.
    return NodeJsAppRule.Companion.getLATEST_20();
  }

  @NotNull
  protected Path getRootDirTempFile() {
    // Lives under the original temp dir rather than the per-test one, so tests that share a
    // package map share one installed directory.
    return Path.of(ORIGINAL_TEMP_DIR, getRootDirName());
  }

  protected void setUpForTempRoot(@NotNull Path rootDir) throws Exception {
    InstallNpmModules installNpmModules = new InstallNpmModules(myNodeJsAppRule);
    installNpmModules.installGlobalPackages(
      rootDir, getGlobalPackageVersionsToInstall());
  }

  @NotNull
  protected @Unmodifiable Map<String, String> getGlobalPackageVersionsToInstall() {
    return Collections.emptyMap();
  }

  private String getRootDirName() {
    return getRootDirName(getGlobalPackageVersionsToInstall());
  }

  @NotNull
  protected static String getRootDirName(@Unmodifiable Map<String, String> install) {
    // Each entry becomes name plus version, with a null version treated as empty, and entries are
    // joined with "-". For example, {"a":"1","b":"2"} gives "a1-b2". The order follows the map's
    // iteration order.
    String packageVersionsStr = install.entrySet().stream().map(t -> {
      String packageName = t.getKey();
      return packageName
             + ObjectUtils.coalesce(t.getValue(), "");
    }).collect(Collectors.joining("-"));
    // Hashing keeps the directory name short and fixed in form whatever the packages are.
    return "js_external_tools_test_" + crc32(packageVersionsStr);
  }

  @Override
  protected void tearDown() throws Exception {
    // The fixture is torn down first, then the interpreter fields are cleared.
    super.tearDown();
    myNodeInterpreter = null;
    myNodeJsAppRule = null;
  }

  @NotNull
  protected final NodeJsAppRule getNodeJsAppRule() {
    return myNodeJsAppRule;
  }

  @NotNull
  protected final NodeJsInterpreterRef getNodeInterpreter() {
    return myNodeInterpreter.toRef();
  }

  /**
   * Runs the given action (e.g. an {@code npm install}) as a batch file change
   * and waits until indexes are ready afterwards.
   *
   * @param r with npm install
   */
  protected void withBatchChange(Runnable r) {
    // Bracketing the action as a batch change groups the file events that npm install produces.
    BatchFileChangeListener publisher = BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC);
    publisher.batchChangeStarted(myFixture.getProject(), "npm install");
    try {
      r.run();
    } finally {
      // In finally, so the batch is closed even when the action throws. The index wait below is
      // then skipped because the exception propagates.
      publisher.batchChangeCompleted(myFixture.getProject());
    }
    // Later assertions depend on the installed modules being indexed.
    IndexingTestUtil.waitUntilIndexesAreReady(myFixture.getProject());
  }

  protected void performNpmInstallForPackageJson(@NotNull String packageJsonPath) {
    withBatchChange(() -> {
      VirtualFile packageJson = myFixture.findFileInTempDir(packageJsonPath);
      // Fails the test with a clear message when the test data has no package.json at that path.
      Assert.assertTrue("Expected package.json file to exist in testdata", packageJson.exists());
      InstallNpmModules installNpmModules = new InstallNpmModules(getNodeJsAppRule());
      installNpmModules.installPackagesForPackageJson(packageJson);
    });
  }

  protected void performNpmInstallUsingPackageManager(@NotNull Project project, @NotNull NodePackage npmPkg, @NotNull String packageJsonPath) {
    withBatchChange(() -> {
      VirtualFile packageJson = myFixture.findFileInTempDir(packageJsonPath);
      Assert.assertTrue("Expected package.json file to exist in testdata", packageJson.exists());

      InstallNpmModules installNpmModules = new InstallNpmModules(getNodeJsAppRule());
      // Installs in the directory that contains package.json, using the given package manager
      // package.
      installNpmModules.runNpmInstallCommand(project, npmPkg, packageJson.getParent(), true);
    });
  }

  protected void doCopyDirectoryWithNpmInstallHighlightingTest(@NotNull String extensionWithDot) {
    // Test data lives in a directory named after the test and is copied to the project root.
    myFixture.copyDirectoryToProject(getTestName(false), "");
    performNpmInstallForPackageJson("package.json");
    myFixture.configureFromTempProjectFile(getTestName(false) + extensionWithDot);
    myFixture.checkHighlighting();
  }

  // Returns the unsigned 32-bit CRC of the UTF-8 bytes as lowercase hex without leading zeros, so
  // names can be up to 8 hex digits long.
  private static String crc32(@NotNull String str) {
    CRC32 crc = new CRC32();
    crc.update(str.getBytes(StandardCharsets.UTF_8));
    return Long.toHexString(crc.getValue());
  }

  protected void doCopyDirectoryWithNpmInstallAutoImportCompletionTest(@NotNull String extWithoutDot) {
    doCopyDirectoryWithNpmInstallAutoImportCompletionInDirectoryTest("", extWithoutDot);
  }

  protected void doCopyDirectoryWithNpmInstallAutoImportCompletionInDirectoryTest(@NotNull String dir, @NotNull String extWithoutDot) {
    doCopyDirectoryWithNpmInstallAutoImportCompletionInDirectoryTest(dir, extWithoutDot, null, null, null);
  }

  /**
   * @param dir              directory where test file should be (empty or '/src'), do not configure before passing path here
   * @param extWithoutDot    jsx, ts, js
   * @param beforeCompletion at this point file getTestName(false)+"."+ext is already configured from the folder specified by 1st param,
   *                         use it to change completion settings
   * @param afterCompletion  after completion performed
   * @param customCompletion custom completion steps
   */
  protected void doCopyDirectoryWithNpmInstallAutoImportCompletionInDirectoryTest(
    @NotNull String dir,
    @NotNull String extWithoutDot,
    @Nullable Runnable beforeCompletion,
    @Nullable Runnable afterCompletion,
    @Nullable Runnable customCompletion
  ) {
    myFixture.copyDirectoryToProject(getTestName(false), "");
    performNpmInstallForPackageJson("package.json");

    // The file name is built from dir and the test name. For example, dir "src", test "Foo" and
    // ext "ts" give "src/Foo.ts".
    myFixture.configureFromTempProjectFile(FileUtil.join(dir, getTestName(false) + "." + extWithoutDot));

    if (beforeCompletion != null) {
      beforeCompletion.run();
    }
    // afterCompletion runs in finally, so settings changed in beforeCompletion can be restored
    // even when completion or the after-file check fails.
    try {
      if (customCompletion != null) {
        customCompletion.run();
      }
      else {
        // Default path: run basic completion, pick the item chosen for this test method, then
        // compare with the expected after file.
        myFixture.completeBasic();
        selectItemInCompletionList();
        checkAfterFile(extWithoutDot);
      }
    }
    finally {
      if (afterCompletion != null) {
        afterCompletion.run();
      }
    }
  }

  @Override
  protected void doHighlightOnlyTestWithCopyDirectory(String path, String fileName, boolean checkWarning) {
    myFixture.copyDirectoryToProject(getTestName(false), "");
    performNpmInstallForPackageJson("package.json");
    // The second argument is used as the file extension, so the file opened is fileName plus "."
    // plus path.
    myFixture.configureFromTempProjectFile(fileName + "." + path);
    checkHighlightingByOptions(checkWarning);
  }

  protected void selectItemInCompletionList() {
    // Finds the running test method from the current test name, so the choice of item to select
    // can differ for each test method.
    Method testMethod = JSTestUtils.getTestMethod(this.getClass(), getTestName(false));
    BaseJSCompletionTestCase.selectItemInCompletionList(testMethod, myFixture);
  }
}

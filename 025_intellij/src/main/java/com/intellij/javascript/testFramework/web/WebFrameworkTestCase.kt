package com.intellij.javascript.testFramework.web

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.highlighting.actions.HighlightUsagesAction
import com.intellij.codeInsight.navigation.actions.GotoDeclarationOrUsageHandler2
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.injected.editor.EditorWindow
import com.intellij.javascript.nodejs.library.node_modules.NodeModulesIndexingRulesProvider
import com.intellij.lang.ecmascript6.psi.impl.JSImportsCoroutineScope
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.HybridTestCase
import com.intellij.lang.javascript.HybridTestMode
import com.intellij.lang.javascript.JSTestUtils
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.ui.TestDialog
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.polySymbols.testFramework.LookupElementInfo
import com.intellij.polySymbols.testFramework.WebTestUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.psi.impl.source.PostprocessReformattingAspect
import com.intellij.psi.search.SearchScope
import com.intellij.refactoring.rename.RenameProcessor
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import com.intellij.testFramework.ExpectedHighlightingData
import com.intellij.testFramework.IndexingTestUtil
import com.intellij.testFramework.PlatformTestUtil
import com.intellij.testFramework.VfsTestUtil
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.fixtures.CompletionAutoPopupTester
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl
import com.intellij.testFramework.runInEdtAndWait
import com.intellij.testFramework.utils.coroutines.waitCoroutinesBlocking
import org.editorconfig.Utils
import org.editorconfig.configmanagement.extended.EditorConfigCodeStyleSettingsModifier
import java.io.File
import java.io.FileNotFoundException
import java.util.Comparator
import java.util.TreeMap
import kotlin.time.Duration.Companion.minutes

/**
 * Subclasses choose the HybridTestMode through the constructor; BasePlatform is used when none is
 * given.
 */
abstract class WebFrameworkTestCase @JvmOverloads constructor(mode: HybridTestMode = HybridTestMode.BasePlatform) :
  HybridTestCase(mode) {

  /**
   * Chooses the editor action in doCommentTest: LINE runs the comment-line action, BLOCK runs the
   * comment-block action.
   */
  protected enum class CommentStyle {
    LINE, BLOCK
  }

  /**
   * Handed to both hooks so they can tell which configurators were applied to the current run.
   */
  protected data class TestConfiguration(val configurators: List<WebFrameworkTestConfigurator>)

  /**
   * Operations available inside a doCompletionAutoPopupTest body, which runs on a pooled thread.
   * The implementation waits for the auto-popup or the completion to settle after type and
   * completeBasic, so later assertions see the finished lookup.
   */
  protected interface CompletionAutoPopupTestFixture {

    fun type(text: String)

    fun completeBasic()

    fun moveToOffsetBySignature(signature: String)

    fun assertLookupShown()

    fun assertLookupNotShown()

    /**
     * renderDisplayEffects follows renderPriority unless given, and the default filter keeps every
     * lookup item.
     */
    fun checkLookupItems(
      renderPriority: Boolean = true,
      renderTypeText: Boolean = true,
      renderTailText: Boolean = false,
      renderProximity: Boolean = false,
      renderDisplayText: Boolean = false,
      renderDisplayEffects: Boolean = renderPriority,
      lookupItemFilter: (LookupElementInfo) -> Boolean = { true },
    )

    fun assertLookupContains(vararg items: String)

    fun assertLookupDoesntContain(vararg items: String)

    fun selectItem(item: String)
  }

  /**
   * Joined with testCasePath to form the test data path, and also passed as the base directory
   * when module dependencies are configured.
   */
  protected abstract val testDataRoot: String

  protected abstract val testCasePath: String

  protected abstract val defaultExtension: String

  /**
   * Dependency name-to-version map, used for a generated package.json or passed along with
   * explicit modules.
   */
  protected abstract val defaultDependencies: Map<String, String>

  /**
   * Derived from the running test method. It serves as the default base name for data files,
   * directories and expected-result files.
   */
  val testName: String
    get() = getTestName(true)

  /**
   * Runs after the file is opened and code-style settings are applied, right before the test body.
   */
  protected open fun beforeConfiguredTest(configuration: TestConfiguration) {}

  /**
   * Called from a finally block, so it runs even when the test body throws.
   */
  protected open fun afterConfiguredTest(configuration: TestConfiguration) {}

  /**
   * Lets subclasses add, drop or replace modules before dependencies are set up. If the result is
   * empty, doConfiguredTest only creates a package.json, and only when none is already present.
   */
  protected open fun adjustModules(modules: Array<out WebFrameworkTestModule>): Array<out WebFrameworkTestModule> {
    return modules
  }

  override fun setUp() {
    super.setUp()
    // Enabled after super.setUp(), because the fixture this relies on exists only from then on.
    WebTestUtil.enableAstLoadingFilter(this)
  }

  /**
   * Final, so every relative data path in this class resolves under "$testDataRoot/$testCasePath".
   */
  final override fun getTestDataPath(): String {
    return "$testDataRoot/$testCasePath"
  }

  /**
   * Shared driver. dir copies a whole directory; with checkResult it copies "<dirName>/before" and
   * later compares against "<dirName>/after". fileContents takes precedence over any file on disk,
   * and configureFile=false leaves opening to the body. Example: testName "foo", dir=true,
   * checkResult=true copies "foo/before" into the temp root, opens "foo.<ext>" from there, and
   * compares the result tree with "foo/after".
   */
  open fun doConfiguredTest(
    vararg modules: WebFrameworkTestModule,
    fileContents: String? = null,
    dir: Boolean = false,
    dirName: String = testName,
    extension: String = defaultExtension,
    configureFile: Boolean = true,
    configureFileName: String = "$testName.$extension",
    configurators: List<WebFrameworkTestConfigurator> = emptyList(),
    additionalFiles: List<String> = emptyList(),
    checkResult: Boolean = false,
    editorConfigEnabled: Boolean = false,
    configureCodeStyleSettings: (CodeStyleSettings.() -> Unit)? = null,
    test: (CodeInsightTestFixture) -> Unit,
  ) {
    // These flags are process-wide; the outer finally always turns them off again, whether the
    // test passes or fails.
    if (editorConfigEnabled) {
      EditorConfigCodeStyleSettingsModifier.Handler.setEnabledInTests(true)
      Utils.setEnabledInTests(true)
    }
    // Brings indexes up to date before any test files are added, so the rescan below starts from a
    // settled state.
    CodeInsightTestFixtureImpl.ensureIndexesUpToDate(project)
    try {
      val fixture = myFixture
      if (dir) {
        if (checkResult) {
          fixture.copyDirectoryToProject("$dirName/before", ".")
        }
        else {
          fixture.copyDirectoryToProject(dirName, ".")
        }
      }
      else if (additionalFiles.isNotEmpty()) {
        // additionalFiles are only used when dir is false; in directory mode they are ignored.
        fixture.configureByFiles(*additionalFiles.toTypedArray())
      }
      val finalModules = adjustModules(modules)
      // Explicit modules get their dependencies configured from test data under testDataRoot.
      // Without modules, a package.json with the default dependencies is generated, unless the
      // copied data already put one at the temp root.
      if (finalModules.isNotEmpty()) {
        JSWebTestUtil.configureDependencies(fixture, testDataRoot, defaultDependencies, *finalModules)
      }
      else if (fixture.tempDirFixture.getFile("package.json") == null) {
        JSWebTestUtil.createPackageJson(fixture, defaultDependencies)
      }
      // Created only for directory runs with checkResult, because that branch disposes it before
      // comparing directories. Every other run passes null to the configurators.
      val configuratorsDisposable: Disposable? =
        if (checkResult && dir) Disposer.newDisposable(myFixture.testRootDisposable)
        else null

      configurators.forEach { it.configure(fixture, configuratorsDisposable) }

      // A total rescan after files and dependencies are in place makes new roots and node_modules
      // visible. Then the indexing rules are refreshed and indexing is awaited before the file is
      // opened, so the test body resolves against complete indexes.
      WriteAction.run<Throwable> {
        ProjectRootManagerEx.getInstanceEx(fixture.project)
          .makeRootsChange(EmptyRunnable.getInstance(), RootsChangeRescanningInfo.TOTAL_RESCAN)
      }
      NodeModulesIndexingRulesProvider.getInstance(myFixture.project).ensureUpdated()
      IndexingTestUtil.waitUntilIndexesAreReady(myFixture.project)
      // Sources, in order of precedence: literal fileContents, then a file already copied into the
      // temp project (directory mode), then a single file from test data.
      if (configureFile) {
        if (fileContents != null) {
          fixture.configureByText(configureFileName, fileContents)
        }
        else if (dir) {
          val psiFile = fixture.configureFromTempProjectFile(configureFileName)
          // Links the copied file to its source in test data, including "before/" when checking
          // results. Example: dirName "foo", file "foo.vue", checkResult true gives
          // "<testDataPath>/foo/before/foo.vue".
          psiFile.virtualFile.putUserData(VfsTestUtil.TEST_DATA_FILE_PATH,
                                          "${fixture.testDataPath}/$dirName/${(if (checkResult) "before/" else "")}$configureFileName")
        }
        else {
          fixture.configureByFile(configureFileName)
        }
      }
      val testConfiguration = TestConfiguration(configurators)
      // Temporary code-style settings are used only when editorconfig is off. With editorconfig
      // on, the configureCodeStyleSettings lambda is never called.
      if (!editorConfigEnabled && configureCodeStyleSettings != null) {
        JSTestUtils.testWithTempCodeStyleSettings<Throwable>(fixture.project) { settings ->
          settings.configureCodeStyleSettings()
          // The hooks run inside the temporary-settings scope, so they see the adjusted settings
          // too.
          beforeConfiguredTest(testConfiguration)
          try {
            test(fixture)
          }
          finally {
            afterConfiguredTest(testConfiguration)
          }
        }
      }
      else {
        if (editorConfigEnabled) {
          // Clears temporary settings left by other code so that editorconfig alone drives the
          // style during this run.
          CodeStyleSettingsManager.getInstance(fixture.project).dropTemporarySettings()
        }
        beforeConfiguredTest(testConfiguration)
        try {
          test(fixture)
        }
        finally {
          afterConfiguredTest(testConfiguration)
        }
      }

      // Waits for import work the body started on the project's import coroutine scope, so its
      // edits are in the document before results are compared.
      waitCoroutinesBlocking(JSImportsCoroutineScope[fixture.project])

      if (checkResult) {
        // Postponed reformatting has to run inside a write command. Saving all documents then puts
        // the same text on disk that the directory comparison reads.
        WriteCommandAction.runWriteCommandAction(fixture.project) {
          PostprocessReformattingAspect.getInstance(fixture.project).doPostponedFormatting()
        }
        FileDocumentManager.getInstance().saveAllDocuments()
        if (dir) {
          val pathAfter = "${fixture.testDataPath}/$dirName/after"
          // VFS lookups use '/' separators. A missing "after" directory fails the test with
          // FileNotFoundException instead of a null comparison.
          val rootAfter = LocalFileSystem.getInstance().findFileByPath(pathAfter.replace(File.separatorChar, '/'))
                          ?: throw FileNotFoundException(pathAfter)
          val results = myFixture.tempDirFixture.findOrCreateDir(".")

          // When the expected tree has no package.json, the one generated during setup is deleted
          // from the results so it is not reported as an extra file.
          if (PackageJsonUtil.findChildPackageJsonFile(rootAfter) == null) {
            WriteAction.run<Throwable> { PackageJsonUtil.findChildPackageJsonFile(results)?.delete(Any()) }
          }

          // Never null here: this branch requires checkResult && dir, exactly the case in which
          // the disposable was created. Disposing it undoes configurator setup before the trees
          // are compared.
          Disposer.dispose(configuratorsDisposable!!)

          val root = fixture.tempDirFixture.findOrCreateDir(".")
          // points every result file at its expected counterpart in the "after" directory
          val expected = object : VirtualFileVisitor<Any>() {
            override fun visitFile(file: VirtualFile): Boolean {
              if (!file.isDirectory) {
                file.putUserData(VfsTestUtil.TEST_DATA_FILE_PATH, "$pathAfter/${VfsUtil.getRelativePath(file, root)}")
              }
              return true
            }
          }
          VfsUtil.visitChildrenRecursively(root, expected)

          // Anything inside or named node_modules is left out of the comparison, because installed
          // dependencies are not part of the expected output.
          PlatformTestUtil.assertDirectoriesEqual(rootAfter, results) { file ->
            !NodeModuleUtil.hasNodeModulesDirInPath(file, null) && !("node_modules" == file.name)
          }
        }
        else {
          @Suppress("NAME_SHADOWING")
          val file = InjectedLanguageManager.getInstance(fixture.project).getTopLevelFile(myFixture.file)
          // Takes the text after the last dot. Example: "foo.component.html" gives "html", so the
          // expected file is "foo_after.html"; a name with no dot is used whole.
          val extension = file.name.takeLastWhile { it != '.' }
          myFixture.checkResultByFile("${testName}_after.$extension")
        }
      }
    }
    finally {
      // Mirrors the switch-on at the start; it runs even if setup or the body throws.
      if (editorConfigEnabled) {
        EditorConfigCodeStyleSettingsModifier.Handler.setEnabledInTests(false)
        Utils.setEnabledInTests(false)
      }
    }
  }

  /**
   * Works on a plain file without doConfiguredTest, so no dependencies, configurators or rescan
   * are involved. Example: id=2 compares against "name_after_2.ext", and a null id against
   * "name_after.ext".
   */
  protected fun doCommentTest(
    commentStyle: CommentStyle,
    id: Int? = null,
    extension: String = defaultExtension,
  ) {
    val name = testName
    myFixture.configureByFile("$name.$extension")
    try {
      myFixture.performEditorAction(
        if (commentStyle == CommentStyle.LINE)
          IdeActions.ACTION_COMMENT_LINE
        else
          IdeActions.ACTION_COMMENT_BLOCK
      )
      myFixture.checkResultByFile("${name}_after${id?.let { "_$it" }.orEmpty()}.$extension")
    }
    finally {
      // Reopens the untouched source so the editor holds the original text afterwards, whether or
      // not the check passed.
      myFixture.configureByFile("$name.$extension")
    }
  }

  /**
   * The body runs on a pooled thread while the calling thread keeps dispatching IDE events, which
   * the auto-popup needs in order to appear. checkResult defaults to true, so the edited file is
   * compared after the body. before and after run on the calling thread around the pooled work.
   */
  protected fun doCompletionAutoPopupTest(
    vararg modules: WebFrameworkTestModule,
    dir: Boolean = false,
    extension: String = defaultExtension,
    configureFileName: String = "$testName.$extension",
    checkResult: Boolean = true,
    before: CodeInsightTestFixture.() -> Unit = {},
    after: CodeInsightTestFixture.() -> Unit = {},
    test: (CompletionAutoPopupTestFixture.() -> Unit),
  ) {
    doConfiguredTest(
      modules = modules,
      dir = dir,
      extension = extension,
      configureFileName = configureFileName,
      checkResult = checkResult,
      ) {
      before(it)
      val tester = CompletionAutoPopupTester(myFixture)
      // Used by the pooled task to report to the polling loop below that it has ended and whether
      // it threw.
      var finished = false
      var exception: Throwable? = null
      ApplicationManager.getApplication().executeOnPooledThread {
        try {
          tester.runWithAutoPopupEnabled {
            test.invoke(CompletionAutoPopupTestFixtureAdapter(it, tester, dir))
          }
        }
        catch (e: Throwable) {
          exception = e
        }
        finally {
          finished = true
        }
      }
      val start = System.currentTimeMillis()
      while (!finished) {
        // The limit is 120000 ms. Exceeding it fails the test instead of letting it hang.
        if (System.currentTimeMillis() - start > 2.minutes.inWholeMilliseconds) {
          fail("Too long completion auto-popup test.")
        }
        // Events are pumped every 2 ms so the popup and lookup updates the worker waits on can
        // proceed.
        PlatformTestUtil.dispatchAllEventsInIdeEventQueue()
        Thread.sleep(2)
      }
      // A failure from the worker is rethrown on the test thread so it fails the test with its
      // original exception.
      if (exception != null) throw exception!!
      after(it)
    }
  }

  /**
   * Checks the lookup items at the caret against the expected list. When typeToFinishLookup is
   * given, it types text, picks an item and compares the resulting file, since checkResult is tied
   * to that parameter.
   */
  protected fun doLookupTest(
    vararg modules: WebFrameworkTestModule,
    fileContents: String? = null,
    dir: Boolean = false,
    extension: String = defaultExtension,
    configureFileName: String = "$testName.$extension",
    additionalFiles: List<String> = listOf(),
    configurators: List<WebFrameworkTestConfigurator> = listOf(),
    renderPriority: Boolean = true,
    renderTypeText: Boolean = true,
    renderTailText: Boolean = false,
    renderProximity: Boolean = false,
    renderPresentedText: Boolean = false,
    checkDocumentation: Boolean = false,
    containsCheck: Boolean = false,
    typeToFinishLookup: String? = null,
    locations: List<String> = listOf(),
    namedLocations: List<Pair<String, String>> = emptyList(),
    lookupItemFilter: (LookupElementInfo) -> Boolean = { true },
  ) {
    doConfiguredTest(*modules,
                     fileContents = fileContents,
                     dir = dir,
                     extension = extension,
                     configureFileName = configureFileName,
                     additionalFiles = additionalFiles,
                     configurators = configurators,
                     checkResult = typeToFinishLookup != null) {
      // Kotlin assert, active only with JVM assertions enabled. Finishing a lookup cannot be
      // combined with checking expected locations.
      assert(typeToFinishLookup == null || locations.isEmpty())
      // In directory mode, file icons are resolved relative to the test's own directory; otherwise
      // relative to the data root.
      WebTestUtil.checkLookupItems(it, renderPriority, renderTypeText, renderTailText, renderProximity, renderPresentedText,
                                   checkDocumentation = checkDocumentation, containsCheck = containsCheck,
                                   expectedLocations = locations,
                                   expectedLocationsByName = namedLocations,
                                   baseDirForFileIcons = if (dir) testName else "",
                                   lookupItemFilter = lookupItemFilter)
      if (typeToFinishLookup != null) {
        // Types up to the first newline, tab or carriage return, and that character finishes the
        // lookup. Example: "foo\t" types "foo" and finishes with tab, while "foo" finishes with
        // '\n'. In "ab\ncd", "cd" is never typed.
        it.type(typeToFinishLookup.takeWhile { ch -> ch != '\n' && ch != '\t' && ch != '\r' })
        val completionChar = typeToFinishLookup.firstOrNull { ch ->
          ch == '\n' || ch == '\t' || ch == '\r'
        } ?: '\n'
        it.finishLookup(completionChar)
      }
    }
  }

  /**
   * Runs outside doConfiguredTest: no files, dependencies or rescans, only temporary code-style
   * settings around the body.
   */
  protected fun withTempCodeStyleSettings(test: CodeInsightTestFixture.(CodeStyleSettings) -> Unit) {
    JSTestUtils.testWithTempCodeStyleSettings<Throwable>(project) { settings ->
      myFixture.test(settings)
    }
  }

  /**
   * The default lambda is non-null, so without editorconfig the temporary settings path is always
   * taken. The whole file is reformatted and compared with the expected result.
   */
  protected fun doFormattingTest(
    vararg modules: WebFrameworkTestModule,
    dir: Boolean = false,
    extension: String = defaultExtension,
    configureFileName: String = "$testName.$extension",
    editorConfigEnabled: Boolean = false,
    configureCodeStyleSettings: CodeStyleSettings.() -> Unit = {},
  ) {
    doConfiguredTest(*modules,
                     dir = dir,
                     extension = extension,
                     configureFileName = configureFileName,
                     checkResult = true,
                     editorConfigEnabled = editorConfigEnabled,
                     configureCodeStyleSettings = configureCodeStyleSettings) { f ->
      val codeStyleManager = CodeStyleManager.getInstance(f.project)
      WriteCommandAction.runWriteCommandAction(f.project) {
        codeStyleManager.reformat(f.file)
      }
    }
  }

  protected fun doFoldingTest(
    vararg modules: WebFrameworkTestModule,
    extension: String = defaultExtension,
    configureFileName: String = "$testName.$extension",
  ) {
    // configureFile=false because testFolding reads the file itself from the absolute data path;
    // folding markup in that file is the expectation.
    doConfiguredTest(*modules, extension = extension, configureFile = false) {
      it.testFolding("${it.testDataPath}/$configureFileName")
    }
  }

  /**
   * Inspections are enabled before setup runs, so setup can change them. The extended check is
   * used only when symbol names or injections are requested. checkInformation follows
   * checkSymbolNames by default.
   */
  protected fun checkHighlighting(
    vararg modules: WebFrameworkTestModule,
    dir: Boolean = false,
    extension: String = defaultExtension,
    configureFileName: String = "$testName.$extension",
    configurators: List<WebFrameworkTestConfigurator> = emptyList(),
    inspections: Collection<Class<out LocalInspectionTool>> = emptyList(),
    checkSymbolNames: Boolean = false,
    checkWarnings: Boolean = true,
    checkWeakWarnings: Boolean = true,
    checkInformation: Boolean = checkSymbolNames,
    checkInjections: Boolean = false,
    setup: (CodeInsightTestFixture) -> Unit = {},
  ) {
    doConfiguredTest(*modules,
                     dir = dir,
                     extension = extension,
                     configureFileName = configureFileName,
                     configurators = configurators) {
      it.enableInspections(inspections)
      setup(it)
      if (!checkSymbolNames && !checkInjections) {
        it.checkHighlighting(checkWarnings, checkInformation, checkWeakWarnings)
      }
      else {
        it.checkHighlightingEx(checkWarnings, checkInformation, checkWeakWarnings, checkSymbolNames, checkInjections)
      }
    }
  }

  /**
   * Requires the fixture to be a CodeInsightTestFixtureImpl, because the cast is needed to reach
   * collectAndCheckHighlighting.
   */
  protected fun CodeInsightTestFixture.checkHighlightingEx(
    checkWarnings: Boolean = true,
    checkInfos: Boolean = false,
    checkWeakWarnings: Boolean = true,
    checkSymbolNames: Boolean = false,
    checkInjections: Boolean = false,
  ) {
    // Expectations come from markup in the editor's document. Symbol-name checking is switched on
    // before init, which reads that markup.
    val data = ExpectedHighlightingData(editor.document, checkWarnings, checkWeakWarnings, checkInfos)
    if (checkSymbolNames) {
      data.checkSymbolNames()
    }
    data.init()
    if (checkInjections) {
      // All documents are committed on the EDT first, so the PSI that injection uses matches the
      // current text.
      runInEdtAndWait {
        PsiDocumentManager.getInstance(myFixture.project).commitAllDocuments()
      }
      val manager = InjectedLanguageManager.getInstance(myFixture.project)
      for (injectionHost in SyntaxTraverser.psiTraverser(myFixture.file).filter(PsiLanguageInjectionHost::class.java)) {
        // The result is discarded; the call is made so each host's injected files exist before
        // highlighting is collected.
        manager.getInjectedPsiFiles(injectionHost)
      }
    }
    (this as CodeInsightTestFixtureImpl).collectAndCheckHighlighting(data)
  }

  /**
   * The expected text lives beside the source. With dir false, testName "foo" maps to
   * "foo.param-info.html"; with dir true, it maps to "foo/param-info.html".
   */
  protected fun checkParameterInfo(
    vararg modules: WebFrameworkTestModule,
    dir: Boolean = false,
    extension: String = defaultExtension,
  ) {
    doConfiguredTest(*modules, dir = dir, extension = extension) {
      val info = it.getParameterInfoAtCaret()
      assertNotNull("Parameter info was not provided", info)
      val fileName = if (dir) "$testName/param-info.html" else "$testName.param-info.html"
      val infoFile = File("${it.testDataPath}/$fileName")
      // A missing expected file is created empty and logged, so the first run fails with the
      // actual info to copy into it.
      if (!infoFile.exists() && infoFile.createNewFile()) {
        val instance = Logger.getInstance(CodeInsightTestFixture::class.java)
        instance.warn("File " + infoFile + " has been created.")
      }
      WebTestUtil.checkTextByFile(it, info!!, fileName)
    }
  }

  protected fun checkGotoDeclaration(
    declarationSignature: String,
    vararg modules: WebFrameworkTestModule,
    dir: Boolean = false,
    extension: String = defaultExtension,
    configureFileName: String = "$testName.$extension",
    expectedFileName: String? = null,
    configurators: List<WebFrameworkTestConfigurator> = emptyList(),
  ) {
    doConfiguredTest(*modules, dir = dir, extension = extension, configureFileName = configureFileName, configurators = configurators) {
      // The null argument is passed straight to the shared helper, and a null expectedFileName is
      // forwarded unchanged.
      WebTestUtil.checkGotoDeclaration(it, null, declarationSignature, expectedFileName)
    }
  }

  protected fun checkJumpToSource(
    targetSignature: String,
    vararg modules: WebFrameworkTestModule,
    dir: Boolean = false,
    extension: String = defaultExtension,
    configureFileName: String = "$testName.$extension",
    expectedFileName: String? = null,
  ) {
    doConfiguredTest(*modules, dir = dir, extension = extension, configureFileName = configureFileName) {
      WebTestUtil.checkJumpToSource(it, null, targetSignature, expectedFileName)
    }
  }

  protected fun checkUsages(
    vararg modules: WebFrameworkTestModule,
    extension: String = defaultExtension,
    fileName: String = "$testName.$extension",
  ) {
    doConfiguredTest(*modules, dir = true, extension = extension, configureFileName = fileName) {
      // First checks that the caret action leads to the show-usages outcome rather than a
      // declaration jump, then compares usages with "<testName>/usages.txt" in any order.
      WebTestUtil.checkGTDUOutcome(it, GotoDeclarationOrUsageHandler2.GTDUOutcome.SU)
      WebTestUtil.checkListByFile(it, JSWebTestUtil.usagesAtCaret(it), "$testName/usages.txt",
                                  checkOrder = false)
    }
  }

  protected fun checkFileUsages(
    extension: String = defaultExtension,
    fileName: String = "$testName.$extension",
    scope: SearchScope? = null,
  ) {
    doConfiguredTest(dir = true, extension = extension, configureFileName = fileName) {
      // Takes no modules and always uses directory mode. A null scope is forwarded as is.
      WebTestUtil.checkListByFile(it, JSWebTestUtil.fileUsages(it, scope).sorted(), "$testName/usages.txt",
                                  checkOrder = false)
    }
  }

  /**
   * The expected file marks usages with <usage>…</usage>. The markers are stripped,
   * highlight-usages is run, and markers are re-inserted at each highlighter's range, so the same
   * file serves as input and expectation.
   */
  protected fun checkUsageHighlighting(vararg modules: WebFrameworkTestModule, extension: String = defaultExtension, dir: Boolean = false) {
    doConfiguredTest(*modules, dir = dir, extension = extension) { f ->
      val injectedLanguageManager = InjectedLanguageManager.getInstance(f.project)
      val mainFile = injectedLanguageManager.getTopLevelFile(f.file)
      val doc = f.getDocument(mainFile)
      // In an injected editor, highlighters live on the host editor's markup model, and offsets
      // refer to the host document.
      val editor = f.editor as? EditorWindow
      val dataEditor = editor?.delegate ?: f.editor
      WriteAction.run<Throwable> {
        var idx: Int
        WriteCommandAction.runWriteCommandAction(f.project) {
          // Removes every occurrence: idx is updated each pass, and the loop ends when indexOf
          // returns -1.
          while (doc.charsSequence.indexOf("<usage>").also { idx = it } >= 0) {
            doc.replaceString(idx, idx + "<usage>".length, "")
          }
          while (doc.charsSequence.indexOf("</usage>").also { idx = it } >= 0) {
            doc.replaceString(idx, idx + "</usage>".length, "")
          }
        }
        // Committed so the PSI matches the marker-free text before the action runs.
        PsiDocumentManager.getInstance(f.project).commitAllDocuments()
      }
      f.testAction(HighlightUsagesAction())
      val highlighters = dataEditor.markupModel.allHighlighters
      // Sorted by descending start offset, so each insertion lands after every offset still to be
      // processed and does not shift it. If two highlighters share a start offset, the last one's
      // end wins.
      val highlightOffsets = TreeMap<Int, Int>(Comparator.reverseOrder())
      for (highlighter in highlighters) {
        val area = highlighter as RangeHighlighterEx
        highlightOffsets[area.affectedAreaStartOffset] = area.affectedAreaEndOffset
      }
      WriteAction.run<Throwable> {
        WriteCommandAction.runWriteCommandAction(f.project) {
          for (offset in highlightOffsets.entries) {
            // The end marker goes in before the start marker, so the start marker cannot shift the
            // end offset. Example: range 10..15 gets "</usage>" at 15, then "<usage>" at 10.
            doc.replaceString(offset.value, offset.value, "</usage>")
            doc.replaceString(offset.key, offset.key, "<usage>")
          }
        }
        PsiDocumentManager.getInstance(f.project).commitAllDocuments()
      }
      f.checkResultByFile("$testName.$extension")
    }
  }

  protected fun checkSymbolRename(
    newName: String,
    vararg modules: WebFrameworkTestModule,
    searchCommentsAndText: Boolean = false,
    dir: Boolean = true,
    testDialog: TestDialog? = null,
    extension: String = defaultExtension,
  ) {
    // Uses "<testName>.<extension>" as the main file; the extension is used only for that name.
    checkSymbolRename("$testName.$extension", newName, *modules, searchCommentsAndText = searchCommentsAndText, dir = dir, testDialog = testDialog)
  }

  /**
   * Tries a poly-symbol rename at the caret first. Otherwise it renames the PSI element at the
   * caret, either a reference target or a declared name, after its rename processor picks the
   * element to rename. The result is always compared, against the "after" directory by default.
   */
  protected fun checkSymbolRename(
    mainFile: String,
    newName: String,
    vararg modules: WebFrameworkTestModule,
    searchCommentsAndText: Boolean = false,
    dir: Boolean = true,
    testDialog: TestDialog? = null,
    configurators: List<WebFrameworkTestConfigurator> = emptyList(),
  ) {
    // Set before the project is configured, so any dialog raised during the rename gets the test
    // answer.
    setTestDialog(testDialog)
    doConfiguredTest(modules = modules,
                     dir = dir,
                     configureFileName = mainFile,
                     configurators = configurators,
                     checkResult = true) {
      if (WebTestUtil.canRenamePolySymbolAtCaret(it)) {
        WebTestUtil.renamePolySymbol(it, newName)
      }
      else {
        val target = TargetElementUtil.findTargetElement(it.editor,
                                                         TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED or TargetElementUtil.ELEMENT_NAME_ACCEPTED)
                     ?: throw AssertionError("No Symbol or PSI Element to rename at caret position.")
        val targetElement = RenamePsiElementProcessor
          .forElement(target)
          .substituteElementToRename(target, it.editor)
        // searchCommentsAndText controls both the comment search and the text-occurrence search.
        RenameProcessor(it.project, targetElement!!, newName, searchCommentsAndText, searchCommentsAndText).run()
      }
    }
  }

  protected fun checkFileRename(
    newName: String,
    mainFile: String,
    searchCommentsAndText: Boolean = true,
    testDialog: TestDialog? = null,
  ) {
    setTestDialog(testDialog)
    doConfiguredTest(dir = true, configureFileName = mainFile, checkResult = true) {
      // Renames the opened file itself, not an element inside it.
      it.renameElement(it.file, newName, searchCommentsAndText, searchCommentsAndText)
    }
  }

  /**
   * A null dialog keeps the current one. Each call still registers a reset to DEFAULT when the
   * test root is disposed.
   */
  private fun setTestDialog(testDialog: TestDialog? = null) {
    testDialog?.let { TestDialogManager.setTestDialog(it) }
    Disposer.register(testRootDisposable) {
      TestDialogManager.setTestDialog(TestDialog.DEFAULT)
    }
  }

  /**
   * Adapts the fixture and popup tester to the interface above. dir only affects the base
   * directory for file icons in checkLookupItems.
   */
  private inner class CompletionAutoPopupTestFixtureAdapter(
    private val fixture: CodeInsightTestFixture,
    private val completionTester: CompletionAutoPopupTester,
    private val dir: Boolean,
  ) : CompletionAutoPopupTestFixture {

    override fun type(text: String) {
      fixture.type(text)
      // Blocks until the auto-popup triggered by typing has settled, so the next assertion sees
      // the current lookup.
      completionTester.joinAutopopup()
    }

    override fun completeBasic() {
      fixture.completeBasic()
      // Waits for the explicit completion to finish before returning.
      completionTester.joinCompletion()
    }

    override fun assertLookupShown() {
      // A null lookup means no completion popup is active.
      assertNotNull("Lookup is not shown", fixture.lookup)
    }

    override fun assertLookupNotShown() {
      assertNull("Lookup is shown", fixture.lookup)
    }

    override fun assertLookupContains(vararg items: String) {
      checkContainsLookupItems(fixture, items)
    }

    override fun assertLookupDoesntContain(vararg items: String) {
      checkDoesntContainLookupItems(fixture, items)
    }

    override fun moveToOffsetBySignature(signature: String) {
      fixture.moveToOffsetBySignature(signature)
    }

    override fun selectItem(item: String) {
      WebTestUtil.selectItem(fixture, item)
    }

    override fun checkLookupItems(
      renderPriority: Boolean,
      renderTypeText: Boolean,
      renderTailText: Boolean,
      renderProximity: Boolean,
      renderDisplayText: Boolean,
      renderDisplayEffects: Boolean,
      lookupItemFilter: (LookupElementInfo) -> Boolean,
    ) {
      // Icons, documentation and locations are not checked here; renderDisplayEffects maps to
      // withEffectRendering.
      WebTestUtil.checkLookupItems(fixture, renderPriority, renderTypeText, renderTailText, renderProximity, renderDisplayText,
                                   checkIcons = false,
                                   checkDocumentation = false, containsCheck = false,
                                   expectedLocations = listOf(),
                                   expectedLocationsByName = listOf(),
                                   expectedFileIcons = null,
                                   baseDirForFileIcons = if (dir) testName else "",
                                   lookupItemFilter = lookupItemFilter,
                                   withEffectRendering = renderDisplayEffects)
    }
  }
}

/*
 * Provides shared setup, teardown and helpers for tests that drive the TypeScript language service
 * against a temporary directory with a Node interpreter. setUp turns the service on, snapshots the
 * compiler settings so they are put back when testRootDisposable is disposed, lets documents
 * change during highlighting and runs the version check. tearDown clears the service directory,
 * version type and use-service flags, then always calls super.tearDown. The helpers start the
 * service and poll until it leaves STARTING, close editors, wait for the service queue and query
 * project info. The companion keeps an explicit service path in a system property and points the
 * project's settings at that directory, then reloads the TypeScript libraries.
 */
package com.intellij.lang.typescript.service

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.template.impl.LiveTemplateCompletionContributor
import com.intellij.lang.javascript.BaseJSCompletionTestCase
import com.intellij.lang.javascript.JSTestUtils
import com.intellij.lang.javascript.TypeScriptTestUtil
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.modules.JSTempDirWithNodeInterpreterTest
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.waitEmptyServiceQueueForService
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptServiceHolder
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.lang.typescript.compiler.languageService.ide.isServiceCompletion
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetProjectsInfoRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadProjectsCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptIDEGetProjectsInfoResponse
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider
import com.intellij.lang.typescript.library.TypeScriptLibraryProviderImpl
import com.intellij.lang.typescript.library.TypeScriptServiceDirectoryWatcher
import com.intellij.lang.typescript.tsc.TypeScriptServiceTestMixin
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.PlatformTestUtil
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl
import com.intellij.util.ui.UIUtil
import java.io.File
import java.util.concurrent.Callable
import java.util.function.Consumer
import junit.framework.TestCase
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.withTimeout

abstract class TypeScriptServiceTestBase : JSTempDirWithNodeInterpreterTest() {

  /**
   * With BASE_PATH "/ts_ls_highlighting/", the substring drops the last character, so
   * "/ts_ls_highlighting" is appended to the test data relative path.
   */
  override fun getBasePath(): String? {
    // base path without the trailing slash
    return JSTestUtils.getTestDataRelativePath() + BASE_PATH.substring(0, BASE_PATH.length - 1)
  }

  // restores the current settings when the test is disposed
  protected fun registerRestoreForSettings(settings: TypeScriptCompilerSettings) {
    // These values are read when this method is called. In setUp that happens after enableService,
    // so the restore puts back the state as it was after enableService, not before it.
    val useServiceForProjectsWithoutConfig = settings.useServiceForProjectsWithoutConfig
    val recompileOnChanges = settings.recompileOnChanges
    val useMainFile = settings.useMainFile
    val useService = settings.useService
    val mainFilePath = settings.mainFilePath
    val outDir = settings.outDirectory
    val hasOutDir = settings.hasOutDirectory
    val defaultServiceOptions = settings.defaultServiceOptions
    val useDeprecatedSettings = settings.useDeprecatedSettings
    val showProjectErrors = settings.showAllProjectErrors
    // Each captured value is written back when testRootDisposable is disposed, so a test can
    // change these settings freely.
    Disposer.register(testRootDisposable) {
      settings.useServiceForProjectsWithoutConfig = useServiceForProjectsWithoutConfig
      settings.recompileOnChanges = recompileOnChanges
      settings.setUseMainFile(useMainFile)
      settings.setUseService(useService)
      settings.mainFilePath = mainFilePath
      settings.hasOutDirectory = hasOutDir
      settings.outDirectory = outDir
      settings.defaultServiceOptions = defaultServiceOptions
      settings.useDeprecatedSettings = useDeprecatedSettings
      settings.showAllProjectErrors = showProjectErrors
    }
  }

  /**
   * All four fields set here are in the snapshot taken by registerRestoreForSettings, so they are
   * reverted at disposal if that snapshot was registered first.
   */
  protected fun configureForManualSettingsWithoutCompiling(settings: TypeScriptCompilerSettings) {
    settings.useDeprecatedSettings = true
    settings.recompileOnChanges = false
    settings.useServiceForProjectsWithoutConfig = true
    settings.setUseService(true)
  }

  override fun getExtension() = "ts"

  /**
   * Passes the test class and the current test name so the mixin can check the version requirement
   * for this test.
   */
  private fun assumeServiceVersionIsAcceptable() {
    TypeScriptServiceTestMixin.assumeTypeScriptVersionAnnotation(javaClass, getTestName(false), project)
  }

  /**
   * super.setUp must run first to create the project and fixture. enableService throws
   * AssertionError when no valid interpreter exists, so the later steps only run when a usable
   * interpreter was found.
   */
  override fun setUp() {
    super.setUp()
    enableService(project, shouldUseServiceForHighlighting())
    registerRestoreForSettings(TypeScriptCompilerSettings.getSettings(project))
    (myFixture as CodeInsightTestFixtureImpl).canChangeDocumentDuringHighlighting(true)
    assumeServiceVersionIsAcceptable()
  }


  /**
   * Any failure while resetting is added as a suppressed exception, and the finally block ensures
   * super.tearDown still runs.
   */
  override fun tearDown() {
    try {
      // This resets only the service directory, the version type and the two use-service flags.
      // The other fields are restored by the disposer registered in setUp.
      with(TypeScriptCompilerSettings.getSettings(project)) {
        setTypeScriptServiceDirectory(null)
        versionType = TypeScriptCompilerSettings.TypeScriptCompilerVersionType.EMBEDDED_OR_DETECTED
        setUseService(false)
        TypeScriptLanguageServiceUtil.setUseService(false)
      }
    }
    catch (e: Throwable) {
      addSuppressedException(e)
    } finally {
      super.tearDown()
    }
  }

  /**
   * The returned Ref holds the list that the reporter fills with errors from the service.
   * showProjectErrors is passed through unchanged.
   */
  protected fun configureErrorReporter(showProjectErrors: Boolean): Ref<MutableList<JSAnnotationError>> {
    return TypeScriptTestUtil.getServiceErrorReporter(project, service, showProjectErrors)
  }

  /**
   * Looked up again on every access. The cast throws ClassCastException if the holder returns a
   * different implementation.
   */
  protected open val service: TypeScriptServerServiceImpl
    get() = TypeScriptServiceHolder.getCompilerServiceForProject(project) as TypeScriptServerServiceImpl

  /**
   * Always true, so setUp always asks enableService to use the service for highlighting.
   */
  protected fun shouldUseServiceForHighlighting(): Boolean = true

  /**
   * Closes every editor that is an EditorEx with a file, except the current one, and returns the
   * last file closed, or null if none was. With explicitCloseService, the service is also told
   * about each file, and the queue is awaited once after the loop.
   */
  protected fun closeOpenedEditorsExcludeCurrent(explicitCloseService: Boolean): VirtualFile? {
    var lastClosedFile: VirtualFile? = null
    for (editor in EditorFactory.getInstance().allEditors) {
      if (editor === getEditor()) continue

      val closedEditor = editor as? EditorEx ?: continue
      val fileToClose = closedEditor.virtualFile ?: continue
      FileEditorManager.getInstance(project).closeFile(fileToClose)
      if (explicitCloseService) {
        runBlockingMaybeCancellable {
          service.closeLastEditor(fileToClose)
        }
      }
      lastClosedFile = fileToClose
    }
    if (explicitCloseService) {
      waitEmptyServiceQueue()
    }
    return lastClosedFile
  }

  /**
   * The reload command makes the service process exist, then processIfCreated must be non-null or
   * the !! throws. The loop sleeps 100 ms at a time while the state is STARTING, dispatching
   * pending UI events so that work posted to the event queue can progress.
   */
  protected fun startServiceIfNecessary() {
    val service = this.service
    runBlockingMaybeCancellable {
      service.sendCommand(
          TypeScriptReloadProjectsCommand())
    }

    val jsLanguageServiceExecutor = service.processIfCreated!!
    while (jsLanguageServiceExecutor.state == JSLanguageServiceExecutor.State.STARTING) {
      try {
        Thread.sleep(100)
      }
      catch (e: InterruptedException) {
        throw RuntimeException(e.message, e)
      }
      UIUtil.dispatchAllInvocationEvents()
    }
  }

  protected fun waitEmptyServiceQueue() {
    waitEmptyServiceQueueForService(service)
  }

  @JvmOverloads
  protected fun closeCurrentEditor(onlyService: Boolean = false) {
    if (!onlyService) FileEditorManager.getInstance(project).closeFile(file.virtualFile)
    runBlockingMaybeCancellable {
      service.closeLastEditor(file.virtualFile)
    }
  }

  /**
   * Requires a created service. The answer's element is parsed with the service's Gson into the
   * response type, and its body goes to the consumer.
   */
  protected fun requestProjectInfo(consumer: Consumer<Array<TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsInfo>>) {
    val service = this.service
    assertTrue(service.isServiceCreated)
    val result = runBlockingMaybeCancellable {
      // If no reply arrives within 5000 ms, withTimeout throws instead of producing null.
      withTimeout(5_000.milliseconds) {
        service.sendCommand(
            TypeScriptGetProjectsInfoRequest())?.answer?.element?.let {
          JSLanguageServiceUtil.getGson(service).fromJson(it,
                                                                               TypeScriptIDEGetProjectsInfoResponse::class.java)
        }
      }
    }
    // The result is null when the command returns null or the answer has no element, and this
    // assertion then fails.
    assertNotNull(result)
    consumer.accept(result!!.body)
  }

  /**
   * Live templates are shown in completion until the test is disposed. The checks are: service
   * items are present, "charAt" is one of the first two items, the first item is a strict match,
   * ".let" is offered and the last item's lookup string starts with ".".
   */
  protected fun checkBaseStringQualifiedCompletionWithLiveTemplates(callable: Callable<Array<LookupElement>>) {
    LiveTemplateCompletionContributor.setShowTemplatesInTests(true, testRootDisposable)
    val completions = callable.call()
    assertHasServiceItems(completions, true)
    assertTrue("charAt" == completions[0].lookupString || "charAt" == completions[1].lookupString)
    assertTrue(BaseJSCompletionTestCase.isStrictMatched(completions[0]))
    BaseJSCompletionTestCase.checkWeHaveInCompletion(completions, BaseJSCompletionTestCase.LookupString(".let",
                                                                                                        "let"))
    val last = completions[completions.size - 1]
    assertTrue(last.lookupString.startsWith("."))
  }

  companion object {
    private const val BASE_PATH = "/ts_ls_highlighting/"
    private const val TYPESCRIPT_SERVICE_PATH_PROP_NAME = "typescript.service.path"
    /**
     * Returns null while the property is unset.
     */
    fun getExplicitTypeScriptServicePath(): String? {
      return System.getProperty(TYPESCRIPT_SERVICE_PATH_PROP_NAME)
    }

    /**
     * Throws if a path is already set, so a second set fails until
     * clearExplicitTypeScriptServicePath is called.
     */
    fun setExplicitTypeScriptServicePath(value: String) {
      val currentVal = getExplicitTypeScriptServicePath()
      if (currentVal != null) {
        throw IllegalStateException("Explicit path already set: ${currentVal}")
      }
      System.setProperty(TYPESCRIPT_SERVICE_PATH_PROP_NAME, value)
    }

    /**
     * Throws if no path is set, so each clear must match an earlier set.
     */
    fun clearExplicitTypeScriptServicePath() {
      getExplicitTypeScriptServicePath() ?: throw IllegalStateException("Explicit path is not set")
      System.clearProperty(TYPESCRIPT_SERVICE_PATH_PROP_NAME)
    }

    @JvmStatic
    fun enableService(project: Project, useServiceForHighlighting: Boolean) {
      // When no path is set, this returns at once. The Disposable it returns is not kept here;
      // tearDown resets the directory to null and the version type to EMBEDDED_OR_DETECTED
      // instead.
      setUseExplicitServicePath(project, getExplicitTypeScriptServicePath())
      val interpreter = TypeScriptLanguageServiceUtil.getNodeInterpreter(project)
      // A non-null result from validate counts as failure, the same as a missing interpreter.
      if (interpreter == null || interpreter.validate(project) != null) {
        throw AssertionError("Tests will be skipped")
      }

      TypeScriptLanguageServiceUtil.setUseService(useServiceForHighlighting)
    }

    @JvmStatic
    fun setUseExplicitServicePath(project: Project,
                                  path: String?,
                                  versionType: TypeScriptCompilerSettings.TypeScriptCompilerVersionType =
                                      TypeScriptCompilerSettings.TypeScriptCompilerVersionType.SERVICE_DIRECTORY): Disposable {
      // With no path, a fresh empty Disposable is returned, so callers can dispose the result
      // either way.
      if (path == null) {
        return Disposer.newDisposable()
      }
      JSLanguageServiceQueue.Holder.LOGGER.info("Use service by path: $path")

      // Kotlin's assert only checks when JVM assertions are enabled.
      assert(File(path).exists())
      val settings = TypeScriptCompilerSettings.getSettings(project)
      val prevDirectory = settings.typeScriptServiceDirectory
      val prevVersionType = settings.versionType
      TypeScriptLibraryProvider.getService(project).getAllCustomLibraries()
      settings.typeScriptServiceDirectory = path
      settings.versionType = versionType
      val watcher = TypeScriptServiceDirectoryWatcher.getService(project)
      // The watcher recomputes the service directory from the new settings under a read action,
      // and libraries are reloaded afterwards so they match that directory.
      ReadAction.runBlocking {
        watcher.calcServiceDirectoryAndRefresh()
      }
      reloadTypeScriptLibraries(project)
      // Disposing this restores only the directory and version type saved above.
      return Disposable {
        settings.typeScriptServiceDirectory = prevDirectory
        settings.versionType = prevVersionType
      }
    }

    @JvmStatic
    fun reloadTypeScriptLibraries(project: Project) {
      // Blocks until the asynchronous reload finishes. The cast requires the provider to be
      // TypeScriptLibraryProviderImpl.
      PlatformTestUtil.waitForFuture((TypeScriptLibraryProvider.getService(project) as TypeScriptLibraryProviderImpl).reloadLibrariesAsync())
    }

    @JvmStatic
    protected fun hasExpectErrorFile(results: List<JSAnnotationError>, name: String): Boolean {
      var hasExpectationFileParticipateInHighlighting = false
      for (result in results) {
        val filePathForAnnotation = result.absoluteFilePath
        assertNotNull("Shouldn't be errors without path", filePathForAnnotation)
        hasExpectationFileParticipateInHighlighting =
            hasExpectationFileParticipateInHighlighting or filePathForAnnotation!!.endsWith(name)
      }
      return hasExpectationFileParticipateInHighlighting
    }

    @JvmStatic
    fun assertHasServiceItems(elements: Array<LookupElement>, expectedValue: Boolean) {
      var hasServiceItems = false
      for (res in elements) {
        if (isServiceCompletion(res)) hasServiceItems = true
      }
      TestCase.assertEquals("Completion must return service items", expectedValue, hasServiceItems)
    }

  }


}

/*
 * Test helpers that pick one TypeScript service for a project, set up Node.js and the service path
 * for it, write tsconfig or jsconfig files from annotations, and skip tests by TypeScript version.
 * setUpTypeScriptService sets global state (ourUseService, the types-from-server flag, registry
 * values) whose reset is tied to fixture disposables. It also limits server starts to the chosen
 * service. Setup and closeFile both use getSingleService, so the predicate must match exactly one
 * registered service each time. Config files merge a default target, method arguments and
 * TsConfigOptions annotations into JSON text.
 */
package com.intellij.lang.typescript.tsc

import com.intellij.javascript.debugger.NodeJsAppRule
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.lang.javascript.JSTestUtils
import com.intellij.lang.javascript.psi.resolve.JSEvaluationStatisticsCollector
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.lang.javascript.setRegistryValueUnderWriteLock
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings.TypeScriptCompilerUseTypesFromServerUnitTestState
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings.TypeScriptCompilerVersionType.SERVICE_DIRECTORY
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.TypeScriptServiceHolder
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.TypeScriptUseServiceState
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil.ourUseService
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseSafelyCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileObject
import com.intellij.lang.typescript.library.TypeScriptServiceDirectoryWatcher
import com.intellij.lang.typescript.lsp.BaseLspTypeScriptService
import com.intellij.lang.typescript.lsp.TypeScriptGoLspService
import com.intellij.lang.typescript.lsp.TypeScriptGoNativePreviewService
import com.intellij.lang.typescript.lsp.invalidateTsGoPackageInfo
import com.intellij.lang.typescript.service.TypeScriptServiceTestBase.Companion.explicitTypeScriptServicePath
import com.intellij.lang.typescript.service.TypeScriptServiceTestBase.Companion.setUseExplicitServicePath
import com.intellij.lang.typescript.service.TypeScriptVersion
import com.intellij.lang.typescript.service.TypeScriptVersions.BUNDLED
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigServiceImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.impl.VfsRootAccess
import com.intellij.testFramework.PlatformTestUtil
import com.intellij.testFramework.UsefulTestCase.assertInstanceOf
import com.intellij.testFramework.UsefulTestCase.refreshAndFindFile
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl
import com.intellij.testFramework.fixtures.impl.CodeInsightTestFixtureImpl.SelectionAndCaretMarkupApplyPolicy
import com.intellij.testFramework.runInEdtAndWait
import com.intellij.util.application
import com.intellij.util.text.SemVer
import com.intellij.util.ui.UIUtil
import java.lang.reflect.Method
import junit.framework.TestCase
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Assume

/**
 * Matches only services whose runtime class is exactly TypeScriptServerServiceImpl, so subclasses
 * do not match.
 */
val defaultServicePredicate: (TypeScriptService) -> Boolean = { it.javaClass == TypeScriptServerServiceImpl::class.java }

/**
 * An empty minimum or an unknown version counts as satisfied; for example, version 5.1.0 with
 * minimum "5.3.0" gives false, and with minimum "5.0.0" gives true.
 */
fun isTypeScriptVersionAtLeast(version: SemVer?, minimumVersion: String): Boolean =
  minimumVersion.isEmpty() || version == null || version >= SemVer.parseFromText(minimumVersion)

/**
 * Unlike defaultServicePredicate, this uses an is check, so subclasses of TypeScriptGoLspService
 * also match.
 */
val servicePredicateForTsGo: (TypeScriptService) -> Boolean = { it is TypeScriptGoLspService }

object TypeScriptServiceTestMixin {
  /**
   * Returns the single service matching servicePredicate, after making it the only server service
   * allowed to start. The fixture must be a CodeInsightTestFixtureImpl, or the casts below throw
   * ClassCastException.
   */
  @JvmOverloads
  fun setUpTypeScriptService(
    fixture: CodeInsightTestFixture,
    useServiceState: TypeScriptUseServiceState = TypeScriptUseServiceState.USE_FOR_EVERYTHING,
    explicitServicePathOverride: String? = explicitTypeScriptServicePath,
    tsKotlin: Boolean = false,
    servicePredicate: (TypeScriptService) -> Boolean = defaultServicePredicate,
  ): TypeScriptService {
    configureNodeInterpreter(fixture)
    // Drains queued UI events on the EDT before the project base directory is created and services
    // are looked up.
    runInEdtAndWait {
      UIUtil.dispatchAllInvocationEvents()
    }
    PlatformTestUtil.getOrCreateProjectBaseDir(fixture.project)
    setUseTypesFromServer(true, fixture.project, fixture.testRootDisposable)
    // This is global state: the disposer below resets it to DO_NOT_USE when the project is
    // disposed, and tearDown does the same.
    ourUseService = useServiceState
    // The registry value is restored when testRootDisposable is disposed.
    Registry.get("typescript.tskotlin.enabled").setValue(tsKotlin, fixture.testRootDisposable)
    Disposer.register(fixture.projectDisposable) {
      ourUseService = TypeScriptUseServiceState.DO_NOT_USE
    }
    val allServices = getAllServices(fixture.project)
    val service = getSingleService(allServices, servicePredicate)
    // For typescript-go, the native preview package is downloaded first, blocking the calling
    // thread. Its node_modules directory is then opened for VFS access and refreshed recursively.
    if (service is TypeScriptGoLspService) {
      val nativeService = TypeScriptGoNativePreviewService.get();
      runBlockingMaybeCancellable {
        nativeService.download(fixture.project);
      }
      // The TypeScript-Go package content is cached by VFS, refresh it:
      val nodeModulesPath = nativeService.nativePreviewApiPath.parent;
      // Allows both the given path and its resolved real path, which differ when symlinks are
      // involved.
      VfsRootAccess.allowRootAccess(fixture.testRootDisposable, nodeModulesPath.toString(), nodeModulesPath.toRealPath().toString())
      // refreshAndFindFile gives null when the directory is absent, and checkNotNull then fails
      // setup with IllegalStateException.
      val nodeModules = checkNotNull(refreshAndFindFile(nodeModulesPath.toFile())) {
        "The TypeScript-Go package directory is missing"
      }
      nodeModules.refresh(false, true);
      // The invalidation comes after the refresh, so anything recomputed afterwards sees the
      // refreshed package files.
      invalidateTsGoPackageInfo();
    }

    val explicitPath = explicitServicePathOverride
    // The explicit path may be null; it is applied before the checks below require the config
    // service and type evaluation to be enabled.
    setUseExplicitServicePath(fixture.project, explicitPath)
    // A Kotlin assert only runs when JVM assertions are enabled, unlike the assertTrue that
    // follows.
    assert(
      (TypeScriptConfigService.Provider.get(fixture.project) as TypeScriptConfigServiceImpl)
        .isEnabled
    )
    assertTrue("TSC evaluation must be enabled",
                  TypeScriptServiceHolder.getAllForProject(fixture.project).any { it.isTypeEvaluationEnabled })
    // Only the selected server service is allowed to start
    allServices.filterIsInstance<TypeScriptServerServiceImpl>()
      .forEach {
        // Gives the chosen server service one start and every other server service none; LSP
        // services are not touched by this loop.
        it.setAllowedStartCountLeft(if (it == service) 1 else 0)
      }
    // Server services leave the document dirty after markup is applied, while LSP services write
    // the file and keep the document clean. In both branches the service is disposed with the test
    // root disposable.
    if (service is TypeScriptServerServiceImpl) {
      (fixture as CodeInsightTestFixtureImpl).setSelectionAndCaretMarkupApplyPolicy(
        SelectionAndCaretMarkupApplyPolicy.UPDATE_DOCUMENT_AND_LEAVE_IT_DIRTY
      )
      Disposer.register((fixture as CodeInsightTestFixtureImpl).testRootDisposable, service)
    }
    else {
      (fixture as CodeInsightTestFixtureImpl).setSelectionAndCaretMarkupApplyPolicy(
        SelectionAndCaretMarkupApplyPolicy.UPDATE_FILE_AND_KEEP_DOCUMENT_CLEAN
      )
      // Any service that is not TypeScriptServerServiceImpl must be an LSP service, or the test
      // fails here.
      assertInstanceOf(service, BaseLspTypeScriptService::class.java)
      Disposer.register((fixture as CodeInsightTestFixtureImpl).testRootDisposable, service as BaseLspTypeScriptService)
      if (service is TypeScriptGoLspService) {
        // typescript-go tests need the proxy type evaluator registry flag; without it, setup
        // throws AssertionError.
        if (!Registry.`is`("typescript.ts-go.type-evaluator.proxy")) {
          throw AssertionError("Only TypeScript-Go proxy is supported")
        }
        // An explicit override wins; otherwise the downloaded native preview binary path is used.
        // Both cases use SERVICE_DIRECTORY.
        val (tsGoPath, tsGoType) = if (explicitPath != null) {
          explicitPath to SERVICE_DIRECTORY
        }
        else {
          TypeScriptGoNativePreviewService.get().getNativePreviewBinPath().toString() to SERVICE_DIRECTORY
        }
        VfsRootAccess.allowRootAccess((fixture as CodeInsightTestFixtureImpl).testRootDisposable, tsGoPath)
        // The Disposable returned by setUseExplicitServicePath is tied to the test root
        // disposable, so its disposal runs when the test ends.
        Disposer.register((fixture as CodeInsightTestFixtureImpl).testRootDisposable, setUseExplicitServicePath((fixture as CodeInsightTestFixtureImpl).project, tsGoPath, tsGoType))
      }
    }
    return service
  }

  /**
   * Prepares the Node.js runtime from the given rule (LATEST_20 by default) and makes it the
   * project interpreter until testRootDisposable is disposed. It also opens the interpreter path
   * for VFS access.
   */
  private fun configureNodeInterpreter(
    fixture: CodeInsightTestFixture,
    version: NodeJsAppRule = NodeJsAppRule.LATEST_20,
  ) {
    version.executeBefore()
    val nodeInterpreter = NodeJsLocalInterpreter(version.getExePath())
    val manager = NodeJsInterpreterManager.getInstance(fixture.project)
    manager.setInterpreterRef(nodeInterpreter.toRef(), fixture.testRootDisposable)
    VfsRootAccess.allowRootAccess(
      fixture.testRootDisposable, nodeInterpreter.interpreterSystemDependentPath
    )
  }

  /**
   * Computes the service directory before reading the holder's services; setup and closeFile both
   * collect services through here.
   */
  private fun getAllServices(project: Project): List<TypeScriptService> {
    TypeScriptServiceDirectoryWatcher.getService(project).calcServiceDirectory();
    return TypeScriptServiceHolder.getAllForProject(project);
  }

  /**
   * Fails the test when no service or more than one service matches. fail throws, so first() only
   * runs with exactly one match.
   */
  private fun getSingleService(
    allServices: List<TypeScriptService>,
    servicePredicate: (TypeScriptService) -> Boolean,
  ): TypeScriptService {
    val services = allServices.filter(servicePredicate)
    if (services.isEmpty()) {
      fail("Service not found")
    }
    if (services.size > 1) {
      fail("Several services match predicate: " + services.joinToString { it.toString() })
    }
    return services.first()
  }

  /**
   * Looks only in the temp dir fixture, for tsconfig.json at the root or under subdir.
   */
  fun isTsConfigExists(fixture: CodeInsightTestFixture, subdir: String): Boolean {
    return fixture.tempDirFixture.getFile(getTsConfigPath(subdir)) != null
  }

  /**
   * Always writes tsconfig.json, unlike createConfig, which may choose jsconfig.json.
   */
  @JvmOverloads
  fun createTsConfig(
    fixture: CodeInsightTestFixture,
    subdir: String = "",
    compilerOptions: Map<String, Any> = emptyMap(),
    testClass: Class<*>? = null,
    testMethod: Method? = null,
  ) {
    doCreateConfig(fixture, getTsConfigPath(subdir), compilerOptions, testClass, testMethod)
  }

  @JvmOverloads
  fun createJsConfig(
    fixture: CodeInsightTestFixture,
    subdir: String = "",
    compilerOptions: Map<String, Any> = emptyMap(),
    testClass: Class<*>? = null,
    testMethod: Method? = null,
  ) {
    doCreateConfig(fixture, getJsConfigPath(subdir), compilerOptions, testClass, testMethod)
  }

  /**
   * A JSTypeEngineTest annotation on the class or the method switches to jsconfig.json. It also
   * turns on the JavaScript type engine registry value until testRootDisposable is disposed.
   */
  fun createConfig(
    fixture: CodeInsightTestFixture, subDir: String = "",
    compilerOptions: Map<String, Any>, testClass: Class<*>?, testMethod: Method?,
  ) {
    val isJSTypeEngineTest = testClass?.isAnnotationPresent(JSTypeEngineTest::class.java) == true
                             || testMethod?.isAnnotationPresent(JSTypeEngineTest::class.java) == true

    if (isJSTypeEngineTest) {
      setRegistryValueUnderWriteLock("typescript.service.powered.type.engine.enabled.for.javascript", true,
                                     fixture.testRootDisposable)
    }

    val configPath = if (isJSTypeEngineTest) getJsConfigPath(subDir) else getTsConfigPath(subDir)
    doCreateConfig(fixture, configPath, compilerOptions, testClass, testMethod)
  }

  /**
   * Options apply in rising priority: default target es6, the compilerOptions argument, the class
   * annotation target, the method annotation target, class compilerOptions, then method
   * compilerOptions. For example, an argument target es5 with a method annotation target es2020
   * ends as es2020.
   */
  private fun doCreateConfig(
    fixture: CodeInsightTestFixture, configPath: String,
    compilerOptions: Map<String, Any>, testClass: Class<*>?, testMethod: Method?,
  ) {
    val allCompilerOptions = mutableMapOf<String, Any>("target" to "es6")
    allCompilerOptions.putAll(compilerOptions)
    val classAnnotation = testClass?.getAnnotation(TsConfigOptions::class.java)
    val methodAnnotation = testMethod?.getAnnotation(TsConfigOptions::class.java)
    // A method annotation with createTsConfig false always skips the file. A class annotation's
    // false only counts when the method has no annotation, so a method annotation with true
    // overrides it.
    if ((methodAnnotation != null && !methodAnnotation.createTsConfig)
        || (methodAnnotation == null && classAnnotation != null && !classAnnotation.createTsConfig)) {
      return
    }
    // Empty annotation targets are ignored and keep the earlier value.
    classAnnotation?.target?.takeIf(String::isNotEmpty)?.let { allCompilerOptions["target"] = it }
    methodAnnotation?.target?.takeIf(String::isNotEmpty)?.let { allCompilerOptions["target"] = it }
    classAnnotation?.compilerOptions?.forEach {
      allCompilerOptions[it.key] = it.toValue()
    }
    methodAnnotation?.compilerOptions?.forEach {
      allCompilerOptions[it.key] = it.toValue()
    }
    // The mutable map keeps insertion order, so target stays first. For example, {target: es6,
    // strict: "true"} becomes { "compilerOptions": { "target": "es6", "strict": true } }.
    val compilerOptionsStr = allCompilerOptions.map { "\"" + it.key + "\": " + mapOptionValue(it.value) }.joinToString(", ")
    fixture.tempDirFixture.createFile(
      configPath, "{ \"compilerOptions\": { " + compilerOptionsStr + " } }"
    )
  }

  private fun getTsConfigPath(subdir: String): String = if (subdir.isEmpty()) "tsconfig.json" else "$subdir/tsconfig.json"

  private fun getJsConfigPath(subdir: String): String {
    return if (subdir.isEmpty()) "jsconfig.json" else "$subdir/jsconfig.json"
  }

  /**
   * Strings that read as booleans or integers become JSON literals, other strings are quoted, and
   * arrays map element by element. For example, "true" gives true, "42" gives 42, "es6" gives
   * "es6", and arrayOf("a", "1") gives [ "a", 1 ]. Any other type throws IllegalArgumentException.
   */
  internal fun mapOptionValue(v: Any?): String {
    return when (v) {
      null -> "null"
      is String -> v.toBooleanStrictOrNull()?.toString() ?: v.toIntOrNull()?.toString() ?: "\"$v\""
      is Boolean, is Number -> v.toString()
      is Array<*> -> "[ ${v.joinToString(", ") { mapOptionValue(it) }} ]"
      else -> throw IllegalArgumentException(v.toString())
    }
  }

  /**
   * A non-empty values array takes precedence over value.
   */
  private fun TsConfigOption.toValue(): Any {
    val ss = values
    if (ss.isNotEmpty()) {
      return ss
    }
    return value
  }

  /**
   * Resets the global service usage flag, as the project disposer registered during setup also
   * does.
   */
  fun tearDown() {
    ourUseService = TypeScriptUseServiceState.DO_NOT_USE
  }

  /**
   * Closes the editor first. Then, only when the matching service is a TypeScriptCompilerService,
   * it sends a close command for the file path and blocks until sendCommand returns.
   */
  fun closeFile(
    project: Project,
    file: VirtualFile,
    servicePredicate: (TypeScriptService) -> Boolean,
  ) {
    FileEditorManager.getInstance(project).closeFile(file)
    val service = getSingleService(getAllServices(project), servicePredicate)
    if (service is TypeScriptCompilerService) {
      runBlockingMaybeCancellable {
        val command: JSLanguageServiceSimpleCommand =
          TypeScriptCloseSafelyCommand(TypeScriptFileObject(file.getPath()))
        service.sendCommand(command)
      }
    }
  }

  /**
   * Saves the current global value and restores it when disposable is disposed.
   */
  fun setUseTypesFromServer(value: Boolean, project: Project, disposable: Disposable) {
    val savedUseTypesFromServer = TypeScriptCompilerUseTypesFromServerUnitTestState.ourUseTypesFromServer
    TypeScriptCompilerUseTypesFromServerUnitTestState.ourUseTypesFromServer = value
    Disposer.register(disposable) {
      TypeScriptCompilerUseTypesFromServerUnitTestState.ourUseTypesFromServer = savedUseTypesFromServer
    }
  }

  /**
   * Skips the test through JUnit Assume based on the method's TypeScriptVersion annotation; with
   * no such method or no annotation, the test runs.
   */
  @JvmStatic
  @JvmOverloads
  fun assumeTypeScriptVersionAnnotation(testClass: Class<*>, testName: String, project: Project, explicitVersion : SemVer? = null) {
    val testMethod = JSTestUtils.getTestMethod(
      testClass, testName
    ) ?: return

    val annotation = testMethod.getAnnotation(TypeScriptVersion::class.java) ?: return
    // An unknown version (no explicit argument and no configured path) counts as bundled
    // TypeScript, and the test is skipped only when skipForBundled is set.
    val version : SemVer? = explicitVersion ?: getExplicitServiceVersion(project)

    if (version == null) {
      Assume.assumeTrue(!annotation.skipForBundled)
      return
    }

    // A test that requires BUNDLED is always skipped once a concrete version is known.
    if (annotation.value == BUNDLED) {
      Assume.assumeTrue("Test requires bundled TypeScript version", false);
      return;
    }

    // For example, version 5.0.0 against TS53 gives 5.0.0 < 5.3.0, so a warning is logged and the
    // test is skipped.
    val shouldSkip = !isTypeScriptVersionAtLeast(version, annotation.value.textVersion)
    if (shouldSkip) {
      JSLanguageServiceQueue.Holder.LOGGER.warn(
          "Test " + testName + " disabled because current ts service version possibly doesn't support the feature")
    }
    Assume.assumeTrue(!shouldSkip)
  }

  /**
   * Prefers the project settings directory over explicitTypeScriptServicePath and reads the
   * version from that package; returns null when neither is set.
   */
  private fun getExplicitServiceVersion(project: Project) : SemVer? {
    val settings = TypeScriptCompilerSettings.getSettings(project);

    val typeScriptServiceDirectory = settings.typeScriptServiceDirectory ?: explicitTypeScriptServicePath;
    val path = typeScriptServiceDirectory ?: return null;
    return NodePackage(path).getVersion(project);
  }

  /**
   * Fails the test when no TypeScript service response was counted, unless the method has
   * NotVerifyGettingResponsesFromTSService. getMethod looks up the test name, so a public
   * no-argument method with that name must exist.
   */
  fun verifyTypeServiceUsage(testCase: TestCase) {
    val currentTestMethod = testCase.javaClass.getMethod(testCase.name)
    val notVerifyAnnotation = currentTestMethod.getAnnotation(NotVerifyGettingResponsesFromTSService::class.java)
    if (notVerifyAnnotation != null) return
    val service = application.service<JSEvaluationStatisticsCollector>()
    val responseCount = service.getResponseReceivedCount(true)
    if (responseCount == 0) {
      fail("'getElementType' was not called during test execution.")
    }
  }

}

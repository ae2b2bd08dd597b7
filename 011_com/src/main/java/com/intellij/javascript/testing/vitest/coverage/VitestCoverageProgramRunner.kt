/*
 * Runs Vitest tests under the Coverage executor and loads the lcov.info report that Vitest writes
 * into the IDE coverage view. Before launch, a message-bus subscription captures the coverage
 * config that this run configuration publishes. After the process starts, a test-results listener
 * acts on each finished test run. It maps the coverage directory to a local path and waits,
 * through a file tracker or process termination, for lcov.info to be ready. It then copies that
 * file to the configuration's coverage file path and asks CoverageDataManager to process it; a
 * per-run AtomicBoolean keeps this from happening twice for the same run.
 */
package com.intellij.javascript.testing.vitest.coverage

import com.intellij.coverage.CoverageDataManager
import com.intellij.coverage.CoverageHelper
import com.intellij.coverage.CoverageRunnerData
import com.intellij.execution.configurations.ConfigurationInfoProvider
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.configurations.WrappingRunConfiguration
import com.intellij.execution.configurations.coverage.CoverageEnabledConfiguration
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.AsyncProgramRunner
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.execution.testframework.sm.runner.ui.TestResultsViewer
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.javascript.nodejs.execution.NodeRunProgramRunner
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.testing.coverage.FileModificationsSettledDownTracker
import com.intellij.javascript.testing.vitest.VitestConsoleProperties
import com.intellij.javascript.testing.vitest.VitestRunConfiguration
import com.intellij.javascript.testing.vitest.VitestRunProfileState
import com.intellij.javascript.testing.vitest.VitestUtil
import com.intellij.lang.javascript.JSDisposable
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.io.IOException
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.function.BooleanSupplier
import java.util.function.Supplier
import org.jetbrains.concurrency.Promise

class VitestCoverageProgramRunner : AsyncProgramRunner<RunnerSettings>() {

  override fun getRunnerId(): String = "VitestCoverageProgramRunner"

  override fun canRun(executorId: String, profile: RunProfile): Boolean {
    // The profile is unwrapped first, so a Vitest configuration wrapped by another run
    // configuration still qualifies.
    return "Coverage" == executorId && WrappingRunConfiguration.unwrapRunProfile(profile) is VitestRunConfiguration
  }

  override fun createConfigurationData(settingsProvider: ConfigurationInfoProvider): RunnerSettings {
    // updateCoverageView later casts env.runnerSettings to CoverageRunnerData, which depends on
    // this runner creating that type here.
    return CoverageRunnerData()
  }

  override fun execute(environment: ExecutionEnvironment, state: RunProfileState): Promise<RunContentDescriptor?> {
    // Parented to the project-level JSDisposable so the subscription has an owner before any
    // descriptor exists; on success it is re-registered under the descriptor at the next step.
    val listeningForCoverageConfig = Disposer.newDisposable(JSDisposable.getInstance(environment.project), "vitest")
    // Subscribing before the process is launched ensures a config published early in the run is
    // still captured.
    val coverageConfigSupplier = getCoverageConfigSupplier(environment, listeningForCoverageConfig)
    return NodeRunProgramRunner.execute(state, environment)
      .onSuccess { descriptor: RunContentDescriptor? ->
        if (descriptor == null) return@onSuccess
        Disposer.register(descriptor, listeningForCoverageConfig)
        val processHandler = descriptor.processHandler ?: return@onSuccess
        // The cast is expected to hold because canRun accepts only Vitest run configurations.
        doExecute(
          descriptor,
          state as VitestRunProfileState,
          environment,
          coverageConfigSupplier,
          processHandler,
          NodeTargetRun.getTargetRun(processHandler)
        )
      }
  }

  companion object {
    private fun getCoverageConfigSupplier(
      environment: ExecutionEnvironment,
      listeningForCoverageConfig: Disposable,
    ): Supplier<VitestCoverageConfig?> {
      // Holds the latest config for this run; each later message overwrites the previous one.
      val coverageConfigRef = AtomicReference<VitestCoverageConfig?>()
      val thisRunProfile = WrappingRunConfiguration.unwrapRunProfile(environment.runProfile)
      environment.project.messageBus.connect(listeningForCoverageConfig).subscribe(VitestConsoleProperties.COVERAGE_CONFIG_TOPIC, object : VitestCoverageConfigListener {
        override fun onVitestConfigReceived(configuration: VitestRunConfiguration, vitestCoverageConfig: VitestCoverageConfig) {
          // Reference identity limits this to the profile being run, so messages from other Vitest
          // configurations running at the same time are ignored.
          if (configuration === thisRunProfile) {
            coverageConfigRef.set(vitestCoverageConfig)
          }
        }
      })
      val coverageConfigSupplier = Supplier { coverageConfigRef.get() }
      return coverageConfigSupplier
    }

    private fun doExecute(descriptor: RunContentDescriptor,
                          state: VitestRunProfileState,
                          environment: ExecutionEnvironment,
                          coverageConfigSupplier: Supplier<VitestCoverageConfig?>,
                          processHandler: ProcessHandler,
                          targetRun: NodeTargetRun,
    ) {
      // True between testing start and finish; the tracker's predicate checks it, so a new test
      // run in the same process blocks processing of the previous report.
      val testingRunning = AtomicBoolean(false)
      val consoleView = descriptor.executionConsole as SMTRunnerConsoleView
      val consoleProperties = consoleView.properties as VitestConsoleProperties
      // Starts at -1 and is passed to each new tracker as its baseline; it is updated with
      // lcov.info's modification time every time the tracker's callback fires.
      val prevTestRunCoverageFileLastModified = AtomicLong(-1)

      consoleView.resultsViewer.addEventsListener(object : TestResultsViewer.EventsListener {
        override fun onTestingStarted(sender: TestResultsViewer) {
          testingRunning.set(true)
        }

        override fun onTestingFinished(sender: TestResultsViewer) {
          testingRunning.set(false)
          // no coverage is expected when a coverage provider package is missing
          if (processHandler.isProcessTerminated) {
            val foundMissingDependencies = consoleProperties.textModifier.foundMissingDependencies
            if (foundMissingDependencies.contains("@vitest/coverage-c8") ||
                foundMissingDependencies.contains("@vitest/coverage-istanbul")) {
              return
            }
          }
          // Null when no config message matching this run profile has arrived.
          val coverageConfig = coverageConfigSupplier.get()
          if (coverageConfig == null) {
            showError(environment.project, JavaScriptBundle.message("vitest.coverage.directory.not.found.notification.content"))
            LOG.warn("Cannot find coverageDirectory option from Vitest configuration")
            return
          }

          val coverageDirectory: Path
          try {
            coverageDirectory = getLocalCoverageDirectory(targetRun, coverageConfig.remoteCoverageDirectory)
          } catch (e: IOException) {
            showError(environment.project, JavaScriptBundle.message("vitest.coverage.cannot.find.lcov.info.notification.content",
                                                                    coverageConfig.remoteCoverageDirectory))
            LOG.warn("Cannot find coverageDirectory " + coverageConfig.remoteCoverageDirectory, e)
            return
          }
          val lcovFile = coverageDirectory.toFile().resolve("lcov.info")
          // A fresh flag for each finished test run, shared by the tracker callback and both
          // termination paths, so only the first one to reach it processes this run's report.
          val processedWithLcovFile = AtomicBoolean(false)
          // A checked disposable lets callbacks ask whether the environment has been disposed.
          val checkedEnvironment = Disposer.newCheckedDisposable("environment")
          Disposer.register(environment, checkedEnvironment)
          // The predicate allows the callback only while the project and environment are alive and
          // no test run is in progress.
          val tracker = FileModificationsSettledDownTracker(
            lcovFile.toString(),
            50,
            150,
            10,
            300,
            prevTestRunCoverageFileLastModified.get(),
            BooleanSupplier { !environment.project.isDisposed && !checkedEnvironment.isDisposed && !testingRunning.get() }, {
            // The timestamp is recorded before processing, so the next test run's tracker gets
            // this file's time as its baseline.
            prevTestRunCoverageFileLastModified.set(lcovFile.lastModified())
            processWithLcovFile(environment, checkedEnvironment, lcovFile, processedWithLcovFile, state, targetRun)
          })
          // If the environment was already disposed, no termination listener is added and nothing
          // is processed.
          if (checkedEnvironment.isDisposed) {
            LOG.warn("Already disposed $environment")
            return
          }
          // The listener is tied to the environment's lifetime. Termination forces processing even
          // if the tracker has not fired yet, then stops the tracker.
          processHandler.addProcessListener(object : ProcessAdapter() {
            override fun processTerminated(event: ProcessEvent) {
              processWithLcovFile(environment, checkedEnvironment, lcovFile, processedWithLcovFile, state, targetRun)
              tracker.stop()
            }
          }, environment)
          // Handles a process that ended before the listener was attached, because
          // processTerminated would not fire for it. The shared flag prevents this call from
          // processing a second time.
          if (processHandler.isProcessTerminated) {
            processWithLcovFile(environment, checkedEnvironment, lcovFile, processedWithLcovFile, state, targetRun)
            tracker.stop()
          }
        }
      })
    }

    /**
     * Maps a path from the Node target's file system to a local Path. IllegalArgumentException and
     * InvalidPathException are rethrown as IOException, so callers catch only one exception type.
     */
    @Throws(IOException::class)
    fun getLocalCoverageDirectory(targetRun: NodeTargetRun, targetCoverageDirectory: String): Path = try {
      Path.of(targetRun.convertTargetPathToLocalPath(targetCoverageDirectory))
    } catch (e: IllegalArgumentException) {
      throw IOException(e)
    } catch (e: InvalidPathException) {
      throw IOException(e)
    }

    private val LOG = logger<VitestCoverageProgramRunner>()

    private fun processWithLcovFile(
      env: ExecutionEnvironment,
      checkedEnv: CheckedDisposable,
      lcovFile: File,
      processed: AtomicBoolean,
      vitestState: VitestRunProfileState,
      targetRun: NodeTargetRun,
    ) {
      // compareAndSet runs first, so the flag is set even when the environment is disposed, and
      // later callers for this run do nothing.
      if (processed.compareAndSet(false, true) && !checkedEnv.isDisposed) {
        updateCoverageView(env, lcovFile, vitestState, targetRun)
      }
    }

    private fun updateCoverageView(
      env: ExecutionEnvironment,
      lcovFile: File,
      vitestState: VitestRunProfileState,
      targetRun: NodeTargetRun,
    ) {
      // The suite is reset before the copy is tried, so if the copy fails the view is left without
      // the previous data.
      CoverageHelper.resetCoverageSuit(vitestState.configuration)
      if (copyFile(lcovFile, vitestState.configuration)) {
        // The runner instance gets the working directory and target run before
        // processGatheredCoverage is called.
        val runner = VitestCoverageRunner.findInstance()
        runner.workingDirectory = vitestState.settings.workingDir
        runner.targetRun = targetRun
        CoverageDataManager.getInstance(env.project).processGatheredCoverage(vitestState.configuration, env.runnerSettings as CoverageRunnerData)
      }
    }

    /**
     * Returns true only when lcov.info was copied to the configuration's coverage file path. A
     * null path, a missing file or a copy IOException each return false after logging; the last
     * two also show an error notification.
     */
    private fun copyFile(lcovFile: File, configuration: VitestRunConfiguration): Boolean {
      val coverageFilePath = CoverageEnabledConfiguration.getOrCreate(configuration).coverageFilePath
      if (coverageFilePath == null) {
        LOG.warn("CoverageEnabledConfiguration.coverageFilePath is null")
        return false
      }
      val project = configuration.project
      if (!lcovFile.isFile) {
        showError(project, JavaScriptBundle.message("vitest.coverage.cannot.find.lcov.info.notification.content", lcovFile.absolutePath))
        LOG.warn("Cannot find Vitest coverage: " + lcovFile.absolutePath)
        return false
      }
      try {
        FileUtil.copy(lcovFile, File(coverageFilePath))
      } catch (e: IOException) {
        showError(project, JavaScriptBundle.message("vitest.coverage.cannot.copy.lcov.info.notification.content"))
        LOG.error("Cannot copy " + lcovFile.absolutePath + " to " + coverageFilePath, e)
        return false
      }
      return true
    }

    /**
     * All coverage errors here are shown as ERROR notifications under the same title.
     */
    private fun showError(project: Project, content: @NlsContexts.NotificationContent String) {
      VitestUtil.notify(project, JavaScriptBundle.message("vitest.coverage.notification.title"), content, NotificationType.ERROR)
    }
  }
}

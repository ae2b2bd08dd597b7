/*
 * Keeps the project's rules for which node_modules packages and directories get indexed, and saves
 * the set of lazily indexed packages that must be indexed anyway. Fixed tables decide extra
 * inclusions, excluded directories and excluded indirect dependencies. The saved state changes in
 * one place: a polling loop on the alarm. Each pass reads the PSI and VFS modification counts in a
 * smart-mode read action and recomputes the package set only when a count has moved. On the UI
 * thread it saves a changed set, asks for a libraries update and schedules the next pass.
 */
package com.intellij.javascript.nodejs.library

import com.intellij.lang.javascript.psi.stubs.JSLazyIndexedPackagesIndex
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.util.Alarm
import com.intellij.util.concurrency.AppExecutorUtil

@Service
@State(
  name = "NodeModulesIndexingRulesProvider",
  storages = [(Storage("\$CACHE_FILE\$"))]
)
class NodeModulesIndexingRulesProvider(private val myProject: Project) : PersistentStateComponent<NodeModulesIndexingRulesProvider.State>,
                                                                         Disposable {
  companion object {
    /**
     * Delay in milliseconds between polling passes, kept shorter in unit-test mode.
     */
    val UPDATE_TIME_MILLIS = if (ApplicationManager.getApplication().isUnitTestMode) 500 else 5000

    fun getManager(project: Project): NodeModulesIndexingRulesProvider {
      return project.getService(NodeModulesIndexingRulesProvider::class.java)
    }

    val LOGGER = Logger.getInstance(NodeModulesIndexingRulesProvider::class.java)

    /**
     * Extra packages to include alongside the keyed package.
     */
    private val additionalInclusions: Map<String, List<String>> = mapOf(
      "nuxt" to listOf("@nuxt/vue-app", "@nuxt/config", "@nuxt/types"),
      "pinia" to listOf("vue-demi"),
      "@vueuse/core" to listOf("@vueuse/shared")
    )

    /**
     * The "*" entry applies to every package and is added to any package-specific list.
     */
    private val excludedDirs: Map<String, List<String>> = mapOf(
      "*" to listOf("test", "tests", "spec", "specs", "node_modules"),
      "pretty-format" to listOf("build/plugins", "build/ts3.4/plugins"),
      "bcryptjs" to listOf("externs")
    )

    private val excludedModules = JSLazyIndexedPackagesIndex.LAZY_PACKAGES

    /**
     * Always contains every package in excludedModules as well as the names listed here.
     */
    private val excludedIndirectModules: Set<String> = setOf(
      "babel-jest",
      "chokidar",
      "dotenv",
      "dotenv-expand",
      "fast-glob",
      "pretty-error",
      "html-webpack-plugin",
      "realpath-native",
      "source-map",
      "upath",
      "worker-farm"
    ) + excludedModules
  }

  class State {
    var lazyPackagesToIndex: Set<String> = emptySet()
  }

  private val myAlarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
  private var myState: State = State()

  // The -1 previous counts stand for "not read yet", so the first pass recomputes unless a real
  // count equals -1.
  init {
    myAlarm.addRequest(updateRequest(-1, -1), UPDATE_TIME_MILLIS)
  }

  override fun getState(): State {
    return myState
  }

  override fun loadState(state: State) {
    myState = state
  }

  data class Result(val psiModification: Long, val vfsModification: Long, val packages: Set<String>?)

  // Returns one polling pass that starts from the counts of the previous pass; the pass schedules
  // the next one itself.
  private fun updateRequest(oldPsiModification: Long, oldVfsModification: Long): Runnable {
    return Runnable {
      ReadAction.nonBlocking<Result> {
        val psiModification = PsiManager.getInstance(myProject).modificationTracker.modificationCount
        val vfsModification = VirtualFileManager.getInstance().modificationCount
        // Skips the index query when neither count has changed since the last pass.
        val packages = if (psiModification != oldPsiModification || vfsModification != oldVfsModification) {
          val packagesToIndex = JSLazyIndexedPackagesIndex.getPackagesToIndex(myProject)
          // Null when the set matches the saved one, so an unchanged set causes no update.
          packagesToIndex.takeIf { it != myState.lazyPackagesToIndex }
        }
        else null
        Result(psiModification, vfsModification, packages)
      }
        .inSmartMode(myProject)
        .expireWith(this)
        .finishOnUiThread(ModalityState.NON_MODAL) { (oldPsiModification, oldVfsModification, packagesToIndex) ->
          if (packagesToIndex != null) {
            LOGGER.info("Updating roots because of lazy indexes for packages: ${packagesToIndex}")
            myState.lazyPackagesToIndex = packagesToIndex
            NodeModulesDirectoryManager.getInstance(myProject).requestLibrariesUpdate()
          }
          // Scheduled after every pass, whether or not anything changed, so polling goes on while
          // the alarm is alive.
          myAlarm.addRequest(updateRequest(oldPsiModification, oldVfsModification), UPDATE_TIME_MILLIS)
        }
        .submit(AppExecutorUtil.getAppExecutorService())
    }
  }

  override fun dispose() {
  }

  fun getAdditionalInclusions(moduleName: String): List<String> {
    return additionalInclusions[moduleName] ?: emptyList()
  }

  // For "bcryptjs" this gives ["externs", "test", "tests", "spec", "specs", "node_modules"], and a
  // null or unknown name gives only the "*" list.
  fun getExcludedDirs(moduleName: String?): List<String> {
    val byName = excludedDirs[moduleName] ?: emptyList()
    val allForStar = excludedDirs["*"] ?: emptyList()
    return byName + allForStar
  }

  fun isIndirectDependencyExcluded(moduleName: String): Boolean = excludedIndirectModules.contains(moduleName)

  // A lazy package counts as indexed only once the polling loop has saved it in
  // lazyPackagesToIndex.
  fun isDependencyIndexed(moduleName: String): Boolean = moduleName !in excludedModules || moduleName in myState.lazyPackagesToIndex
}

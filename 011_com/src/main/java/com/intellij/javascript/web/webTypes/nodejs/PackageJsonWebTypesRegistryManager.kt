/*
 * Keeps one web-types symbol scope for each valid package.json in the project and gives callers
 * the scope of the nearest package.json outside node_modules, or the default embedded scope when
 * there is none. File events that touch node_modules, package.json or names containing
 * "web-types", and package.json change notifications, schedule a refresh. Outside tests, a refresh
 * gathers package data in one non-blocking read action and reconciles containers in a second one.
 * It then applies the updates under a write action on the UI thread and restarts code analysis. In
 * unit tests the refresh runs synchronously instead, and the shared modificationCount is added
 * into every modification tracker handed out.
 */
package com.intellij.javascript.web.webTypes.nodejs

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.javaee.ExternalResourceManager
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.model.Pointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.EDT
import com.intellij.webSymbols.WebSymbolsScope
import com.intellij.webSymbols.context.WebSymbolsContext
import com.intellij.webSymbols.context.WebSymbolsContextRulesProvider
import com.intellij.webSymbols.query.WebSymbolNameConversionRulesProvider
import com.intellij.webSymbols.query.WebSymbolsQueryConfigurator
import com.intellij.webSymbols.query.WebSymbolsQueryExecutorFactory
import com.intellij.webSymbols.utils.FileUtils
import com.intellij.webSymbols.webTypes.WebTypesEmbeddedDefinitionsLoader
import com.intellij.webSymbols.webTypes.WebTypesSymbolsScopeBase
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
internal class PackageJsonWebTypesRegistryManager(private val project: Project) : Disposable {

  /**
   * Keyed by package.json file. The map is concurrent because background read actions add entries
   * while other threads read it. Entries whose file is no longer valid are dropped on each
   * refresh. The map also serves as the lock for test refreshes.
   */
  private val packageJsonContainers: MutableMap<VirtualFile, PackageJsonWebSymbolsScopeImpl> = ConcurrentHashMap()

  /**
   * Set only in unit test mode. It is read once without the lock and checked again inside it, so
   * at most one refresh runs per request.
   */
  @Volatile
  private var needsRefresh: Boolean = false
  /**
   * Raised only by restartCodeAnalysis, so every tracker from getModificationTracker changes
   * whenever analysis restarts.
   */
  private var modificationCount: Long = 0
  /**
   * Passed to coalesceBy so that refreshes scheduled close together merge into one background
   * computation.
   */
  private val refreshKey = Any()

  init {
    // The connection is bound to this service as a Disposable, so both listeners stop when the
    // service is disposed.
    project.messageBus.connect(this).apply {
      subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
        override fun after(events: MutableList<out VFileEvent>) {
          val updates = LinkedHashSet<VirtualFile>()
          for (event in events) {
            // For create and copy events the child name and parent come from the event. Other
            // events use the affected file for both the name and the collected value.
            val (name, parent) = when (event) {
              is VFileCreateEvent -> event.childName to event.parent
              is VFileCopyEvent -> event.newChildName to event.newParent
              else -> event.file!!.name to event.file!!
            }
            // The collected set only decides whether a refresh is needed; its contents are not
            // passed on.
            if (name == "node_modules" || name == "package.json" || name.contains("web-types")) {
              updates.add(parent)
            }
          }
          if (updates.isNotEmpty()) {
            scheduleRefresh()
          }
        }
      })
      subscribe(PackageJsonFileManager.CHANGES_TOPIC, PackageJsonFileManager.PackageJsonChangesListener {
        scheduleRefresh()
      })
    }

    // On the EDT in tests, containers are built and reconciled at once, so the first queries
    // already see them.
    if (ApplicationManager.getApplication().isUnitTestMode && EDT.isCurrentThreadEdt()) {
      for (packageJson in projectPackageJsonFiles()) {
        val container = PackageJsonWebSymbolsScopeImpl(project, packageJson, PackageJsonPointerProvider(project, packageJson))
        val packagesInfo = container.packagesInfo
        container.reconcile(packagesInfo).runUpdates()
        packageJsonContainers[packageJson] = container
      }
    } else {
      scheduleRefresh()
    }
  }

  private fun projectPackageJsonFiles(): Sequence<VirtualFile> =
    PackageJsonFileManager.getInstance(project).validPackageJsonFiles
      .asSequence()
      .filter { it.isValid }

  /**
   * Maps an injected fragment to its top-level host file, then to the original file, then to its
   * package.json. A null element or a missing package.json yields the default embedded scope.
   */
  private fun get(contextElement: PsiElement?): WebTypesSymbolsScopeBase {
    return getWebTypesContainer(contextElement?.let {
      InjectedLanguageManager.getInstance(it.project)
        .getTopLevelFile(it)
        ?.originalFile
        ?.virtualFile
        ?.let { file -> FileUtils.findOriginalFile(file) }
        ?.let { file -> locatePackageJson(file) }
    })
  }

  private fun getNodeModulesWithoutWebTypes(packageJson: VirtualFile): List<PackageJsonData> {
    return packageJsonContainers[packageJson]?.nodeModulesWithoutWebTypes ?: emptyList()
  }

  /**
   * The container is looked up once, at call time. For example, a container count of 3 plus a
   * manager count of 2 reports 5. Without a container, only the manager count is tracked.
   */
  private fun getModificationTracker(packageJson: VirtualFile?): ModificationTracker {
    val container = packageJson?.let { packageJsonContainers[it] }
    return ModificationTracker {
      (container?.modificationCount ?: 0L) + modificationCount
    }
  }

  override fun dispose() {}

  /**
   * In tests the flag keeps a single invokeLater queued until immediateRefresh clears it.
   */
  internal fun scheduleRefresh() {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      if (!needsRefresh) {
        needsRefresh = true
        ApplicationManager.getApplication().invokeLater {
          WriteAction.run<Throwable> { immediateRefresh() }
        }
      }
    }
    else {
      nonBlockingRefresh()
    }
  }

  /**
   * Lets a query run a pending test refresh inside its own read action instead of waiting for the
   * queued write action.
   */
  private fun ensureRefreshedInTests() {
    ApplicationManager.getApplication().apply {
      assertReadAccessAllowed()
      if (needsRefresh && isUnitTestMode) {
        synchronized(packageJsonContainers) {
          if (needsRefresh) {
            immediateRefresh()
          }
        }
      }
    }
  }

  private fun immediateRefresh() {
    // removeIf returns true when at least one container was removed, which changes the scopes and
    // so forces an analysis restart.
    var restartAnalysis = packageJsonContainers.keys.removeIf { !it.isValid }
    if (project.isDisposed || !project.isOpen) {
      needsRefresh = false
      return
    }
    for (packageJson in projectPackageJsonFiles()) {
      packageJsonContainers.computeIfAbsent(packageJson) { PackageJsonWebSymbolsScopeImpl(project, it, PackageJsonPointerProvider(project, it)) }
    }
    val updatesPackages = packageJsonContainers
      .values
      .map {
        val packagesInfo = it.packagesInfo
        it.reconcile(packagesInfo)
      }

    // All containers are reconciled before any update runs, so every reconcile sees the state from
    // before the updates.
    restartAnalysis = restartAnalysis || updatesPackages.any { it.isNotEmpty() }

    updatesPackages.forEach { it.runUpdates() }
    if (restartAnalysis) {
      restartCodeAnalysis()
    }
    needsRefresh = false
  }

  private fun nonBlockingRefresh() {
    // First phase: create containers for new package.json files and collect package info only for
    // those still valid.
    ReadAction.nonBlocking(Callable {
      for (packageJson in projectPackageJsonFiles()) {
        packageJsonContainers.computeIfAbsent(packageJson) { PackageJsonWebSymbolsScopeImpl(project, it, PackageJsonPointerProvider(project, it)) }
      }
      packageJsonContainers
        .mapNotNull { (packageJson, container) ->
          if (packageJson.isValid) container to container.packagesInfo else null
        }
    })
      .coalesceBy(refreshKey)
      .expireWhen { !project.isOpen || project.isDisposed }
      .submit(AppExecutorUtil.getAppExecutorService())
      .then { allNodeModuleJsonsByContainer ->
        // Reconcile in a background read action, then apply the updates on the UI thread
        ReadAction.nonBlocking(Callable {
          // Second phase: each reconcile holds that container's lock, so overlapping refreshes
          // never reconcile the same container at once.
          allNodeModuleJsonsByContainer
            .map { (container, modules) ->
              synchronized(container) {
                container.reconcile(modules)
              }
            }
        })
          .expireWhen { !project.isOpen || project.isDisposed }
          .finishOnUiThread(ModalityState.any()) { updatesList ->
            val restartAnalysis = packageJsonContainers.keys.removeIf { !it.isValid }
            // Analysis restarts at most once, whether it was triggered by updates, by removed
            // containers, or by both.
            if (updatesList.any { it.isNotEmpty() }) {
              WriteAction.run<Throwable> {
                updatesList.forEach { it.runUpdates() }
              }
              restartCodeAnalysis()
            }
            else if (restartAnalysis) {
              restartCodeAnalysis()
            }
          }
          .submit(AppExecutorUtil.getAppExecutorService())
      }
  }

  /**
   * Also raises the ExternalResourceManager count so caches keyed to it are recomputed, then
   * restarts highlighting.
   */
  private fun restartCodeAnalysis() {
    modificationCount++
    ExternalResourceManager.getInstance().incModificationCount()
    DaemonCodeAnalyzer.getInstance(project)
      .restart()
  }

  /**
   * Only directories in the local file system are resolved; others get the default scope.
   */
  private fun getContextRulesProvider(dir: VirtualFile): WebSymbolsContextRulesProvider? {
    return getWebTypesContainer(dir
                                  .takeIf { it.isInLocalFileSystem }
                                  ?.let { locatePackageJson(it) })
  }

  private fun getWebTypesContainer(packageJson: VirtualFile?): WebTypesSymbolsScopeBase {
    return packageJson
             ?.let { packageJsonContainers[it] }
           ?: WebTypesEmbeddedDefinitionsLoader.getDefaultWebTypesScope(project)
  }

  /**
   * The processor returns true to keep walking up and false to stop. For example,
   * /p/node_modules/a/package.json has node_modules among its first five ancestor directories, so
   * it is skipped. /p/package.json is then taken as the result.
   */
  private fun locatePackageJson(context: VirtualFile): VirtualFile? {
    var result: VirtualFile? = null
    // Skip package.json files located within node_modules (up to 5 levels deep) and stop at the first other one
    PackageJsonUtil.processUpPackageJsonFilesInAllScope(context) { candidate ->
      when {
        generateSequence(candidate.parent) { dir -> dir.parent }
          .take(5)
          .any { dir -> dir.name == "node_modules" } -> true
        else -> {
          result = candidate
          false
        }
      }
    }
    return result
  }

  companion object {

    /**
     * Static entry points for callers that hold only a Project, resolved through the project
     * service.
     */
    @JvmStatic
    fun getNodeModulesWithoutWebTypes(project: Project, packageJson: VirtualFile): List<PackageJsonData> =
      project.manager().getNodeModulesWithoutWebTypes(packageJson)

    @JvmStatic
    fun getModificationTracker(project: Project, packageJson: VirtualFile?): ModificationTracker =
      project.manager().getModificationTracker(packageJson)

    private fun Project.manager(): PackageJsonWebTypesRegistryManager = service<PackageJsonWebTypesRegistryManager>()
  }

  /**
   * Connects the manager to web symbols queries: scopes, context rules and name conversion rules
   * all come from the container found for the element or directory.
   */
  internal class NodeJSWebSymbolsQueryConfigurator : WebSymbolsQueryConfigurator {
    override fun getScope(project: Project, element: PsiElement?, context: WebSymbolsContext, allowResolve: Boolean): List<WebSymbolsScope> =
      listOf(project.manager().get(element))

    override fun getContextRulesProviders(project: Project, dir: VirtualFile): List<WebSymbolsContextRulesProvider> =
      listOfNotNull(project.manager().getContextRulesProvider(dir))

    /**
     * Name conversion rules are returned only when the context names a framework.
     */
    override fun getNameConversionRulesProviders(project: Project, element: PsiElement?, context: WebSymbolsContext): List<WebSymbolNameConversionRulesProvider> =
      context.framework?.let { listOf<WebSymbolNameConversionRulesProvider>(project.manager().get(element).getNameConversionRulesProvider(it)) }
      ?: emptyList()

    override fun beforeQueryExecutorCreation(project: Project) {
      // In tests make sure the registry is reconciled inside the "pattern" ReadAction
      // To avoid writes outside the read actions
      project.manager().ensureRefreshedInTests()
    }
  }

  /**
   * Produces a Pointer to the current container for one package.json. Each invoke creates a new
   * file pointer whose lifetime is bound to the query executor factory's Disposable.
   */
  private class PackageJsonPointerProvider(private val project: Project,
                                           private val packageJson: VirtualFile)
    : () -> Pointer<PackageJsonWebSymbolsScopeImpl> {
    override fun invoke(): Pointer<PackageJsonWebSymbolsScopeImpl> {
      val filePointer = VirtualFilePointerManager.getInstance()
        .create(packageJson, WebSymbolsQueryExecutorFactory.getInstance(project) as Disposable, null)
      return Pointer {
        // Dereferencing goes through the file pointer to the current file. It yields null when the
        // project is disposed, the file is gone, or no container is registered for it.
        if (project.isDisposed) return@Pointer null
        val newPackageJson = filePointer.file
                             ?: return@Pointer null
        project.service<PackageJsonWebTypesRegistryManager>().packageJsonContainers[newPackageJson]
      }
    }
  }
}

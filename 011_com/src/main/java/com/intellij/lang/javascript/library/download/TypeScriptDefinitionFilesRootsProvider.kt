/*
 * Adds globally installed type-definition package directories to the project as one synthetic
 * library, and downloads such packages and registers them as global scripting libraries. On the
 * read path, getAdditionalProjectLibraries takes the global libraries named "@types/…" that are
 * associated with the project, adds related package names from TypeScriptRelatedPackagesStorage,
 * and maps every resulting name to a child of the global types directory. On the write path,
 * downloadTypesLibrary removes any old copy, then installs the package either through npm with a
 * local Node.js interpreter or by direct URL download. Both install routes end in the same
 * callback, which creates the named global library on the dispatch thread. The volatile refreshed
 * flag is the only state shared between index calls, and it limits the refresh of an invalid types
 * directory to one.
 */
package com.intellij.lang.javascript.library.download

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterManager
import com.intellij.javascript.nodejs.library.FileIndexExtensionRecursionGuard
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.library.JSLibraryManager
import com.intellij.lang.javascript.library.JSLibraryMappings
import com.intellij.lang.javascript.library.typings.TypeScriptDefinitionsSyntheticLibrary
import com.intellij.lang.javascript.library.ui.JSScriptingContextProvider
import com.intellij.lang.javascript.modules.PackageInstaller
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.RootsChangeRescanningInfo
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider
import com.intellij.openapi.roots.SyntheticLibrary
import com.intellij.openapi.roots.ex.ProjectRootManagerEx
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.EmptyRunnable
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.NavigatableWithText
import com.intellij.util.ArrayUtil
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.PathUtil
import com.intellij.util.download.DownloadableFileSetDescription
import com.intellij.webcore.libraries.ScriptingLibraryModel
import com.intellij.webcore.packaging.PackageManagementService
import org.jetbrains.annotations.Nls

import java.awt.Component
import java.io.File

import javax.swing.Icon

class TypeScriptDefinitionFilesRootsProvider : AdditionalLibraryRootsProvider() {
  /**
   * Set by startRefresh and never reset, so an invalid global types directory triggers at most one
   * refresh per provider instance; volatile so a write from one thread is seen by index calls on
   * other threads.
   */
  @Volatile
  private var refreshed = false

  override fun getAdditionalProjectLibraries(project: Project): Collection<SyntheticLibrary> {
    return project.getService(FileIndexExtensionRecursionGuard::class.java)
      .computeFileIndexExtensionPreventingRecursion(
        TypeScriptDefinitionFilesRootsProvider::class.java,
      ) {
        val libTable = LibraryTablesRegistrar.getInstance().libraryTable
        val mappings = JSLibraryMappings.getInstance(project)
        val libraries = libTable.libraries
        // Drops libraries without a name, without the "@types/" prefix or not associated with the
        // project, and strips the prefix from the rest.
        val fileNames = libraries.mapNotNull { library: Library ->
          val name = library.getName()
          if (name != null && name.startsWith("@types/") && mappings.isAssociatedWithProject(name)) {
            name.substring("@types/".length)
          }
          else null
        }

        // Returns before the directory is looked up, so a project with no such libraries never
        // starts a refresh.
        if (fileNames.isEmpty()) return@computeFileIndexExtensionPreventingRecursion emptyList<SyntheticLibrary>()

        val directory = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory()
        if (directory == null) return@computeFileIndexExtensionPreventingRecursion emptyList<SyntheticLibrary>()
        // For an invalid directory, a refresh is started once and nothing is returned now; the
        // roots change fired after the refresh makes the platform ask this provider again.
        if (!directory.isValid) {
          if (!refreshed) {
            startRefresh(directory, project)
          }
          return@computeFileIndexExtensionPreventingRecursion emptyList<SyntheticLibrary>()
        }
        // The set collapses duplicates when several libraries list the same related package.
        val result = HashSet(fileNames)
        val storage = TypeScriptRelatedPackagesStorage.getStorage(project)
        if (storage != null) {
          for (name in fileNames) {
            result.addAll(storage.getRelatedPackageNames(directory, name))
          }
        }
        // Names with no matching child directory are skipped; if none match, no library is
        // produced.
        val files = result.mapNotNull { directory.findChild(it) }
        if (files.isEmpty()) return@computeFileIndexExtensionPreventingRecursion emptyList<SyntheticLibrary>()
        val library = SyntheticLibrary.newImmutableLibrary(files)
        listOf(TypesSyntheticLibrary(library))
      } ?: emptyList()
  }


  private fun startRefresh(directory: VirtualFile, project: Project) {
    // The flag is set before the asynchronous refresh starts, so index calls made while it runs do
    // not start a second one.
    refreshed = true //and never refresh the whole node_modules/@types directory again
    VfsUtil.markDirty(true, true, directory)
    // Recursive asynchronous refresh; the callback does nothing once the project is disposed,
    // otherwise it fires a roots change with an empty runnable so dependent indexes are rescanned.
    LocalFileSystem.getInstance().refreshFiles(listOf(directory), true, true) {
      if (!project.isDisposed) {
        WriteAction.run<RuntimeException> {
          ProjectRootManagerEx.getInstanceEx(project).makeRootsChange(
            EmptyRunnable.getInstance(), RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED)
        }
      }
    }
  }

  class TypesSyntheticLibrary(delegateLibrary: SyntheticLibrary) : TypeScriptDefinitionsSyntheticLibrary(
    "TypesSyntheticLibrary", delegateLibrary
  ), ItemPresentation, NavigatableWithText {
    override fun navigate(requestFocus: Boolean) {}

    override fun canNavigate(): Boolean {
      return false
    }

    override fun getNavigateActionText(focusEditor: Boolean): @NlsContexts.LinkLabel String? {
      return null
    }

    override fun canNavigateToSource(): Boolean {
      return false
    }

    override fun getPresentableText(): @Nls(capitalization = Nls.Capitalization.Sentence) String {
      return "Global @types/*"
    }

    override fun getLocationString(): @Nls(capitalization = Nls.Capitalization.Sentence) String {
      return ""
    }

    override fun getIcon(unused: Boolean): Icon? {
      return null
    }
  }

  companion object LibraryCreator {
    /**
     * Must be called on the dispatch thread, which is asserted. The current modality is captured
     * so that every later invokeLater runs in it. A project interpreter that is not local is
     * replaced by the most relevant detected local one. The old package is removed on the calling
     * thread before the pooled thread starts.
     */
    fun downloadTypesLibrary(
      project: Project,
      description: DownloadableFileSetDescription,
      notificationAreaComponent: Component?,
      onLibraryCreated: Runnable?,
    ) {
      ApplicationManager.getApplication().assertIsDispatchThread()
      val modalityState = ModalityState.current()
      val projectInterpreter = NodeJsInterpreterManager.getInstance(project).interpreter
      val interpreter = if (projectInterpreter is NodeJsLocalInterpreter) projectInterpreter
      else NodeJsLocalInterpreterManager.getInstance().detectMostRelevant()
      removeExistingPackageAndRelatedDirectories(project, description)

      ApplicationManager.getApplication().executeOnPooledThread {
        // With no interpreter, or an invalid one, the files are fetched from the description's
        // URLs instead of npm.
        if (interpreter == null || !interpreter.isValid) {
          downloadByUrl(description, project, onLibraryCreated, notificationAreaComponent, modalityState)
        }
        else {
          downloadUsingNpm(description, project, interpreter, onLibraryCreated, notificationAreaComponent, modalityState)
        }
      }
    }


    /**
     * Installs through npm into the global types top directory and, when npm finishes, builds the
     * library from the installed directory.
     */
    private fun downloadUsingNpm(
      description: DownloadableFileSetDescription,
      project: Project,
      interpreter: NodeJsLocalInterpreter,
      onLibraryCreated: Runnable?,
      notificationAreaComponent: Component?,
      modalityState: ModalityState,
    ) {
      val globalTypesTargetPath = TypeScriptDefinitionFilesDirectory.getGlobalTypesTopDirectory()
      val file = File(globalTypesTargetPath)
      // Both the top directory and its node_modules subdirectory must exist before npm runs; on
      // failure an error dialog is shown and nothing is installed.
      if (!createRequiredDirectories(file)) {
        val message = JavaScriptBundle.message("npm.modules.install.global.types.directory.error")
        val dialogTitle = JavaScriptBundle.message("npm.modules.install.global.types.dialog.title")
        logInstallingError(project, notificationAreaComponent, message, dialogTitle)
        return
      }

      val listener: PackageManagementService.Listener = object : PackageManagementService.Listener {
        override fun operationStarted(packageName: String?) {}

        // Called when npm finishes and switches to the dispatch thread in the captured modality;
        // an error description leads to an error dialog, and success leads to library creation.
        override fun operationFinished(packageName: String?, errorDescription: PackageManagementService.ErrorDescription?) {
          ApplicationManager.getApplication().invokeLater({
            if (project.isDisposed) return@invokeLater
            if (errorDescription != null) {
              val message = JavaScriptBundle.message("node.js.quickfix.install.node.module.error.prefix.text", errorDescription.message)
              val dialogTitle = JavaScriptBundle.message("node.js.quickfix.install.node.module.error.no.interpreter.title")
              logInstallingError(project, notificationAreaComponent, message, dialogTitle)
              return@invokeLater
            }
            val globalTypesDirectoryPath = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectoryPath()
            val ioFile = File(globalTypesDirectoryPath)
            // The lookup refreshes the file system so that freshly installed files are visible; if
            // the directory still cannot be found, nothing is created.
            val globalTypesDirectory = WriteAction.compute<VirtualFile?, RuntimeException> {
              VfsUtil.findFileByIoFile(ioFile, true)
            } ?: return@invokeLater
            collectRelatedPackagesAndCreateLibrary(project, description, globalTypesDirectory, onLibraryCreated)
          }, modalityState)
        }
      }
      // Installs "@types/" plus the description name into the top directory, passing
      // "--ignore-scripts" to npm.
      val packageInstaller = PackageInstaller(project, interpreter, "@types/" + description.name, null, file, listener, "--ignore-scripts")
      // The installer is started from the dispatch thread with a background progress indicator,
      // and not at all if the project was disposed meanwhile.
      ApplicationManager.getApplication().invokeLater(Runnable {
        if (project.isDisposed) return@Runnable
        ProgressManager.getInstance().runProcessWithProgressAsynchronously(packageInstaller, BackgroundableProcessIndicator(packageInstaller))
      }, modalityState)
    }

    /**
     * Deletes the package's directory and its recorded related package directories in one write
     * action, related ones first. It returns without deleting anything if the types directory or
     * package directory is missing or invalid, or if no storage exists.
     */
    private fun removeExistingPackageAndRelatedDirectories(project: Project, description: DownloadableFileSetDescription) {
      val typesDirectory = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory()
      if (typesDirectory == null || !typesDirectory.isValid) return
      val targetPackageDirectory = typesDirectory.findChild(description.name)
      if (targetPackageDirectory == null || !targetPackageDirectory.isValid) return
      val storage = TypeScriptRelatedPackagesStorage.getStorage(project)
      if (storage == null) return
      val relatedPackageNames = storage.getRelatedPackageNames(typesDirectory, description.name)
      WriteAction.run<RuntimeException> {
        relatedPackageNames.mapNotNull { typesDirectory.findChild(it) }.filter { it.isValid }.forEach { it.delete(null) }
        targetPackageDirectory.delete(null)
      }
    }


    /**
     * Records the related package names only when some were found. It then passes a one-element
     * list holding the package path to the create callback, so the callback's empty check never
     * fires here. The result is null when a library with that name already exists.
     */
    fun collectRelatedPackagesAndCreateLibrary(project: Project, description: DownloadableFileSetDescription, globalTypesDirectory: VirtualFile,
                                               onLibraryCreated: Runnable?): ScriptingLibraryModel? {
      val callback = getCreateLibraryCallback(project, description, onLibraryCreated)
      val typesTargetPath = TypeScriptDefinitionFilesDirectory.getGlobalTypesTargetPath(description.name)
      val packageDir = WriteAction.compute<VirtualFile?, RuntimeException> { VfsUtil.findFileByIoFile(File(typesTargetPath), true) }
      // Without a package directory the related set is empty and nothing is written to storage.
      val relatedPackages = if (packageDir != null) TypeScriptRelatedPackagesCollector(packageDir, globalTypesDirectory).collectShortPackageNames() else emptySet()
      if (relatedPackages.isNotEmpty()) {
        val storage = TypeScriptRelatedPackagesStorage.getStorage(project)
        storage?.writeData(globalTypesDirectory, description.name, relatedPackages)
      }
      val packageFile = File(typesTargetPath)
      return callback.`fun`(listOf(packageFile))
    }

    private fun logInstallingError(project: Project,
                                   notificationAreaComponent: Component?,
                                   @NlsContexts.DialogMessage message: String,
                                   @NlsContexts.DialogTitle dialogTitle: String) {
      // The error dialog is anchored to the given component when there is one, otherwise to the
      // project.
      if (notificationAreaComponent != null) Messages.showErrorDialog(notificationAreaComponent, message, dialogTitle)
      else Messages.showErrorDialog(project, message, dialogTitle)
    }


    /**
     * Returns true when both directories already exist or are created, and false as soon as either
     * cannot be created.
     */
    private fun createRequiredDirectories(file: File): Boolean {
      if (!file.exists() && !FileUtil.createDirectory(file)) return false
      val nodeModulesDir = File(file, "node_modules")
      if (!nodeModulesDir.exists() && !FileUtil.createDirectory(nodeModulesDir)) return false
      return true
    }


    private fun downloadByUrl(
      description: DownloadableFileSetDescription,
      project: Project,
      onLibraryCreated: Runnable?,
      notificationAreaComponent: Component?,
      modalityState: ModalityState,
    ) {
      try {
        val files = description.files
        // Files with no download URL are skipped.
        val urls = files.mapNotNull { file -> file.downloadUrl }
        val callback = getCreateLibraryCallback(project, description, onLibraryCreated)
        ApplicationManager.getApplication().invokeLater(Runnable {
          // LinkedHashSet removes repeated URLs but keeps their order; for example [a, b, a]
          // becomes [a, b].
          val downLoad: MutableList<String> = LinkedHashSet<String>(urls).toMutableList()
          val string = JavaScriptBundle.message("progress.title.downloading.typings")
          val consumer = Consumer<List<File>> { downloadedFiles -> callback.`fun`(downloadedFiles) }
          // Downloaded files are written into the package's target path inside the global types
          // directory.
          val globalTypesTargetPath = TypeScriptDefinitionFilesDirectory.getGlobalTypesTargetPath(description.name)
          JSScriptingContextProvider.doDownload(project, downLoad, string, notificationAreaComponent,
                                                                           consumer,
                                                                           object : JSDownloadManager(globalTypesTargetPath,
                                                                                                      null) {
                                                                             override fun getResultFileName(
                                                                               location: String,
                                                                               extension: String,
                                                                               adjustLocation: Boolean
                                                                             ): String {
                                                                               val fileName = PathUtil.getFileName(location)
                                                                               // The last path segment is used as the file name; if
                                                                               // it is empty, the extension is used instead.
                                                                               return if (fileName.isEmpty()) extension else fileName
                                                                             }
                                                                           })
        }, modalityState)
      }
      catch (ignored: Exception) {
      }
    }


    /**
     * Builds the callback used by both install routes. An empty file list gives null without
     * touching the library table. Otherwise, in a write action on the dispatch thread, it creates
     * a global library with no roots, associates it, commits with a dependency rescan and runs
     * onLibraryCreated. If a global library of that name already exists, nothing is created. The
     * files become visible through getAdditionalProjectLibraries, which maps the library name to a
     * child of the global types directory.
     */
    private fun getCreateLibraryCallback(
      project: Project,
      description: DownloadableFileSetDescription,
      onLibraryCreated: Runnable?,
    ): Function<List<File?>, ScriptingLibraryModel?> {
      return Function { files: List<File?> ->
        if (files.isEmpty()) {
          return@Function null
        }
        WriteAction.compute<ScriptingLibraryModel?, RuntimeException> {
          ApplicationManager.getApplication().assertIsDispatchThread()
          val libName = getNameForLibrary(description)
          val libraryManager = JSLibraryManager.getInstance(project)
          val libraryTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.GLOBAL)
          if (libraryTable.getLibraryByName(libName) != null) return@compute null
          val library = libraryManager.createLibrary(
            libName,
            VirtualFile.EMPTY_ARRAY,
            VirtualFile.EMPTY_ARRAY,
            ArrayUtil.EMPTY_STRING_ARRAY,
            ScriptingLibraryModel.LibraryLevel.GLOBAL,
            false
          )
          val mappings = JSLibraryMappings.getInstance(project)
          mappings.associate(null, libName, false)
          libraryManager.commitChanges(RootsChangeRescanningInfo.RESCAN_DEPENDENCIES_IF_NEEDED)
          // Runs only after the commit, and only when a new library was created.
          onLibraryCreated?.run()
          library
        }
      }
    }


    private fun getNameForLibrary(description: DownloadableFileSetDescription): String {
      return description.versionString + "/" + description.name
    }
  }
}

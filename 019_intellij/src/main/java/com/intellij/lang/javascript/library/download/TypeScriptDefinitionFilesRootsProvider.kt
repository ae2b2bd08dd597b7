/*
 * Supplies extra project library roots from globally stored "@types" TypeScript definition
 * packages, and starts downloads of such packages. downloadTypesLibrary must be called on the UI
 * thread. It gathers download URLs on a pooled thread, then returns to the UI thread with the
 * caller's modality to run the download, passing the callback from getCreateLibraryCallback.
 * getAdditionalProjectLibraries keeps the global JS libraries named "@types/…" that are mapped to
 * the project. It finds their folders under the global types directory and exposes them all as one
 * TypesSyntheticLibrary.
 */
package com.intellij.lang.javascript.library.download

import com.intellij.lang.javascript.library.JSLibraryManager
import com.intellij.lang.javascript.library.ui.JSScriptingContextProvider
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider
import com.intellij.openapi.roots.SyntheticLibrary
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.NavigatableWithText
import com.intellij.util.Consumer
import com.intellij.util.PathUtil
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.download.DownloadableFileSetDescription
import com.intellij.webcore.libraries.ScriptingLibraryModel
import java.awt.Component
import java.io.File
import javax.swing.Icon

class TypeScriptDefinitionFilesRootsProvider : AdditionalLibraryRootsProvider() {

    companion object LibraryCreator {
        fun downloadTypesLibrary(project: Project, description: DownloadableFileSetDescription, notificationAreaComponent: Component?, onLibraryCreated: Runnable?) {
            // The modality captured on the next line is only the caller's if this runs on the
            // dispatch thread, so the assertion enforces that precondition.
            ApplicationManager.getApplication().assertIsDispatchThread()
            val modalityState = ModalityState.current()
            // An exception while collecting URLs or building the callback is swallowed, and no
            // download is scheduled. The catch does not cover the later invokeLater body.
            ApplicationManager.getApplication().executeOnPooledThread(Runnable {
                try {
                    val downloadUrls = description.getFiles().mapNotNull{ it.getDownloadUrl() }
                    val createLibraryCallback = getCreateLibraryCallback(project, description, onLibraryCreated)
                    ApplicationManager.getApplication().invokeLater(Runnable{
                        JSScriptingContextProvider.doDownload(
                                project,
                                ContainerUtil.newArrayList(ContainerUtil.newLinkedHashSet(downloadUrls)),
                                "Downloading typings",
                                notificationAreaComponent,
                                createLibraryCallback,
                                object : JSDownloadManager(TypeScriptDefinitionFilesDirectory.getGlobalTypesTargetPath(description.getName()), null) {

                                    // Falls back to the given extension when the source has no file name
                                    override fun getResultFileName(extension: String, name: Boolean): String {
                                        val actualSource = actualSource
                                        val fileName = PathUtil.getFileName(actualSource!!)
                                        // For a source ending in "…/index.d.ts" the result is
                                        // "index.d.ts". The extension is used only when the
                                        // extracted name is empty.
                                        return if (fileName.length > 0) fileName else extension
                                    }
                                }
                        )
                    }, modalityState)
                } catch (ignored: Exception) {
                }
            })
        }

        fun getCreateLibraryCallback(project: Project, description: DownloadableFileSetDescription, onLibraryCreated: Runnable?): Consumer<List<File>> {
            return CreateLibraryCallback(description, project, onLibraryCreated)
        }

        fun getNameForLibrary(description: DownloadableFileSetDescription): String {
            // Version "2.3" and name "jquery" give "2.3/jquery".
            return description.getVersionString() + "/" + description.getName()
        }
    }

    override fun getAdditionalProjectLibraries(project: Project): Collection<SyntheticLibrary> {

        val libraryManager = JSLibraryManager.getInstance(project)

        val libTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.GLOBAL)
        val mappings = libraryManager.getLibraryMappings()

        // Without a global types directory there is nothing to resolve names against, so the
        // project gets no extra roots.
        val globalTypesDirectory = TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory() ?: return emptyList()
        return libTable.getLibraries().mapNotNull {
            // A library counts only if its name starts with "@types/" and the mappings associate
            // it with this project. The prefix is stripped, so "@types/node" becomes "node" and is
            // looked up as a child folder. Folders that don't exist are dropped by the next
            // mapNotNull.
            if (it.name?.startsWith("@types/") == true && mappings.isAssociatedWithProject(it.name!!)) {
                it.name!!.substring("@types/".length)
            } else {
                null
            }
        }.mapNotNull { globalTypesDirectory.findChild(it) }.ifEmpty { return emptyList() }.let {
            SyntheticLibrary.newImmutableLibrary(it).let {
                listOf(TypesSyntheticLibrary(it))
            }
        }
    }

    public class TypesSyntheticLibrary(val delegateLibrary: SyntheticLibrary) : SyntheticLibrary(), ItemPresentation, NavigatableWithText {
        override fun navigate(requestFocus: Boolean) {
        }

        override fun canNavigate(): Boolean {
            return false
        }

        override fun getNavigateActionText(focusEditor: Boolean): String? {
            return null
        }

        override fun canNavigateToSource(): Boolean {
            return false
        }

        override fun getPresentableText(): String? {
            return "@types"
        }

        override fun getLocationString(): String? {
            // Uses an empty string rather than null, so no location text is shown.
            return ""
        }

        override fun getIcon(unused: Boolean): Icon? {
            return null
        }

        override fun getSourceRoots(): Collection<VirtualFile> {
            return delegateLibrary.sourceRoots
        }

        override fun equals(other: Any?): Boolean {
            return other is TypesSyntheticLibrary && delegateLibrary == other.delegateLibrary
        }

        override fun hashCode(): Int {
            return delegateLibrary.hashCode()
        }

    }
}

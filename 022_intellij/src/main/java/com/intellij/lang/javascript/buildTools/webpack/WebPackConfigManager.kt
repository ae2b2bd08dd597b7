/*
 * Stores the project's chosen webpack config path as persisted state and serves the evaluated
 * config, cached until its inputs change. The path in effect is the stored one or, when none is
 * stored, the first known config file name present in the project base directory. Document and VFS
 * listeners watch that file, and changes are debounced through an alarm that commits and saves the
 * document, bumps the tracker and restarts highlighting. A config passed to setConfig takes
 * precedence over the cached evaluation.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.ServiceManager
import com.intellij.openapi.components.State
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SimpleModificationTracker
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.util.Alarm
import com.intellij.util.CachedValueImpl

@State(name = "WebPackConfiguration")
class WebPackConfigManager(val project: Project, val fileDocumentManager: FileDocumentManager) : PersistentStateComponent<WebPackConfiguration> {
    private val executor = WebPackExecutor()
    private val configuration = WebPackConfiguration(null)
    private val webpackNames = listOf("webpack.config.js", "webpack.config.ts",
            "webpack.base.conf.js", "webpack.dev.conf.js", "webpack.prod.conf.js", "webpack.babel.js")
    /**
     * When non-null, config() returns this value and the file is not evaluated.
     */
    @Volatile private var forceConfig: WebPackConfig? = null
    /**
     * Resolved once per manager, on first use, so a config file created afterwards is not picked
     * up as the default.
     */
    private val defaultPath by lazy(LazyThreadSafetyMode.PUBLICATION) { calcDefaultPath() }

    /**
     * Names are probed in list order and the first existing file wins. The empty string means none
     * was found, and the config provider treats it as having no file.
     */
    private fun calcDefaultPath() : String {
        for (name in webpackNames) {
            if (LocalFileSystem.getInstance().findFileByPath("${project.basePath}/$name") != null) {
                return "${project.basePath}/$name"
            }
        }
        return "";
    }

    /**
     * With a file, the result depends on that file and the tracker, so edits or configChanged
     * re-evaluate it. Without one, it depends on VFS structure changes, so creating a file
     * triggers a retry. The lambda reads tracker only when the value is first requested, which is
     * after construction.
     */
    private val config = CachedValueImpl(CachedValueProvider {
        val path = configPathOrDefault
        val file = if (path.isEmpty()) null else VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(path))
        if (file != null) {
            val start = System.currentTimeMillis()
            val conf =  executor.loadConfig(project, path)
            Logger.getInstance(WebPackConfigManager::class.java).info("webpack config evaluation took ${System.currentTimeMillis() - start} ms")
            CachedValueProvider.Result(conf, file, tracker)
        } else {
            CachedValueProvider.Result(WebPackConfig(), VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS, tracker)
        }
    })
    private val tracker = SimpleModificationTracker()

    private val alarm = Alarm(project);

    /**
     * Listeners are skipped for the default project and are tied to the project's lifetime.
     */
    init {
        if (!project.isDefault) {
            val instance = EditorFactory.getInstance()
            instance.eventMulticaster.addDocumentListener(object : DocumentListener {
                override fun documentChanged(event: DocumentEvent) {
                    if (fileDocumentManager.getFile(event.document)?.path == configPathOrDefault) {
                        // Typing uses a long delay, so the config is not re-evaluated on every
                        // keystroke.
                        saveAndUpdate(event.document, 5000)
                    }
                }
            }, project)

            val messageBus = project.messageBus
            messageBus.connect(project).subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
                override fun after(events: List<VFileEvent>) {
                    for (e in events) {
                        // Only the first matching event with a loaded document schedules an
                        // update; the loop then returns.
                        if (e.file?.path == configPathOrDefault) {
                            val document = FileDocumentManager.getInstance().getDocument(e.file!!)
                            if (document != null) {
                                saveAndUpdate(document, 300)
                                return
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Cancelling first restarts the countdown on each change. For example, with edits at 0 s and 3
     * s and a 5000 ms delay, the update runs once, at about 8 s.
     */
    private fun saveAndUpdate(document: Document, timeout : Int) {
        alarm.cancelAllRequests()
        alarm.addRequest( {
            PsiDocumentManager.getInstance(project).commitDocument(document)
            fileDocumentManager.saveDocument(document)
            configChanged();
        }, timeout)
    }

    /**
     * Bumping the tracker invalidates the cached config, and the restart re-runs highlighting
     * against the new value.
     */
    private fun configChanged() {
        tracker.incModificationCount()
        DaemonCodeAnalyzer.getInstance(project).restart()
    }

    fun config(): WebPackConfig = forceConfig ?: config.value

    fun setConfig(config: WebPackConfig) {
        forceConfig = config;
    }

    override fun getState(): WebPackConfiguration {
        return configuration;
    }

    /**
     * Paths are stored with forward slashes. A path equal to the detected default is stored as
     * null, so only a custom choice is persisted.
     */
    override fun loadState(state: WebPackConfiguration) {
        configuration.path = state.path?.let { FileUtil.toSystemIndependentName(it) }
        if (configuration.path == defaultPath) {
            configuration.path = null;
        }
        configChanged()
    }

    public val configPathOrDefault: String
        get() = configuration.path ?: defaultPath;

    companion object {
        public fun instance(project : Project) : WebPackConfigManager {
            return ServiceManager.getService(project, WebPackConfigManager::class.java);
        }
    }
}

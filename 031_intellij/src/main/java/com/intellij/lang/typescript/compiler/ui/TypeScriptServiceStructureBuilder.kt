/*
 * Builds the tool window tab that shows the TypeScript language service's projects next to the
 * IDE's own config graphs. registerStructureContent wires a Tree to an AsyncTreeModel over a
 * StructureTreeModel of a TypeScriptServiceStructure. It returns a panel whose refresh() reruns a
 * coroutine that fills the structure's cacheDump and serverProjects fields and then invalidates
 * the model. The toolbar actions share that same structure and model: one reruns the refresh, one
 * flips the sort flag, and two act on the project's JSConfigGraphCache.
 */
package com.intellij.lang.typescript.compiler.ui

import com.intellij.icons.AllIcons
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.config.graph.JSConfigGraphCache
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.ui.JSLanguageServiceActionPanelBuilder
import com.intellij.lang.typescript.compiler.TypeScriptServiceHolder
import com.intellij.lang.typescript.compiler.TypeScriptToolWindowProvider
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptGetProjectsInfoRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptIDEGetProjectsInfoResponse
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.TreeUIHelper
import com.intellij.ui.content.impl.ContentImpl
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.tree.TreeUtil
import java.awt.BorderLayout
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object TypeScriptServiceStructureBuilder {
  val STRUCTURE_NAME = JavaScriptBundle.messagePointer("typescript.compiler.structure.tab.title")

  @JvmStatic
  fun registerStructureContent(project: Project, toolWindow: ToolWindow, helpId: String): TypeScriptToolWindowPanel {
    val configGraphCache = JSConfigGraphCache.getService(project)

    val tree = Tree()
    val modelDisposable = Disposer.newDisposable()
    val serviceStructure = TypeScriptServiceStructure()
    val structureTreeModel = StructureTreeModel(serviceStructure, modelDisposable)

    // Each run starts two coroutines in the provider's scope, one showing the loading state and
    // one gathering data. Every exit path of the data coroutine cancels the loading job, so the
    // loading state does not outlive the result.
    val refreshFromEdt = Runnable {
      val typeScriptToolWindowProvider = project.service<TypeScriptToolWindowProvider>()
      val showLoading = typeScriptToolWindowProvider.cs.launch(Dispatchers.Default) {
        showLoading(serviceStructure, tree, structureTreeModel)
      }
      typeScriptToolWindowProvider.cs.launch(Dispatchers.Default) {
        // The cache dump is stored before any service check, so the tree gets it even when no
        // compiler service exists.
        val cacheDump = readAction { configGraphCache.getCacheDump() }
        serviceStructure.cacheDump = cacheDump
        val typeScriptCompilerServices = TypeScriptServiceHolder.getCompilerServicesForProject(project)
          .filter { it.isServiceCreated }
        // With no created service, serverProjects becomes null rather than an empty map, and the
        // tree is only invalidated.
        if (typeScriptCompilerServices.isEmpty()) {
          serviceStructure.serverProjects = null
          showLoading.cancel()
          withContext(Dispatchers.EDT) {invalidateOnEdt(structureTreeModel)}
          return@launch
        }
        // Only the first created service is queried; any others are ignored.
        val compilerService = typeScriptCompilerServices.first()
        val commandResult = compilerService.sendCommand(TypeScriptGetProjectsInfoRequest())
        // Each step may be null. Gson returns null for a null element, so a missing answer ends in
        // the null-body branch below.
        val element = commandResult?.answer?.element
        val response = JSLanguageServiceUtil.getGson(compilerService).fromJson(element, TypeScriptIDEGetProjectsInfoResponse::class.java)
        val projectInfos = response?.body
        // A reply without a body leaves an empty map and shows the empty-projects text instead of
        // invalidating the model.
        if (projectInfos == null) {
          serviceStructure.serverProjects = emptyMap()
          showLoading.cancel()
          withContext(Dispatchers.EDT) {showEmptyServerProjects(tree)}
          return@launch
        }
        // Entries are keyed by project name, so a repeated name keeps the last info. Each graph
        // lookup runs in its own read action.
        val result = mutableMapOf<String, ServerProjectWithGraph>()
        for (projectInfo in projectInfos) {
          val projectName = projectInfo.projectName
          val projectGraph = readAction { configGraphCache.getGraph(projectName) }
          result.put(projectName, ServerProjectWithGraph(projectInfo, projectGraph))
        }
        serviceStructure.serverProjects = result
        // An empty result only changes the tree's empty text; the model is still invalidated
        // below.
        if (result.isEmpty()) {
          withContext(Dispatchers.EDT) {
            tree.getEmptyText().setText(JavaScriptBundle.message("status.text.service.doesn.t.contain.open.projects"))
          }
        }

        showLoading.cancel()
        // Invalidation is queued on the EDT only after the loading job is cancelled, so the
        // loading state cannot overwrite the real data.
        launch(Dispatchers.EDT) {invalidateAfterLoading(structureTreeModel)}
      }
    }

    // Panel handle returned to the tool window; owns the tree model's lifetime
    val parentDisposable = object : TypeScriptToolWindowPanel, Disposable {
      override fun refresh() {
        refreshFromEdt.run()
      }

      // Nothing to release here; the object serves as the Disposer parent of modelDisposable and
      // of the async model.
      override fun dispose() {
      }
    }
    // Disposing the returned panel also disposes the StructureTreeModel.
    Disposer.register(parentDisposable, modelDisposable)

    val asyncModel = AsyncTreeModel(structureTreeModel, parentDisposable)
    tree.setModel(asyncModel)

    val actions = arrayOf<AnAction>(
      RefreshStructureAction(refreshFromEdt),
      ChangeSortingAction(serviceStructure, structureTreeModel),
      SlowIdeGraphBuilding(project),
      ClearCacheAction(project),
    )
    val actionPanel = JSLanguageServiceActionPanelBuilder.createToolPanel(helpId, null, null, actions, null)
    val panel = JPanel(BorderLayout())
    panel.add(ScrollPaneFactory.createScrollPane(tree))
    panel.add(BorderLayout.WEST, actionPanel)

    // With the root hidden and root handles shown, each top-level node appears as its own
    // expandable entry.
    tree.setRootVisible(false)
    tree.setShowsRootHandles(true)
    tree.updateUI()
    TreeUtil.installActions(tree)
    TreeUIHelper.getInstance().installTreeSpeedSearch(tree)
    // The first invalidation draws whatever the structure holds before any refresh has run.
    structureTreeModel.invalidateAsync()

    val content = ContentImpl(panel, STRUCTURE_NAME.get(), false)
    toolWindow.getContentManager().addContent(content)
    // The tab cannot be closed, so the returned panel and its refresh stay valid.
    content.setCloseable(false)
    return parentDisposable
  }

  private class RefreshStructureAction(private val refresh: Runnable)
    : AnAction(AllIcons.Actions.ForceRefresh) {
    override fun actionPerformed(e: AnActionEvent) {
      refresh.run()
    }

    override fun update(e: AnActionEvent) {
      e.getPresentation().setText(JavaScriptBundle.message("typescript.compiler.action.refresh.structure"))
    }

    /**
     * Presentation updates run on a background thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT
  }

  private class ChangeSortingAction(private val structure: TypeScriptServiceStructure,
                                    private val treeModel: StructureTreeModel<TypeScriptServiceStructure>)
    : AnAction(AllIcons.RunConfigurations.SortbyDuration) {
    override fun actionPerformed(e: AnActionEvent) {
      // The flag is read by the structure when the model rebuilds, so the invalidation applies the
      // new order.
      structure.sortByNodeCount = !structure.sortByNodeCount
      treeModel.invalidateAsync()
    }

    override fun update(e: AnActionEvent) {
      // The text names the mode a click switches to: while sorting by count, it offers sorting by
      // time.
      e.getPresentation().setText(if (structure.sortByNodeCount)
                                    JavaScriptBundle.message("typescript.compiler.action.sort.by.time")
                                  else
                                    JavaScriptBundle.message("typescript.compiler.action.sort.by.count"))
    }

    override fun getActionUpdateThread() = ActionUpdateThread.BGT
  }

  private class ClearCacheAction(private val project: Project)
    : AnAction(AllIcons.Actions.ClearCash)  {
    override fun actionPerformed(e: AnActionEvent) {
      // Only the graph cache is cleared; the tree keeps its current content until the next
      // refresh.
      JSConfigGraphCache.getService(project).reset()
    }

    override fun update(e: AnActionEvent) {
      e.getPresentation().setText(JavaScriptBundle.message("typescript.compiler.action.drop.ide.graphs.cache"))
    }

    override fun getActionUpdateThread() = ActionUpdateThread.BGT
  }

  private class SlowIdeGraphBuilding(project: Project) : ToggleAction(
    { JavaScriptBundle.message("typescript.compiler.action.build.graphs.slowly") }, AllIcons.General.Warning) {
    private val graphCache = JSConfigGraphCache.getService(project)

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      // The requested state is ignored and the cache flag is simply flipped. isSelected reads that
      // same flag, so the toggle shows the cache's current value.
      graphCache.slowdownGraphBuilding = !graphCache.slowdownGraphBuilding
    }

    override fun isSelected(e: AnActionEvent) = graphCache.slowdownGraphBuilding

    override fun getActionUpdateThread() = ActionUpdateThread.BGT
  }
}

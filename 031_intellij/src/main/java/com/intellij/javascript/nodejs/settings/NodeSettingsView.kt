/*
 * Builds a settings form for choosing a Node.js interpreter and, optionally, a package manager,
 * binding each field to the project's interpreter and npm managers so that applying the form
 * stores the choice and restarts code analysis. Each interpreter change resolves that
 * interpreter's version once the field is shown and pushes it to the registered version listeners,
 * starting with the core sources view. On the JavaScript runtime page the package manager row is
 * not built here; the factory is stored as a client property on the panel so other code can add
 * that row later.
 */
package com.intellij.javascript.nodejs.settings

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.nodejs.npm.NpmManager
import com.intellij.javascript.nodejs.npm.NpmUtil
import com.intellij.javascript.nodejs.util.NodePackageField
import com.intellij.javascript.nodejs.util.NodePackageRef
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ClientProperty
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.text.SemVer
import com.intellij.util.ui.initOnShow
import kotlinx.coroutines.CompletableDeferred

class NodeSettingsView(
  private val project: Project, requestor: VirtualFile?, inJavaScriptRuntimePage: Boolean,
) {
  private val interpreterField = object : NodeJsInterpreterField(project) {}
  private val packageManagerFieldFactory = PackageManagerFieldFactoryImpl(project, interpreterField)

  /** The interpreter and package manager chosen in the form, before they are applied. */
  var interpreterRef: NodeJsInterpreterRef
    get() = interpreterField.interpreterRef
    set(value) { interpreterField.interpreterRef = value }

  /**
   * Until the package manager field exists, the getter falls back to the npm manager's stored ref
   * and the setter does nothing.
   */
  var packageManagerPackageRef: NodePackageRef
    get() = packageManagerFieldFactory.field?.selectedRef ?: NpmManager.getInstance(project).packageRef
    set(value) { packageManagerFieldFactory.field?.selectedRef = value }

  /**
   * Copy-on-write, so fireVersionUpdated iterates over a snapshot even if listeners are added
   * during notification.
   */
  private val versionListeners: MutableList<NodeVersionListener> =
    ContainerUtil.createLockFreeCopyOnWriteList()

  val component: DialogPanel

  // Resolves the version of the selected interpreter once the field is shown and notifies the listeners
  private fun handleNodeInterpreterChange(newInterpreter: NodeJsInterpreter?) {
    // The block runs when the interpreter field is shown, so no version lookup happens for a form
    // that is never displayed.
    interpreterField.initOnShow(NodeSettingsView::class.java.getSimpleName()) {
      if (newInterpreter == null) {
        fireVersionUpdated(null, null)
      }
      else {
        // A cached version is used directly; only when none exists does the code suspend on a
        // fresh fetch.
        val cachedVersion = newInterpreter.cachedVersion
        if (cachedVersion != null) {
          fireVersionUpdated(newInterpreter, cachedVersion.get())
        }
        else {
          val version = newInterpreter.awaitVersion()
          fireVersionUpdated(newInterpreter, version)
        }
      }
    }
  }

  /**
   * Turns the callback-based fetchVersion into a suspending call: the deferred completes when the
   * callback delivers the version, which may be null, and until then the caller stays suspended.
   */
  private suspend fun NodeJsInterpreter.awaitVersion(): SemVer? {
    val deferred = CompletableDeferred<SemVer?>()
    fetchVersion { version: SemVer? -> deferred.complete(version) }
    return deferred.await()
  }

  private suspend fun fireVersionUpdated(interpreter: NodeJsInterpreter?, version: SemVer?) {
    for (listener in versionListeners) {
      listener.versionUpdated(interpreter, version)
    }
  }

  /**
   * The core sources view is registered before the panel is built, so it receives version updates
   * triggered by the first interpreter change.
   */
  init {
    val nodeCoreSourcesView = NodeCoreSourcesView(project, requestor)
    versionListeners.add(nodeCoreSourcesView)

    component = panel {
      row(NodeJsInterpreterField.getLabelTextForComponent()) {
        val interpreterManager = NodeJsInterpreterManager.getInstance(project)
        interpreterField.addChangeListener { newInterpreter ->
          handleNodeInterpreterChange(newInterpreter)
        }
        // The binding reads the manager's interpreter ref into the field on reset and writes the
        // field's ref back to the manager on apply.
        cell(interpreterField)
          .bind(
            NodeJsInterpreterField::getInterpreterRef,
            NodeJsInterpreterField::setInterpreterRef,
            MutableProperty(
              interpreterManager::getInterpreterRef,
              interpreterManager::setInterpreterRef
            )
          )
          .resizableColumn().align(AlignX.FILL)
          .onApply {
            // Restarts code analysis so highlighting reflects the newly applied interpreter.
            DaemonCodeAnalyzer.getInstance(project).restart("Node.js interpreter changed")
          }
      }
      row { cell(nodeCoreSourcesView.getComponent()) }
      if (!inJavaScriptRuntimePage) {
        packageManagerFieldFactory.create(this)
      }
    }
    // The factory is published only here, the same case in which the panel above skipped building
    // the package manager row.
    if (inJavaScriptRuntimePage) {
      ClientProperty.put(
        component, PACKAGE_MANAGER_FACTORY_KEY,
        packageManagerFieldFactory
      )
    }
  }

  internal interface PackageManagerFieldFactory {
    fun create(panel: Panel): Row
  }

  private class PackageManagerFieldFactoryImpl(
    private val project: Project,
    private val interpreterField: NodeJsInterpreterField,
  ) : PackageManagerFieldFactory {
    /**
     * Null until create runs; if create runs again, this holds the field from the latest call.
     */
    var field: NodePackageField? = null

    override fun create(panel: Panel): Row {
      return panel.row(NpmUtil.getPackageManagerPackageFieldLabelText()) {
          val npmManager = NpmManager.getInstance(project)
          val field = NpmUtil.createPackageManagerPackageField(interpreterField, true).also { this@PackageManagerFieldFactoryImpl.field = it }
          cell(field)
              .bind(
                  NodePackageField::getSelectedRef,
                  NodePackageField::setSelectedRef,
                  MutableProperty(
                      npmManager::getPackageRef,
                      npmManager::setPackageRef
                  )
              ).resizableColumn().align(AlignX.FILL)
          .onApply {
            // Restarts code analysis once the chosen package manager is applied to the npm
            // manager.
            DaemonCodeAnalyzer.getInstance(project).restart("Node.js package manager changed")
          }
      }
    }
  }

  companion object {
    /**
     * The key's name is the factory interface's class name, and it is used to attach the factory
     * to the panel.
     */
    internal val PACKAGE_MANAGER_FACTORY_KEY: Key<PackageManagerFieldFactory?> = Key.create(PackageManagerFieldFactory::class.java.getName())
  }
}

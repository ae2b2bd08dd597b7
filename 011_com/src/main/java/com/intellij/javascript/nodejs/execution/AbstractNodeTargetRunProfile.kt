/*
 * Base for Node.js run configurations that takes its execution target from the configured
 * interpreter and stores settings in a fixed order. getTargetType builds a target run setup from
 * the interpreter and reads the target type from its request, giving null when there is no
 * interpreter, no configuration or setup fails. Reading and writing both call the base class
 * first, then the subclass hook, then the registered run-configuration extensions, so subclasses
 * override only the hooks. The editor from createConfigurationEditor is always wrapped in
 * NodeExtendedRunConfigurationEditor.
 */
package com.intellij.javascript.nodejs.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.target.ImplicitTargetAwareRunProfile
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.execution.target.targetType
import com.intellij.javascript.nodejs.execution.runConfiguration.NodeExtendedRunConfigurationEditor
import com.intellij.javascript.nodejs.execution.runConfiguration.NodeRunConfigurationExtensionsManager
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.InvalidDataException
import com.intellij.util.ThreeState
import org.jdom.Element

abstract class AbstractNodeTargetRunProfile(project: Project, factory: ConfigurationFactory, name: String?)
  : LocatableConfigurationBase(project, factory, name), ImplicitTargetAwareRunProfile {

  override fun getTargetType(): TargetEnvironmentType<*>? {
    // The local copy reads the abstract property once, so the null check below holds for the value
    // that is used.
    val nodeInterpreter = interpreter
    if (nodeInterpreter == null) {
      return null
    }
    try {
      // The setup is built only to inspect its request, so a failure to build it means no target
      // type, not an error for the caller.
      val setup = nodeInterpreter.createTargetRunSetup(getProject(), NodeTargetRun.createOptions(ThreeState.NO, emptyList()))
      return setup.request.configuration?.targetType
    }
    catch (e: ExecutionException) {
      return null
    }
  }

  abstract val interpreter: NodeJsInterpreter?

  abstract fun createConfigurationEditor(): SettingsEditor<out AbstractNodeTargetRunProfile>

  override fun getConfigurationEditor(): SettingsEditor<out AbstractNodeTargetRunProfile> {
    return NodeExtendedRunConfigurationEditor(createConfigurationEditor())
  }

  @Throws(InvalidDataException::class)
  override fun readExternal(element: Element) {
    super.readExternal(element)
    readConfiguration(element)
    NodeRunConfigurationExtensionsManager.getInstance().readExternal(this, element)
  }

  /**
   * Empty by default; overrides run after the base class has read its part and before the
   * extensions read theirs.
   */
  @Throws(InvalidDataException::class)
  open fun readConfiguration(element: Element) {}

  override fun writeExternal(element: Element) {
    super.writeExternal(element)
    writeConfiguration(element)
    NodeRunConfigurationExtensionsManager.getInstance().writeExternal(this, element)
  }

  open fun writeConfiguration(element: Element) {}
  /**
   * Defaults to EnvironmentVariablesData.DEFAULT; configurations that hold environment variables
   * override it.
   */
  open val envData: EnvironmentVariablesData
    get() = EnvironmentVariablesData.DEFAULT
}

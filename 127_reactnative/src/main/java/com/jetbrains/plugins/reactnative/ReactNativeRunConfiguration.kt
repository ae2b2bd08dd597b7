/*
 * Holds the settings of a React Native run configuration, validates them before launch and saves
 * them to and loads them from an XML element. The editor or readExternal sets the mutable fields.
 * checkConfiguration checks them, and getState passes the whole configuration to
 * ReactNativeProcessState. writeExternal skips most values that equal their defaults. readExternal
 * keeps a field's current value when its tag is missing, except for scripts, environment data,
 * browser and port, which it resets.
 */
package com.jetbrains.plugins.reactnative

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.ide.browsers.BrowserFamily
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.JSRunProfileWithCompileBeforeLaunchOption
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.InvalidDataException
import com.intellij.openapi.util.JDOMExternalizerUtil.addChildrenWithValueAttribute
import com.intellij.openapi.util.JDOMExternalizerUtil.getChildrenValueAttributes
import com.intellij.openapi.util.JDOMExternalizerUtil.readCustomField
import com.intellij.openapi.util.JDOMExternalizerUtil.writeCustomField
import com.intellij.openapi.util.WriteExternalException
import com.intellij.openapi.util.text.StringUtil
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.nodeJs.NodeJSDebuggableConfiguration
import org.jdom.Element
import java.net.InetSocketAddress

/**
 * These strings are the child keys in the stored XML, so renaming one stops existing saved
 * configurations from loading that value.
 */
private const val NODE_INTERPRETER_TAG = "node-interpreter"
private const val WORKING_DIR_TAG = "working-dir"
private const val REACT_NATIVE_TAG = "react-native"
private const val PLATFORM_TAG = "platform"
private const val BROWSER_TAG = "browser"
private const val DEBUG_PORT_TAG = "debug-port"
private const val START_PACKAGER = "start-packager"
private const val PACKAGER_SCRIPTS_TAG = "scripts"
private const val PACKAGER_ARGUMENTS_TAG = "packager-arguments"
private const val RUN_ARGUMENTS_TAG = "run-arguments"
/**
 * Only used as a fallback when reading buildAndLaunch from stored settings that lack the
 * build-and-launch tag.
 */
private const val ONLY_START_PACKAGER = "only-packager"
/**
 * writeExternal omits the port when it equals this value, and readExternal falls back to it when
 * the port tag is missing.
 */
private const val DEFAULT_DEBUG_PORT = 8081
private const val BUILD_AND_LAUNCH = "build-and-launch"

class ReactNativeRunConfiguration(project: Project, factory: ConfigurationFactory) : LocatableConfigurationBase(
    project,
    factory, ""),
                                                                                     NodeJSDebuggableConfiguration,
                                                                                     JSRunProfileWithCompileBeforeLaunchOption {
  var nodePath = NodeJsInterpreterRef.createProjectRef()
  var reactNativePackage: NodePackage? = null
  var workingDirectory = ""
  var startPackager = true
  var packagerScripts: List<String> = emptyList()
  var packagerArguments = ""
  var buildAndLaunch = true
  var platform = ReactNativePlatform.ANDROID
  var runArguments = ""
  /**
   * Starts as the id of the first Chrome-family browser known to the browser manager, so a new
   * configuration has a debugging browser preselected.
   */
  var browserId: String? = WebBrowserManager.getInstance().getFirstBrowser(BrowserFamily.CHROME).id.toString()
  var packagerPort = DEFAULT_DEBUG_PORT
  var envData = EnvironmentVariablesData.DEFAULT

  /**
   * An empty workingDirectory means "use the project base path", and that falls back to an empty
   * string when the project has no base path.
   */
  fun getEffectiveWorkingDirectory() = if (workingDirectory.isEmpty()) findWorkingDirectory() else workingDirectory

  fun findWorkingDirectory() = StringUtil.notNullize(project.basePath)

  override fun createDebugProcess(socketAddress: InetSocketAddress,
                                  session: XDebugSession,
                                  executionResult: ExecutionResult?,
                                  environment: ExecutionEnvironment): XDebugProcess {
    // Creating a debug process through this configuration always throws.
    throw RuntimeException("should not be called")
  }

  override fun getConfigurationEditor(): ReactNativeConfigurationEditor = ReactNativeConfigurationEditor(project)

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState = ReactNativeProcessState(this, environment)

  @Throws(RuntimeConfigurationException::class)
  override fun checkConfiguration() {
    super.checkConfiguration()
    val localInterpreter = nodePath.resolve(project)
    NodeJsLocalInterpreter.checkForRunConfiguration(localInterpreter)
    // The safe-call chain compares against false, so this throws when the package is null, its
    // path is null, or its path is empty.
    if (reactNativePackage?.systemDependentPath?.isEmpty() != false) {
      throw RuntimeConfigurationException("react-native is not specified")
    }
    // Reaching this line means the check above found a package with a non-empty path.
    if (!reactNativePackage!!.isValid) {
      throw RuntimeConfigurationException("invalid react-native")
    }
    // The browser is only checked when browserId resolves to a known browser, and that browser
    // then needs a path.
    getBrowser()?.let {
      if (it.path == null) {
        throw RuntimeConfigurationException("browser path is empty")
      }
    }
  }

  @Throws(WriteExternalException::class)
  override fun writeExternal(element: Element) {
    super.writeExternal(element)
    // Values equal to their defaults are not written, which keeps the stored XML short.
    if (workingDirectory.isNotEmpty()) {
      writeCustomField(element, WORKING_DIR_TAG, workingDirectory)
    }
    writeCustomField(element, NODE_INTERPRETER_TAG, nodePath.referenceName)
    reactNativePackage?.apply { writeCustomField(element, REACT_NATIVE_TAG, systemIndependentPath) }
    writeCustomField(element, PLATFORM_TAG, platform.name)

    if (!startPackager) {
      writeCustomField(element, START_PACKAGER, false.toString())
    }
    if (packagerScripts.isNotEmpty()) {
      // Scripts go into a separate child element holding one value-attribute child per script, and
      // readExternal reads the same nesting back.
      val childElement = Element(PACKAGER_SCRIPTS_TAG)
      element.addContent(childElement)
      addChildrenWithValueAttribute(childElement, PACKAGER_SCRIPTS_TAG, packagerScripts)
    }
    if (packagerArguments.isNotEmpty()) {
      writeCustomField(element, PACKAGER_ARGUMENTS_TAG, packagerArguments)
    }
    if (runArguments.isNotEmpty()) {
      writeCustomField(element, RUN_ARGUMENTS_TAG, runArguments)
    }
    envData.writeExternal(element)
    writeCustomField(element, ONLY_START_PACKAGER, null)

    if (!buildAndLaunch) {
      writeCustomField(element, BUILD_AND_LAUNCH, false.toString())
    }

    browserId?.apply { writeCustomField(element, BROWSER_TAG, this) }
    if (packagerPort != DEFAULT_DEBUG_PORT) {
      writeCustomField(element, DEBUG_PORT_TAG, packagerPort.toString())
    }
  }

  @Throws(InvalidDataException::class)
  override fun readExternal(element: Element) {
    super.readExternal(element)
    readCustomField(element, WORKING_DIR_TAG)?.let { workingDirectory = it }
    readCustomField(element, NODE_INTERPRETER_TAG)?.let { nodePath = NodeJsInterpreterRef.create(it) }
    readCustomField(element, REACT_NATIVE_TAG)?.let { reactNativePackage = NodePackage(it) }
    // valueOf throws IllegalArgumentException if the stored name matches no ReactNativePlatform
    // constant.
    readCustomField(element, PLATFORM_TAG)?.let { platform = ReactNativePlatform.valueOf(it) }
    readCustomField(element, START_PACKAGER)?.let { startPackager = it.toBoolean() }
    // Unlike most fields, a missing scripts element resets the list to empty instead of keeping
    // the previous value.
    packagerScripts =
        element.getChild(PACKAGER_SCRIPTS_TAG)?.let { getChildrenValueAttributes(it, PACKAGER_SCRIPTS_TAG) } ?: emptyList()
    readCustomField(element, PACKAGER_ARGUMENTS_TAG)?.let { packagerArguments = it }
    readCustomField(element, RUN_ARGUMENTS_TAG)?.let { runArguments = it }
    envData = EnvironmentVariablesData.readExternal(element)
    // The build-and-launch tag takes precedence. Without it, only-packager is inverted, so "true"
    // there gives buildAndLaunch false. With neither tag, the field keeps its current value.
    val buildAndLaunch = readCustomField(element, BUILD_AND_LAUNCH)
    val onlyPackager = readCustomField(element, ONLY_START_PACKAGER)
    if (buildAndLaunch != null) {
      // The qualified this is needed because the local val buildAndLaunch shadows the property of
      // the same name.
      this@ReactNativeRunConfiguration.buildAndLaunch = buildAndLaunch.toBoolean()
    }
    else if (onlyPackager != null) {
      this@ReactNativeRunConfiguration.buildAndLaunch = !onlyPackager.toBoolean()
    }
    // A missing browser tag sets browserId to null and replaces the Chrome default chosen at
    // construction.
    browserId = readCustomField(element, BROWSER_TAG)
    // A missing tag gives 8081, while a non-numeric stored value makes toInt throw
    // NumberFormatException.
    packagerPort = readCustomField(element, DEBUG_PORT_TAG)?.toInt() ?: DEFAULT_DEBUG_PORT
  }

  /**
   * Resolves the stored id on every call, so checkConfiguration sees the browser manager's current
   * list.
   */
  fun getBrowser(): WebBrowser? = WebBrowserManager.getInstance().findBrowserById(browserId)
}

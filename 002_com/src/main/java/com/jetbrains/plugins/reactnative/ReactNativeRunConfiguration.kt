/*
 * Holds the settings for running a React Native project from the IDE and saves them to XML and
 * loads them back. The run framework reads these fields and checks them through
 * checkConfiguration. getState then hands the configuration to ReactNativeProcessState.
 * writeExternal and readExternal must use the same tag names. readExternal only overwrites a field
 * when its tag is present, except for the environment data, the packager flag and the browser id,
 * which it always resets.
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
import com.intellij.ide.browsers.WebBrowser
import com.intellij.ide.browsers.WebBrowserManager
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.JDOMExternalizerUtil
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.nodeJs.NodeJSDebuggableConfiguration
import org.jdom.Element
import java.net.InetSocketAddress

class ReactNativeRunConfiguration(
  project: Project,
  factory: ConfigurationFactory
) : LocatableConfigurationBase(project, factory, ""), NodeJSDebuggableConfiguration {
  /**
   * Null until chosen or read from XML; checkConfiguration rejects null, an empty path, or a
   * package that is not valid.
   */
  var reactNativePackage: NodePackage? = null
  /**
   * Starts as a project-level reference; readExternal replaces it with a reference built from the
   * stored name.
   */
  var nodePath = NodeJsInterpreterRef.createProjectRef()
  /**
   * Empty means unset: effectiveWorkingDirectory then uses the project base path, and
   * writeExternal omits the tag.
   */
  var workingDirectory: String = ""

  // Falls back to the project base path when no working directory is configured
  val effectiveWorkingDirectory: String get() = if (workingDirectory.isEmpty()) findWorkingDirectory() else workingDirectory

  var onlyStartPackager: Boolean = false
  var platform: ReactNativePlatform = ReactNativePlatform.ANDROID
  var runArguments: String = ""
  var envData = EnvironmentVariablesData.DEFAULT
  /**
   * Resolved to a browser through the browser property; null writes no browser tag.
   */
  var browserId: String? = null

  /**
   * Returns an empty string when the project has no base path.
   */
  fun findWorkingDirectory(): String {
    return project.basePath.orEmpty()
  }

  override fun createDebugProcess(
    socketAddress: InetSocketAddress,
    session: XDebugSession,
    executionResult: ExecutionResult?,
    environment: ExecutionEnvironment
  ): XDebugProcess {
    throw RuntimeException("should not be called")
  }

  override fun getConfigurationEditor(): ReactNativeConfigurationEditor {
    return ReactNativeConfigurationEditor(project)
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    return ReactNativeProcessState(this, environment)
  }

  /**
   * Checks run in order: base checks, the resolved Node interpreter, the react-native package,
   * then the browser; the first failure throws and stops the rest.
   */
  override fun checkConfiguration() {
    super.checkConfiguration()
    val interpreter: NodeJsInterpreter? = nodePath.resolve(project)
    NodeJsLocalInterpreter.checkForRunConfiguration(interpreter)
    if (reactNativePackage?.systemDependentPath.isNullOrEmpty()) {
      throw RuntimeConfigurationException("react-native is not specified")
    }
    // Comparing with true also treats a null package as invalid.
    if (reactNativePackage?.isValid != true) {
      throw RuntimeConfigurationException("invalid react-native")
    }
    val webBrowser = browser
    // An id that matches no known browser gives null and passes here; only a found browser with no
    // executable path fails.
    if (webBrowser != null && webBrowser.path == null) {
      throw RuntimeConfigurationException("browser path is empty")
    }
  }

  override fun writeExternal(element: Element?) {
    super.writeExternal(element)
    // The base class writes before this null check, so a null element only skips this class's own
    // tags.
    if (element == null) return
    if (workingDirectory.isNotEmpty()) {
      JDOMExternalizerUtil.addElementWithValueAttribute(element, WORKING_DIR_TAG, workingDirectory)
    }
    JDOMExternalizerUtil.addElementWithValueAttribute(element, NODE_INTERPRETER_TAG, nodePath.referenceName)
    if (reactNativePackage != null) {
      // Stored with system-independent separators; readExternal passes the stored text straight to
      // the NodePackage constructor.
      JDOMExternalizerUtil.addElementWithValueAttribute(element, REACT_NATIVE_TAG, reactNativePackage?.systemIndependentPath)
    }
    // Stored by enum name so readExternal can turn it back with valueOf.
    JDOMExternalizerUtil.addElementWithValueAttribute(element, PLATFORM_TAG, platform.name)
    if (runArguments.isNotEmpty()) {
      JDOMExternalizerUtil.addElementWithValueAttribute(element, RUN_ARGUMENTS_TAG, runArguments)
    }
    envData.writeExternal(element)
    if (onlyStartPackager) {
      // Only true is written; on read, a missing tag gives Boolean.valueOf(null), which is false.
      JDOMExternalizerUtil.addElementWithValueAttribute(element, ONLY_START_PACKAGER, true.toString())
    }
    browserId?.let {
      JDOMExternalizerUtil.addElementWithValueAttribute(element, BROWSER_TAG, it)
    }
  }

  override fun readExternal(element: Element?) {
    super.readExternal(element)
    if (element == null) return
    val workingDir = JDOMExternalizerUtil.getFirstChildValueAttribute(element, WORKING_DIR_TAG)
    if (workingDir != null) {
      workingDirectory = workingDir
    }
    val interpreterRefName = JDOMExternalizerUtil.getFirstChildValueAttribute(element, NODE_INTERPRETER_TAG)
    if (interpreterRefName != null) {
      nodePath = NodeJsInterpreterRef.create(interpreterRefName)
    }
    val reactNativePackagePath = JDOMExternalizerUtil.getFirstChildValueAttribute(element, REACT_NATIVE_TAG)
    if (reactNativePackagePath != null) {
      reactNativePackage = NodePackage(reactNativePackagePath)
    }
    val platformName = JDOMExternalizerUtil.getFirstChildValueAttribute(element, PLATFORM_TAG)
    if (platformName != null) {
      // valueOf throws IllegalArgumentException if the stored name matches no ReactNativePlatform
      // constant.
      platform = ReactNativePlatform.valueOf(platformName)
    }
    val args = JDOMExternalizerUtil.getFirstChildValueAttribute(element, RUN_ARGUMENTS_TAG)
    if (args != null) {
      runArguments = args
    }
    // Always replaced, whether or not any environment entries were stored.
    envData = EnvironmentVariablesData.readExternal(element)
    onlyStartPackager = java.lang.Boolean.valueOf(JDOMExternalizerUtil.getFirstChildValueAttribute(element, ONLY_START_PACKAGER))
    browserId = JDOMExternalizerUtil.getFirstChildValueAttribute(element, BROWSER_TAG)
  }

  /**
   * Looked up again on every access, so an unknown or removed browser id yields null.
   */
  val browser: WebBrowser?
    get() = WebBrowserManager.getInstance().findBrowserById(browserId)
}

@file:JvmName("NodeInterpreterFusUtil")

package com.intellij.javascript.nodejs.interpreter.fus

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter
import com.intellij.javascript.nodejs.interpreter.remote.NodeJsRemoteInterpreter
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter
import com.intellij.javascript.nodejs.npm.NpmUtil
import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.javascript.nodejs.util.NodePackageRef
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version
import com.intellij.util.text.SemVer

/** The package manager names recorded as they are; "project" is the project's own choice, any other is "other". */
val PACKAGE_MANAGERS: List<String> = listOf(NpmUtil.NPM_PACKAGE_NAME, NpmUtil.YARN_PACKAGE_NAME, NpmUtil.PNPM_PACKAGE_NAME, "project", "other")

/** The interpreter type ids recorded: one per kind of interpreter, "none" when no interpreter resolves. */
internal val INTERPRETER_TYPE_IDS: List<String> = listOf("local", "wsl", "remote", "other", "none")

fun getTypeId(interpreter: NodeJsInterpreter?): String = when (interpreter) {
  null -> "none"
  is NodeJsLocalInterpreter -> "local"
  is WslNodeInterpreter -> "wsl"
  is NodeJsRemoteInterpreter -> "remote"
  else -> "other"
}

/** Which package manager a reference names: the project's choice, pnpm, a yarn-alike, npm, or another. */
fun getPackageManagerName(packageRef: NodePackageRef): String = when {
  NpmUtil.isProjectPackageManagerPackageRef(packageRef) -> "project"
  NpmUtil.isPnpmPackageRef(packageRef) -> NpmUtil.PNPM_PACKAGE_NAME
  NpmUtil.isYarnAlikePackageRef(packageRef) -> NpmUtil.YARN_PACKAGE_NAME
  (packageRef.constantPackage?.name ?: packageRef.referenceName) == NpmUtil.NPM_PACKAGE_NAME -> NpmUtil.NPM_PACKAGE_NAME
  else -> "other"
}

/** The version of the resolved package manager package; null when none resolved for the interpreter. */
@Suppress("UNUSED_PARAMETER")
fun getPackageManagerVersion(interpreter: NodeJsInterpreter?, pkg: NodePackage?, project: Project): SemVer? =
  pkg?.getVersion(project)

/** The three numbers of the version as recorded; null stays null. */
fun SemVer?.toVersion(): Version? = this?.let { Version(it.major, it.minor, it.patch) }

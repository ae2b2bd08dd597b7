/*
 * Describes a TypeScript definitions node package and adds a bundled "Default" choice next to the
 * packages the base descriptor finds. The reference is built once per descriptor. It is listed
 * first, and the same instance is returned when the text "Default" is parsed back.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter
import com.intellij.javascript.nodejs.util.NodePackageDescriptor
import com.intellij.javascript.nodejs.util.NodePackageRef
import com.intellij.lang.javascript.library.typings.TypeScriptPackageName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

internal class JSExternalDefinitionsNodeDescriptor(defaultPackage: TypeScriptPackageName) : NodePackageDescriptor(defaultPackage.name) {
  private val externalPackageRef: NodePackageRef = NodePackageRef.create(JSExternalDefinitionsPackage(defaultPackage))

  override fun listPackageRefs(project: Project,
                               interpreter: NodeJsInterpreter?,
                               contextFileOrDirectory: VirtualFile?
  ): List<NodePackageRef> {
    // Putting it first places the bundled package ahead of the other references.
    return listOf(externalPackageRef) + super.listPackageRefs(project, interpreter, contextFileOrDirectory)
  }

  override fun createPackageRef(text: String): NodePackageRef {
    // "Default" is the name of the bundled definitions package
    if (text == "Default") return externalPackageRef
    return super.createPackageRef(text)
  }
}

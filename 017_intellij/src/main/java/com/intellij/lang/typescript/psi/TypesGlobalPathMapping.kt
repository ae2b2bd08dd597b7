/*
 * Maps a module name to a declaration file, but only when the structure's module-name directory
 * equals the global types directory. getMappedModules ignores the structure and the element and
 * hands off to the companion lookup. That lookup walks up from the file that holds the context
 * element to the nearest node_modules resolve root and searches there.
 */
package com.intellij.lang.typescript.psi

import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

class TypesGlobalPathMapping : TypeScriptDeclarationModulePathMapping {
  override fun isAvailable(moduleName: String,
                           structure: NodeModuleUtil.NodeModuleStructure): Boolean {
    return structure.directoryToCalcModuleName ==
           TypeScriptDefinitionFilesDirectory.getGlobalTypesDirectory()
  }

  override fun getMappedModules(moduleName: String,
                                structure: NodeModuleUtil.NodeModuleStructure,
                                element: JSQualifiedNamedElement,
                                context: PsiElement?): VirtualFile? {
    return getMappedFile(moduleName, context)
  }

  companion object {
    /**
     * Looks the module up starting from the closest node_modules resolve root above the context file.
     */
    fun getMappedFile(moduleName: String, context: PsiElement?): VirtualFile? {
      // Each missing link (no context, no containing file, no virtual file or no resolve root)
      // falls through to the null at the end.
      if (context != null) {
        val containingFile = context.containingFile
        if (containingFile != null) {
          val virtualFile = containingFile.virtualFile
          if (virtualFile != null) {
            val resolveRoot: VirtualFile? = NodeModuleUtil.findUpClosestNodeModulesResolveRoot(virtualFile)
            if (resolveRoot != null) {
              // The search starts at the closest resolve root above the file, not at the file's
              // own folder.
              return TypesModulePathMapping.findInNodeModules(resolveRoot, moduleName)
            }
          }
        }
      }

      return null
    }
  }
}

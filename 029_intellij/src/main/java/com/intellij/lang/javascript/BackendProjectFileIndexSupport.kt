/*
 * Answers project-structure questions for JavaScript code from the project's ProjectFileIndex,
 * mostly as direct pass-throughs. findLibraryName turns a library file into a display name taken
 * from its order entries, or else returns the physical file marked as coming from a library.
 * findNavigatableElementForLibraryClass maps a class under a library class root to a source file
 * found in the source roots of that file's order entries. getSourceRoots resolves those roots,
 * treating SDK entries specially.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.index.JSItemPresentation
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.lang.javascript.psi.impl.CompositeRootCollection
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.JdkOrderEntry
import com.intellij.openapi.roots.LibraryOrderEntry
import com.intellij.openapi.roots.ModuleJdkOrderEntry
import com.intellij.openapi.roots.OrderEntry
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import java.io.File

class BackendProjectFileIndexSupport(project: Project) : ProjectFileIndexSupport {
  /**
   * Fetched once per instance; every query below goes to this project's index.
   */
  private val fileIndex = ProjectFileIndex.getInstance(project)

  override fun isInContent(fileOrDir: VirtualFile) = fileIndex.isInContent(fileOrDir)

  override fun isInSource(fileOrDir: VirtualFile) = fileIndex.isInSource(fileOrDir)

  override fun isInLibrary(fileOrDir: VirtualFile) = fileIndex.isInLibrary(fileOrDir)

  override fun isInLibrarySource(fileOrDir: VirtualFile) = fileIndex.isInLibrarySource(fileOrDir)

  override fun isInLibraryClasses(fileOrDir: VirtualFile) = fileIndex.isInLibraryClasses(fileOrDir)

  override fun isInSourceContent(fileOrDir: VirtualFile) = fileIndex.isInSourceContent(fileOrDir)

  override fun getSourceRootForFile(file: VirtualFile) = fileIndex.getSourceRootForFile(file)

  override fun getContentRootForFile(file: VirtualFile) = fileIndex.getContentRootForFile(file)

  override fun getContentRootForFile(file: VirtualFile, honorExclusion: Boolean) = fileIndex.getContentRootForFile(file, honorExclusion)

  override fun findLibraryName(file: VirtualFile): ProjectFileIndexSupport.LibraryNameResult {
    var libraryFile = file
    var isFromLibrary = false
    // Files outside libraries skip the search and come back unchanged with isFromLibrary false.
    if (fileIndex.isInLibrary(libraryFile)) {
      val entriesForFile = fileIndex.getOrderEntriesForFile(libraryFile)
      entriesForFile
        .indices
        .asSequence()
        .map {
          // The lazy sequence stops at the first entry that yields a non-null name, which returns
          // at once with no file.
          when (val e = entriesForFile.get(it)) {
            is LibraryOrderEntry -> {
              e.presentableName.let { name ->
                val pathSeparatorIndex = name.lastIndexOf(File.separatorChar)
                // Keeps only the text after the last separator, so on a system using '/' the name
                // "libs/flex.swc" becomes "flex.swc".
                if (pathSeparatorIndex != -1) {
                  name.substring(pathSeparatorIndex + 1)
                } else {
                  name
                }
              }
            }
            is JdkOrderEntry -> {
              // An SDK that is a CompositeRootCollection names itself per file; any other SDK, or
              // a null one, falls back to the entry's jdkName.
              e.jdk.let { sdk -> if (sdk is CompositeRootCollection) sdk.getName(libraryFile) else e.jdkName }
            }
            else -> {
              null
            }
          }
        }
        .find { it != null }
        ?.let { libraryName ->
          return ProjectFileIndexSupport.LibraryNameResult(libraryName, null, false)
        }
      // No entry gave a name, so the physical file is returned instead.
      libraryFile = JSItemPresentation.getNameOfPhysicalFile(libraryFile)
      isFromLibrary = true
    }
    return ProjectFileIndexSupport.LibraryNameResult(null, libraryFile, isFromLibrary)
  }

  override fun findNavigatableElementForLibraryClass(
    jsClass: JSQualifiedNamedElement,
    pathHandler: (VirtualFile) -> PsiElement?,
    fallbackPathHandler: (VirtualFile) -> PsiElement?
  ): PsiElement? {
    // Only files under a library class root are searched; otherwise the result is null.
    return jsClass.containingFile?.virtualFile?.takeIf { fileIndex.getClassRootForFile(it) != null }?.let { jarFile ->
      val orderEntries = fileIndex.getOrderEntriesForFile(jarFile)
      val qName = jsClass.qualifiedName
      val baseSourceName = jsClass.name
      val pkg = if (qName == null) null else StringUtil.getPackageName(qName)
      // For qualifiedName "a.b.C" and name "C" this is "a/b/C"; with no package it is just "C".
      val relativePathToClass =
        if (pkg.isNullOrEmpty()) {
          baseSourceName
        } else {
          "${pkg.replace('.', '/')}/${baseSourceName}"
        }
      val relativePathToClassWithExtensionMxml = "${relativePathToClass}.mxml"
      val relativePathToClassWithExtensionFxg = "${relativePathToClass}.fxg"
      val sourcePathSuffix = "${relativePathToClass}.as"
      // The first source root whose handler returns non-null wins; a null handler result lets the
      // search move on to the next root and entry.
      orderEntries.asSequence().mapNotNull { orderEntry ->
        getSourceRoots(orderEntry, jarFile).asSequence().mapNotNull { sourceRoot ->
          val source = sourceRoot.findFileByRelativePath(sourcePathSuffix)
          if (source != null) {
            pathHandler(source)
          } else {
            // Without a .as file, .mxml is tried before .fxg, and a match goes to
            // fallbackPathHandler instead of pathHandler.
            val souceFile = sourceRoot.findFileByRelativePath(relativePathToClassWithExtensionMxml) ?: sourceRoot.findFileByRelativePath(relativePathToClassWithExtensionFxg)
            souceFile?.let { fallbackPathHandler(it) }
          }
        }.firstOrNull()
      }.firstOrNull()
    }
  }

  /**
   * Module SDK entries are asked through their SDK, which a CompositeRootCollection answers per
   * vFile; a missing SDK gives no roots.
   */
  private fun getSourceRoots(orderEntry: OrderEntry, vFile: VirtualFile): Array<VirtualFile> {
    return when (orderEntry) {
      is ModuleJdkOrderEntry -> {
        when (val jdk = orderEntry.jdk) {
          null -> VirtualFile.EMPTY_ARRAY
          is CompositeRootCollection -> jdk.getFiles(OrderRootType.SOURCES, vFile)
          else -> orderEntry.getFiles(OrderRootType.SOURCES)
        }
      }
      else -> orderEntry.getFiles(OrderRootType.SOURCES)
    }
  }
}

/*
 * Supplies quick-documentation popups for a QML PSI element, pairing a target element with an
 * optional source element. Its presentation uses the element's text, an icon, colors from the
 * containing file, and a shortened file location. The documentation HTML comes from whichever
 * provider DocumentationManager resolves for that pair. A nested pointer holds smart pointers so
 * the target can be rebuilt later.
 */
package com.intellij.lang.qml.documentation

import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.navigation.fileStatusAttributes
import com.intellij.lang.javascript.documentation.JSDocSimpleInfoPrinter
import com.intellij.lang.javascript.index.JSItemPresentation
import com.intellij.lang.qml.QmlCommonIcons
import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.newvfs.VfsPresentationUtil
import com.intellij.platform.backend.documentation.DocumentationContent
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiElement
import com.intellij.refactoring.suggested.createSmartPointer

class QmlElementDocumentationTarget(val targetElement: PsiElement,
                                    private val sourceElement: PsiElement?) : DocumentationTarget {

  /**
   * Built once at construction, so createPointer hands back the same pointer on every call.
   */
  private val pointer = QmlElementDocumentationTargetPointer(
      targetElement.project, targetElement.createSmartPointer(), sourceElement?.createSmartPointer())

  override fun createPointer(): Pointer<out DocumentationTarget> = pointer

  override fun computePresentation(): TargetPresentation {
    val project = targetElement.project
    val file = targetElement.containingFile?.virtualFile
    // An element with no text gets an empty title rather than failing.
    val tempPresentableName = targetElement.text ?: ""

    val tempLocation = targetElement.containingFile?.let { JSItemPresentation.getFileName(it, true, true, false) } ?: ""
    // Strips an optional surrounding parenthesis pair, so "(main.qml)" becomes "main.qml"; a
    // string without them passes through unchanged.
    val prettyLocation = StringUtil.trimEnd(StringUtil.trimStart(tempLocation, "("), ")")
    // Locations longer than 40 characters are shortened with an ellipsis.
    val location = JSDocSimpleInfoPrinter.getLocationWithEllipsis(prettyLocation, 40)

    return TargetPresentation.builder(tempPresentableName)
        .backgroundColor(file?.let { VfsPresentationUtil.getFileBackgroundColor(project, it) })
        .icon(targetElement.getIcon(Iconable.ICON_FLAG_VISIBILITY or Iconable.ICON_FLAG_READ_STATUS))
        .containerText(null, file?.let { fileStatusAttributes(project, it) })
        .locationText(location, QmlCommonIcons.Qml)
        .presentation()
  }

  override fun computeDocumentation(): DocumentationResult? {
    val provider = DocumentationManager.getProviderFromElement(targetElement, sourceElement)
    // A null result from the provider means no documentation, so the method returns null instead
    // of empty content.
    val html = provider.generateDoc(targetElement, sourceElement) ?: return null
    val content = DocumentationContent.content(html)
    return DocumentationResult.documentation(content)
  }

  class QmlElementDocumentationTargetPointer(val project: Project,
                                             private val targetPointer: Pointer<out PsiElement>,
                                             private val sourcePointer: Pointer<PsiElement>?)
    : Pointer<QmlElementDocumentationTarget> {
    override fun dereference(): QmlElementDocumentationTarget? {
      // Losing the target invalidates the whole pointer, while a lost source only becomes null.
      val targetElement = targetPointer.dereference() ?: return null
      val sourceElement = sourcePointer?.dereference()
      return QmlElementDocumentationTarget(targetElement, sourceElement)
    }
  }

}

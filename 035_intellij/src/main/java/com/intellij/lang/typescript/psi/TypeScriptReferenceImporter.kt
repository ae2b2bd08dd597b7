/*
 * Automatically imports the unresolved TypeScript reference at the caret when the on-the-fly
 * unambiguous-import setting is effective for the project. Candidates come from
 * TypeScriptImportAction, and the import runs only when there is exactly one; otherwise nothing
 * changes and false is returned. NO_HINT_KEY is set on the expression while the import runs, and a
 * reference already carrying it is skipped.
 */
package com.intellij.lang.typescript.psi

import com.intellij.codeInsight.daemon.ReferenceImporter
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.modules.ES6ImportAction
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil
import com.intellij.lang.javascript.settings.JSApplicationSettings
import com.intellij.lang.typescript.intentions.TypeScriptImportAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.intellij.util.Consumer

class TypeScriptReferenceImporter : ReferenceImporter {

  override fun autoImportReferenceAtCursor(editor: Editor, file: PsiFile): Boolean {
    if (!checkFileAndOption(file)) return false
    val caretModel = editor.caretModel
    val expression = JSImportHandlingUtil.findUnresolvedReferenceExpression(editor, file, caretModel.offset)
                     ?: return false

    if (!DialectDetector.isTypeScript(expression) || expression.getUserData(ES6ImportAction.NO_HINT_KEY) == true) {
      return false
    }

    val name = expression.referenceName ?: return false

    val action = TypeScriptImportAction(editor, expression, name, ES6ImportAction.DefaultElementFilter())
    val candidates = action.candidates
    if (candidates.size == 1) {
      // Marking the expression before executing makes a repeated call return false at the
      // NO_HINT_KEY check until the completion callback clears the flag.
      expression.putUserData(ES6ImportAction.NO_HINT_KEY, true)
      action.executeFor(candidates[0], Consumer { jsElement ->
        expression.putUserData(ES6ImportAction.NO_HINT_KEY, null)
      })
      return true
    }
    return false
  }

  private fun checkFileAndOption(file: PsiFile): Boolean {
    // Files that are not JSFile instances are rejected before the application settings are read.
    if (file !is JSFile) return false

    val project = file.project
    val settings = JSApplicationSettings.getInstance()
    return settings.hasTSUnambiguousImportsOnTheFlyEffective(project)
  }
}

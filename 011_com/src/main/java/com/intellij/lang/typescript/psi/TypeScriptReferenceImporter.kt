/*
 * Offers a one-step automatic import for an unresolved TypeScript reference at an editor offset,
 * but only when exactly one filtered import candidate exists. computeAutoImportAtOffset does all
 * checks and candidate lookup up front and returns a BooleanSupplier that performs the import only
 * when invoked. The NO_HINT_KEY user data on the reference is set to true while that import runs
 * and cleared in the completion callback, so the same reference is not offered again meanwhile.
 */
package com.intellij.lang.typescript.psi

import com.intellij.codeInsight.daemon.ReferenceImporter
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.modules.imports.JSImportAction
import com.intellij.lang.javascript.modules.imports.JSImportCandidateWithExecutor
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil
import com.intellij.lang.javascript.settings.JSApplicationSettings
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import java.util.function.BooleanSupplier

class TypeScriptReferenceImporter : ReferenceImporter {
  override fun computeAutoImportAtOffset(editor: Editor, file: PsiFile, offset: Int, allowCaretNearReference: Boolean): BooleanSupplier? {
    val referenceExpression = JSImportHandlingUtil.findUnresolvedReferenceExpression(editor, file, offset) ?: return null
    // References outside TypeScript are skipped, as are references whose NO_HINT_KEY is true,
    // meaning an import for them is already under way.
    if (!DialectDetector.isTypeScript(referenceExpression) || referenceExpression.getUserData(JSImportAction.NO_HINT_KEY) == true) {
      return null
    }
    val name = referenceExpression.referenceName ?: return null
    val action = JSImportAction(editor, referenceExpression, name)
    val candidates = action.getFilteredCandidates()
    // Zero candidates or two or more candidates both give null, so only unambiguous imports are
    // done automatically.
    if (candidates.size != 1) return null

    return BooleanSupplier {
      // The flag is set before execution starts and reset to false only in the callback passed to
      // executeFor.
      referenceExpression.putUserData(JSImportAction.NO_HINT_KEY, true)
      action.executeFor((candidates[0] as JSImportCandidateWithExecutor)) {
        referenceExpression.putUserData(JSImportAction.NO_HINT_KEY, false)
      }
      true
    }
  }

  override fun isAddUnambiguousImportsOnTheFlyEnabled(file: PsiFile): Boolean {
    // Any file that is not a JSFile gets false without reading the settings.
    return file is JSFile && JSApplicationSettings.getInstance().hasTSUnambiguousImportsOnTheFlyEffective(file.getProject())
  }
}

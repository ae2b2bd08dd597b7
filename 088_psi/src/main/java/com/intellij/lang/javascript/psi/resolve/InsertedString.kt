package com.intellij.lang.javascript.psi.resolve

import com.intellij.psi.PsiFile

/**
 * A tolerated insertion: the PSI modification count from before it, the file, where the text
 * starts and the text inserted so far.
 */
internal data class InsertedString(val beforePsiModCount: Long, val file: PsiFile, val offset: Int, val newFragment: CharSequence)

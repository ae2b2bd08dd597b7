package com.intellij.lang.apacheConfig

import com.intellij.psi.PsiFile

/** The Apache per-directory configuration file, as a path relative to the web server root. */
const val HTACCESS_PATH: String = ".htaccess"

private val WHITESPACE = Regex("\\s+")

/**
 * The path named by the last `FallbackResource` directive of the .htaccess file, relative to the web server root
 * (without its leading slash), or null if there is none or it is `disabled`.
 */
fun getFallbackResource(htaccessFile: PsiFile): String? {
  val text = htaccessFile.text ?: return null
  var result: String? = null
  for (line in text.lineSequence()) {
    val words = line.trim().split(WHITESPACE, limit = 2)
    if (words.size == 2 && words[0].equals("FallbackResource", ignoreCase = true)) {
      val value = words[1].trim().removeSurrounding("\"")
      result = if (value.equals("disabled", ignoreCase = true)) null else value.removePrefix("/")
    }
  }
  return result
}

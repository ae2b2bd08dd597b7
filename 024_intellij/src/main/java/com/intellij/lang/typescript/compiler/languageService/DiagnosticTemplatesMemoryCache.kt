package com.intellij.lang.typescript.compiler.languageService

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Message templates of TypeScript diagnostics read from a file once and kept in memory. The reader
 * gives the file's (error code, template) pairs.
 */
class DiagnosticTemplatesMemoryCache(private val reader: (Path) -> Sequence<Pair<Int, String>>) {
  private val myTemplatesByFile = ConcurrentHashMap<Path, Map<Int, List<String>>>()

  /** Which templates a caller wants: those of one error code. */
  data class GetCriteria(val code: Int)

  /** The templates of the file that the criteria select, in file order. */
  fun getTemplates(file: Path, getCriteria: GetCriteria): List<String> {
    val templates = myTemplatesByFile.computeIfAbsent(file) { path ->
      reader(path).groupBy({ it.first }, { it.second })
    }
    return templates[getCriteria.code] ?: emptyList()
  }
}

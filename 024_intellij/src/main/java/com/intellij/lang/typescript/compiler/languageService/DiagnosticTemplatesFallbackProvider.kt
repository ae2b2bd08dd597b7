/*
 * Application-wide provider that reads the diagnosticMessages.json in the TypeScript external
 * folder. It parses the file with the English parser and caches the result, with no download and
 * no version handling.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.openapi.components.Service
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.nio.file.Path

@Service(Service.Level.APP)
class DiagnosticTemplatesFallbackProvider {
  private val myCache: DiagnosticTemplatesMemoryCache = DiagnosticTemplatesMemoryCache(DiagnosticTemplatesEnProvider::getCodeToTemplate)

  @RequiresBackgroundThread
  fun getTemplates(getCriteria: DiagnosticTemplatesMemoryCache.GetCriteria): List<String> {
    // The path is resolved again on every call, and nothing checks first that the file exists.
    val file: Path = TypeScriptUtil.getTypeScriptExternalFolderFile().toPath().resolve("diagnosticMessages.json")
    return myCache.getTemplates(file, getCriteria)
  }
}

/*
 * Works out which JavaScript dialect applies to a file. When the language-level pusher registry
 * flag is on, getLanguageDialect tries the file-type route first and then falls back to the PSI
 * language. The file-type route joins the configured level from getConfiguredJSLevel with any
 * default dialect of the file type, using getCombinedLanguageDialect. The configured level comes
 * from a persistent directory property or the project's dialect mappings, then the project root
 * configuration, then JSLanguageLevel.DEFAULT.
 */
package com.intellij.lang.javascript

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.Language
import com.intellij.lang.LanguageUtil
import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect
import com.intellij.lang.javascript.dialects.FlowJSLanguageDialect
import com.intellij.lang.javascript.dialects.JSDialectsMappingsBase
import com.intellij.lang.javascript.dialects.JSLanguageLevel
import com.intellij.lang.javascript.flow.FlowJSAnnotation
import com.intellij.lang.javascript.settings.JSRootConfiguration
import com.intellij.lang.javascript.types.JavaScriptDialectFileType
import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.originalFileOrSelf
import com.intellij.openapi.vfs.newvfs.FileAttribute
import com.intellij.psi.FilePropertyKey
import com.intellij.psi.FilePropertyKeyImpl
import com.intellij.psi.PsiFile
import com.intellij.util.indexing.SubstitutedFileType

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.jetbrains.annotations.ApiStatus

/**
 * Holds a minimal set of methods, necessary to determine JS language level
 */
@ApiStatus.Internal
object BasicDialectDetector {
  @JvmStatic
  fun getLanguageDialect(file: VirtualFile, project: Project): JSLanguageDialect? {
    // Only files whose substituted type is in JAVASCRIPT_FILE_TYPES_ARRAY give a result here; any
    // other file falls through to the language check.
    if (Registry.`is`("javascript.language.level.pusher.enabled")) {
      getLanguageDialectForJSFile(file, project)?.let {
        return it
      }
    }
    var language: Language? = LanguageUtil.getLanguageForPsi(project, file)
    // Plain JavaScript is treated as ECMA6, and an ECMA6 file with a Flow prefix is treated as
    // Flow.
    if (language == JavascriptLanguage.INSTANCE) language = ECMA6LanguageDialect.getInstance()
    if (language == ECMA6LanguageDialect.getInstance() && FlowJSAnnotation.hasFlowPrefix(file)) {
      language = FlowJSLanguageDialect.getInstance()
    }
    // A language that is not a JS dialect gives null rather than a ClassCastException.
    return language as? JSLanguageDialect
  }

  @JvmStatic
  fun getLanguageDialectForJSFile(file: VirtualFile, project: Project): JSLanguageDialect? {
    val substitutedFileType = SubstitutedFileType.substituteFileType(file, file.fileType, project)
    // Unwrap a substitution so that the array lookup below compares the underlying file type.
    val type = if (substitutedFileType is SubstitutedFileType)
      substitutedFileType.fileType
    else
      substitutedFileType
    if (JAVASCRIPT_FILE_TYPES_ARRAY.contains(type)) {
      val configuredLanguage = getConfiguredJSLevel(file, project)
      val fileSpecialLanguage = (type as? JavaScriptDialectFileType)?.defaultLanguage
      return getCombinedLanguageDialect(configuredLanguage, fileSpecialLanguage)
    }
    return null
  }

  @JvmStatic
  fun getCombinedLanguageDialect(configuredLanguage: JSLanguageLevel, fileSpecialLanguage: JSLanguageDialect?): JSLanguageDialect {
    // The file type's default wins only when the configured dialect does not pass isAtLeast
    // against it. With a null default, the configured dialect is always returned.
    return if (fileSpecialLanguage != null && !configuredLanguage.dialect.isAtLeast(fileSpecialLanguage))
      fileSpecialLanguage
    else
      configuredLanguage.dialect
  }

  @JvmStatic
  fun getConfiguredJSVersion(file: PsiFile): JSLanguageDialect {
    return getConfiguredJSVersion(file.viewProvider.virtualFile, file.project)
  }

  @JvmStatic
  fun getConfiguredJSLevel(file: VirtualFile?, project: Project): JSLanguageLevel {
    // Injected fragments are mapped to their host file, so they share its level.
    var currentFile = file?.let { originalFileOrSelf(it) }
    if (currentFile is VirtualFileWindow) {
      currentFile = currentFile.delegate
    }
    var versionOfFile: JSLanguageLevel? = null
    if (currentFile != null) {
      // With the pusher on, the level is read from the parent directory's persistent property, not
      // from the file itself.
      versionOfFile = if (Registry.`is`("javascript.language.level.pusher.enabled")) {
        KEY.getPersistentValue(currentFile.parent)
      }
      else {
        project.service<JSDialectsMappingsBase>().getMapping(currentFile)
      }?.let {
        JSLanguageLevel.ofId(it)
      }
    }
    if (versionOfFile == null) {
      // A missing root configuration falls back to JSLanguageLevel.DEFAULT, so this method never
      // returns null.
      versionOfFile = JSRootConfiguration.getInstance(project)?.languageLevel ?: JSLanguageLevel.DEFAULT
    }
    return versionOfFile
  }

  @JvmStatic
  fun getConfiguredJSVersion(file: VirtualFile?, project: Project): JSLanguageDialect {
    return getConfiguredJSLevel(file, project).dialect
  }

  /**
   * A persistent string property that holds a level id; getConfiguredJSLevel reads it from a
   * file's parent directory.
   */
  @JvmField
  val KEY: FilePropertyKey<String> = FilePropertyKeyImpl.createPersistentStringKey("JS_LANGUAGE_LEVEL",
                                                               FileAttribute(
                                                                 "js_language_level_persistence",
                                                                 5,
                                                                 true))

  /**
   * Only these file types take the file-type route in getLanguageDialectForJSFile.
   */
  @JvmField
  val JAVASCRIPT_FILE_TYPES_ARRAY: Array<FileType> = arrayOf(
    JavaScriptSupportLoader.JAVASCRIPT,
    JSXFileType.INSTANCE,
    FlowJSFileType.INSTANCE
  )
}

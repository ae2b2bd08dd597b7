/*
 * Computes ranking features for each completion variant offered in a JavaScript-family dialect and
 * returns them as a name-to-value map. Every element gets its provider tag, origin, core-library
 * flag and kind. At reference-expression positions it also gets name-word similarity to the
 * expected type and to the initialized variable, plus whether its file is imported or required
 * nearby or shares a library source root with such a file. Values that depend only on the
 * completion position are computed for the first element and stored in the CompletionLocation's
 * user data, so the remaining elements of the same completion reuse them.
 */
package com.intellij.lang.javascript.completion.ml

import com.intellij.codeInsight.completion.CompletionLocation
import com.intellij.codeInsight.completion.ml.ContextFeatures
import com.intellij.codeInsight.completion.ml.ElementFeatureProvider
import com.intellij.codeInsight.completion.ml.MLFeatureValue
import com.intellij.codeInsight.completion.ml.MLFeatureValue.Companion.binary
import com.intellij.codeInsight.completion.ml.MLFeatureValue.Companion.categorical
import com.intellij.codeInsight.completion.ml.MLFeatureValue.Companion.float
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider
import com.intellij.lang.javascript.presentable.JSNamedElementKind
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSEmbeddedContent
import com.intellij.lang.javascript.psi.JSExpressionStatement
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.JSNamespace
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSVarStatement
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType
import com.intellij.lang.javascript.psi.types.JSWrapperType
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.NameUtil
import com.intellij.psi.util.PsiTreeUtil

/**
 * Calculates element features for completion variants in JavaScript, TypeScript, and HTML.
 */
class JSMLElementFeaturesProvider : ElementFeatureProvider {
  override fun getName(): String = "js"

  override fun calculateFeatures(element: LookupElement, location: CompletionLocation, contextFeatures: ContextFeatures): Map<String, MLFeatureValue> {
    // Without an original position, no features at all are reported for any element.
    val placeElement = location.completionParameters?.originalPosition ?: return emptyMap()

    val dialect = DialectDetector.languageOfElement(placeElement) as? JSLanguageDialect ?: return emptyMap()
    if (!isJSMLSupported(dialect)) {
      return emptyMap()
    }

    val result = mutableMapOf<String, MLFeatureValue>()

    // The provider feature appears only when the lookup element carries a value under
    // JS_PROVIDER_KEY; otherwise the key is simply absent from the map.
    element.getUserData(JSMLTrackingCompletionProvider.JS_PROVIDER_KEY)?.apply {
      result["provider"] = categorical(this)
    }

    // Elements without PSI keep only the provider feature.
    val psiElement = element.psiElement ?: return result

    // The branch order decides overlaps: an ambient declaration counts as DTS even in TypeScript,
    // and code inside embedded content counts as HTML before its dialect is checked.
    val origin = when {
      TypeScriptPsiUtil.isAmbientDeclaration(psiElement) -> Origin.DTS
      PsiTreeUtil.getContextOfType(psiElement, JSEmbeddedContent::class.java) != null -> Origin.HTML
      DialectDetector.isTypeScript(psiElement) -> Origin.TS
      else -> Origin.JS
    }
    result["origin"] = categorical(origin)

    val elementFile = psiElement.containingFile?.virtualFile
    val isFromCoreLibrary = elementFile != null && JSCorePredefinedLibrariesProvider.isCoreLibraryFile(elementFile)
    result["is_from_core_library"] = binary(isFromCoreLibrary)

    result["kind"] = categorical(JSNamedElementKind.kind(psiElement))

    // The remaining features apply only when the caret token's parent is a reference expression;
    // at any other position, the result holds at most the provider, origin, core-library and kind
    // features.
    val place = location.completionParameters?.position?.parent as? JSReferenceExpression ?: return result

    // Each dotted identifier taken from the expected type is reduced to the lowercase words of its
    // last segment, and the flattened list is cached for the whole completion.
    val expectedTypeWords = getFromUserDataHolder(location, EXPECTED_TYPE_WORDS_KEY) {
      JSDialectSpecificHandlersFactory
        .findExpectedType(place)
        ?.identifiersFromType()
        ?.flatMap { it.wordsFromQualifiedName() }
        ?: emptyList()
    }

    val initializedElementWords = getFromUserDataHolder(location, INITIALIZED_ELEMENT_WORDS_KEY) {
      JSPsiImplUtils
        .getInitializedElement(place, true, true)
        ?.name
        ?.wordsFromQualifiedName()
        ?: emptyList()
    }

    // Both scores stay 0.0 when neither word list has content, which also skips splitting the
    // lookup string.
    var expectedTypeSimilarity = 0.0
    var initializedNameSimilarity = 0.0
    if (expectedTypeWords.isNotEmpty() || initializedElementWords.isNotEmpty()) {
      val elementWords = element.lookupString.wordsFromQualifiedName()
      expectedTypeSimilarity = getIdentifiersSimilarity(elementWords, expectedTypeWords)
      initializedNameSimilarity = getIdentifiersSimilarity(elementWords, initializedElementWords)
    }

    var isFromReferencedFile = false
    var isFromReferencedModule = false

    // Elements without a virtual file report false for both referenced-file features.
    if (elementFile != null) {
      val referencedFiles = getReferencedFiles(location, place)
      isFromReferencedFile = referencedFiles.contains(elementFile)
      val referencedModules = getReferencedModules(referencedFiles, location)
      val fileIndex = ProjectRootManager.getInstance(location.project).fileIndex
      // Non-library files map to a null root, and the module set is built without nulls, so such
      // files always yield false here.
      isFromReferencedModule = referencedModules.contains(fileIndex.getLibrarySourceRootForFile(elementFile))
    }

    result += mapOf(
      "expected_type_similarity" to float(expectedTypeSimilarity),
      "initialized_name_similarity" to float(initializedNameSimilarity),
      "is_from_referenced_file" to binary(isFromReferencedFile),
      "is_from_referenced_module" to binary(isFromReferencedModule)
    )

    return result
  }

  /**
   * Counts the identifier words that occur in the target and divides by the longer list's size,
   * giving a value from 0 to 1; repeated identifier words are each counted. Example: ["user",
   * "name"] against ["name"] gives 1 / 2 = 0.5.
   */
  private fun getIdentifiersSimilarity(identifierWords: List<String>, targetWords: List<String>): Double {
    return if (identifierWords.isEmpty() || targetWords.isEmpty()) {
      0.0
    } else {
      val expectedTypeWordsSize = identifierWords.count { targetWords.contains(it) }
      (expectedTypeWordsSize.toDouble() / maxOf(identifierWords.size, targetWords.size))
    }
  }

  /**
   * Keeps only the text after the last dot, splits it on underscores, then into lowercase words.
   * Example: "foo.BarBaz_qux" becomes "BarBaz_qux", then "BarBaz" and "qux", then ["bar", "baz",
   * "qux"].
   */
  private fun String.wordsFromQualifiedName(): List<String> {
    return split('.').last().split('_').flatMap { NameUtil.nameToWordsLowerCase(it) }
  }

  /**
   * Recursively collects type names: a generic contributes its base type and all arguments, unions
   * and intersections contribute every member, wrappers defer to their original type, and a
   * namespace type contributes its simple type text. Any other type kind adds nothing.
   */
  private fun JSType.identifiersFromType(): List<String> {
    return when (this) {
      is JSGenericTypeImpl -> {
        val list = mutableListOf<String>()
        list.addAll(type.identifiersFromType())
        list.addAll(arguments.flatMap { it.identifiersFromType() })
        list
      }
      is JSUnionOrIntersectionType -> {
        types.flatMap { it.identifiersFromType() }
      }
      is JSWrapperType -> {
        originalType.identifiersFromType()
      }
      is JSNamespace -> {
        listOf(getTypeText(JSType.TypeTextFormat.SIMPLE))
      }
      else -> {
        emptyList()
      }
    }
  }

  /**
   * Walks outward from the reference: each loop step moves to the next enclosing file, embedded
   * content or TypeScript module and scans that scope's direct children for import and require
   * statements, stopping when no such ancestor remains. The linked set drops duplicate files and
   * keeps discovery order.
   */
  private fun getReferencedFiles(location: CompletionLocation, context: JSReferenceExpression): Set<VirtualFile> {
    return getFromUserDataHolder(location, REFERENCED_FILES_KEY) {
      val result = LinkedHashSet<VirtualFile>()
      var scope: PsiElement? = context
      while (PsiTreeUtil.getParentOfType(scope,
                                         JSFile::class.java,
                                         JSEmbeddedContent::class.java,
                                         TypeScriptModule::class.java).also { scope = it } != null) {
        JSStubBasedPsiTreeUtil.getFileOrModuleChildrenStream(scope!!).forEach { it.addReferencedFiles(result) }
      }
      result
    }
  }

  /**
   * Adds the files of modules named by an import/export from-clause, by require calls used as
   * variable initializers, or by a require call standing as a statement; any other element adds
   * nothing.
   */
  fun PsiElement.addReferencedFiles(outFiles: MutableSet<VirtualFile>) {
    when (this) {
      is ES6ImportExportDeclaration -> {
        fromClause?.resolveReferencedElements()?.mapNotNull { it.containingFile }?.mapNotNull { it.virtualFile }?.forEach { outFiles += it }
      }
      is JSVarStatement -> {
        declarations
          .map { it.initializer }
          .filterIsInstance<JSCallExpression>()
          .flatMap { CommonJSUtil.findReferencedModulesIfRequireCall(it) }
          .mapNotNull { it.containingFile }
          .mapNotNull { it.virtualFile }
          .forEach { outFiles += it }
      }
      is JSExpressionStatement -> {
        val expression = expression as? JSCallExpression
        expression?.let { CommonJSUtil.findReferencedModulesIfRequireCall(it) }?.mapNotNull { it.containingFile }?.mapNotNull { it.virtualFile }?.forEach {
          outFiles += it
        }
      }
    }
  }

  /**
   * Because the result is cached per location, the referencedFiles argument is only read on the
   * first call of a completion.
   */
  private fun getReferencedModules(referencedFiles: Set<VirtualFile>, location: CompletionLocation): Set<VirtualFile> {
    return getFromUserDataHolder(location, REFERENCED_MODULES_KEY) {
      val fileIndex = ProjectRootManager.getInstance(location.project).fileIndex
      referencedFiles.mapNotNull { fileIndex.getLibrarySourceRootForFile(it) }.toSet()
    }
  }

  /**
   * Returns null for files outside any library, and otherwise the source root that contains the
   * file.
   */
  private fun ProjectFileIndex.getLibrarySourceRootForFile(file: VirtualFile): VirtualFile? {
    if (!isInLibrary(file)) return null
    return getSourceRootForFile(file)
  }

  /**
   * A missing value runs calc once and stores the result; since T is non-null, a stored value is
   * always found afterwards, so each key is computed at most once per holder.
   */
  private inline fun <T : Any> getFromUserDataHolder(holder: UserDataHolder, key: Key<T>, crossinline calc: () -> T): T {
    return holder.getUserData(key) ?: calc().also { holder.putUserData(key, it) }
  }
}

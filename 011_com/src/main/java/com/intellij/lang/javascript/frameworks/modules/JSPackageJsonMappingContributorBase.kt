/*
 * Resolves module specifiers through path mappings declared in a package.json, and offers those
 * mappings as extra import paths when imports are generated. getAllReferences runs subclass hooks
 * to accept the text and the roots, then loads the package.json data for the module root. It picks
 * the best-matching substitution and builds references from it. getAdditionalDescriptors works in
 * the other direction. Both share splitMappings and mapWithExtensions, which separate "./" targets
 * from external-package targets and group the relative ones by implicit extension, so each group
 * gets its own list of accepted extensions.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.JSModuleBaseReference
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.frameworks.modules.resolver.JSDefaultFileReferenceContext
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.containers.addIfNotNull

abstract class JSPackageJsonMappingContributorBase : JSModuleReferenceContributor {
  override fun getAllReferences(
    unquotedRefText: String,
    host: PsiElement,
    offset: Int,
    provider: PsiReferenceProvider?
  ): Array<PsiReference> {
    if (!isRefTextAcceptable(unquotedRefText)) return emptyArray()

    val mainModuleRoot = NodeModuleUtil.getMainModuleRoot(host) ?: return emptyArray()
    if (!isRootAcceptable(mainModuleRoot)) return emptyArray()

    // The module root may differ from the main module root, since the subclass can derive it from
    // the reference text; resolution then uses that root's package.json.
    val moduleRoot = getModuleRoot(unquotedRefText, host, mainModuleRoot) ?: return emptyArray()

    val packageJsonData = getPackageJsonDataForRoot(moduleRoot) ?: return emptyArray()
    val substitutions = getSubstitutions(packageJsonData)
    // A package.json with no mappings the subclass recognises yields no references.
    if (substitutions.isEmpty()) return emptyArray()

    return buildReferences(unquotedRefText, substitutions, host, offset, moduleRoot)
  }

  protected abstract fun isPlaceAcceptableForImport(placeRoot: VirtualFile, moduleRoot: VirtualFile): Boolean

  protected abstract fun getModuleRoot(unquotedRefText: String, host: PsiElement, placeRoot: VirtualFile): VirtualFile?

  protected abstract fun isRefTextAcceptable(unquotedRefText: String): Boolean

  protected abstract fun isRootAcceptable(placeRoot: VirtualFile): Boolean

  protected abstract fun buildReferenceForExternalPackage(
    mappings: List<String>,
    matchedStar: String?,
    unquotedRefText: String,
    host: PsiElement,
    offset: Int,
  ): PsiReference?

  protected abstract fun getSubstitutions(packageJsonData: PackageJsonData): List<JSModulePathSubstitution>


  override fun isApplicable(host: PsiElement): Boolean = DialectDetector.isJavaScript(host)

  override fun getDefaultWeight(): Int = JSModuleBaseReference.ModuleTypes.PACKAGE_JSON_MAPPING.weight()

  private fun buildReferences(
    unquotedRefText: String,
    substitutions: List<JSModulePathSubstitution>,
    host: PsiElement,
    offset: Int,
    moduleRoot: VirtualFile,
  ): Array<PsiReference> {
    // The pair holds the chosen substitution and the part of the text matched by its wildcard,
    // which is null when nothing was matched.
    val pathMatchResult = JSPathMappingsUtil.findMaxElementByPaths(unquotedRefText, substitutions) ?: return emptyArray()
    val substitution = pathMatchResult.first
    val matchedStar = pathMatchResult.second

    val (relativeMappings, externalPackageMappings) = splitMappings(substitution)

    val extensionsWithMappings = mapWithExtensions(relativeMappings)
    val references = mutableListOf<PsiReference>()

    // All external-package targets together give at most one reference, built by the subclass; a
    // null result is dropped.
    if (externalPackageMappings.isNotEmpty()) {
      references.addIfNotNull(buildReferenceForExternalPackage(externalPackageMappings, matchedStar, unquotedRefText, host, offset))
    }

    for ((ext, mappings) in extensionsWithMappings) {
      // Targets without an implicit extension get a single exact-file reference over the whole
      // unquoted text, for example offset 1 and "pkg/a" give the range 1 to 6.
      if (ext.isEmpty()) {
        val refs = JSPathMappingsUtil.getPathForExactReferences(moduleRoot, matchedStar, mappings)
        val range = TextRange.create(offset, offset + unquotedRefText.length)
        references.add(object : JSExactFileReference(host, range, refs, null) {
          override fun getWeight(): Int {
            return JSModuleBaseReference.ModuleTypes.PACKAGE_JSON_MAPPING.weight()
          }
        })
        continue
      }

      // For ".mjs" this yields ".ts", ".mts", ".d.ts", ".d.mts" and then ".mjs", so sources and
      // declarations can stand in for the built file.
      val extensions = mergeWithStandardExtensions(ext)

      // The mapped paths are computed twice, once per boolean flag: the true result feeds file
      // references and the false result feeds exact references.
      val forFileReference = JSPathMappingsUtil.getMappings(substitution, mappings, matchedStar, true)
      val forExactReference = JSPathMappingsUtil.getMappings(substitution, mappings, matchedStar, false)

      // True when the mapping itself points at a TypeScript extension, which lifts these
      // references one weight step above other package.json mappings.
      val tsFilesOnly = TypeScriptUtil.TYPESCRIPT_EXTENSIONS.contains(ext)

      val context = object : JSDefaultFileReferenceContext(unquotedRefText, host, null, extensions) {
        override fun getReferencesWeight(): Int {
          // mappings to TypeScript files get a slightly higher weight
          return JSModuleBaseReference.ModuleTypes.PACKAGE_JSON_MAPPING.weight() + (if (tsFilesOnly) 1 else 0)
        }

        // Completion keeps the default filtering and also hides files whose names end in none of
        // the accepted extensions, while directories pass through.
        override fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> {
          val parentCondition = JSDefaultFileReferenceCompletionFilter(host);
          return Condition { item ->
            if (!parentCondition.value(item)) return@Condition false
            if (item is PsiFile && extensions.isNotEmpty()) {
              val newExt = JSFileReferencesUtil.findExtension(item.name, extensions);
              return@Condition newExt != null;
            }
            true
          }
        }
      }
      val set = JSMappingReferenceSet(unquotedRefText, host, offset, context)

      references.addAll(set.getAliasedAndExactReferences(
        substitution,
        JSPathMappingsUtil.getPathForFileReferences(moduleRoot, forFileReference),
        JSPathMappingsUtil.getPathForExactReferences(moduleRoot, matchedStar, forExactReference)
      ))
    }
    return references.toTypedArray()
  }

  /**
   * Only targets starting with "./" count as relative; anything else, such as a bare package name,
   * goes to the external list, keeping the original order in both.
   */
  private fun splitMappings(substitution: JSModulePathSubstitution): Pair<List<String>, List<String>> {
    val relativeMappings = mutableListOf<String>()
    val externalPackageMappings = mutableListOf<String>()
    for (mapping in substitution.mappings) {
      if (mapping.startsWith("./")) {
        relativeMappings.add(mapping)
      }
      else {
        externalPackageMappings.add(mapping);
      }
    }
    return relativeMappings to externalPackageMappings
  }

  /**
   * Keys are implicit extensions and values are targets with that extension trimmed, for example
   * "./dist/a.js" goes under ".js" as "./dist/a"; targets without an extension are kept as they
   * are under the empty key.
   */
  private fun mapWithExtensions(mappings: Collection<String>): MutableMap<String, MutableList<String>> {
    val result = mutableMapOf<String, MutableList<String>>()
    for (mapping in mappings) {
      val ext = JSFileReferencesUtil.findImplicitExtension(mapping) ?: ""
      val newMapping = if (ext.isEmpty()) mapping else JSFileReferencesUtil.trimExistingExtension(mapping, ext)
      result.computeIfAbsent(ext) { mutableListOf() }.add(newMapping)
    }
    return result
  }

  /**
   * Open so subclasses can widen or narrow the accepted extensions; the default lists the
   * TypeScript counterparts first and the mapped extension last.
   */
  protected open fun mergeWithStandardExtensions(ext: String): Array<String> {
    return getTypeScriptExtensionsByJs(ext) + ext;
  }

  /**
   * JavaScript extensions map to their TypeScript counterparts, and any other extension is
   * returned on its own.
   */
  protected fun getTypeScriptExtensionsByJs(ext: String): Array<String> {
    when (ext) {
      ".js" -> return TypeScriptUtil.TYPESCRIPT_EXTENSIONS
      ".cjs" -> return arrayOf(".ts", ".cts", ".d.ts", ".d.cts")
      ".mjs" -> return arrayOf(".ts", ".mts", ".d.ts", ".d.mts")
    }
    return arrayOf(ext);
  }

  override fun getAdditionalDescriptors(
    configuration: JSImportPathConfiguration,
    baseDescriptor: JSImportDescriptor,
  ): List<JSImportDescriptor> {
    val placeRoot = configuration.placeRoot ?: return emptyList()
    val moduleRoot = configuration.importedFileRoot ?: return emptyList()

    if (!isPlaceAcceptableForImport(placeRoot, moduleRoot)) return emptyList()

    val packageJsonData = getPackageJsonDataForRoot(moduleRoot) ?: return emptyList()
    // A base descriptor that already uses the package's own name needs no mapped alternatives.
    if (baseDescriptor.moduleName == packageJsonData.name) return emptyList()

    val substitutions = getSubstitutions(packageJsonData)
    if (substitutions.isEmpty()) return emptyList()

    // Each substitution is split per extension while keeping its pattern, so one pattern can
    // appear in several groups, each holding only the targets with that extension.
    val extToSubstitutions = mutableMapOf<String, MutableList<JSModulePathSubstitution>>()
    for (substitution in substitutions) {
      val relativeMappings = splitMappings(substitution).first
      val extensionsWithMappings = mapWithExtensions(relativeMappings)
      for ((ext, mappings) in extensionsWithMappings) {
        extToSubstitutions
          .computeIfAbsent(ext) { mutableListOf() }
          .add(JSModulePathSubstitutionImpl(substitution.getPattern(), mappings))
      }
    }

    val result = mutableListOf<JSImportDescriptor>()
    for ((ext, fixedSubstitutions) in extToSubstitutions) {
      // The group without an extension uses the configuration unchanged; other groups delegate
      // everything except getExtensions, so the builder accepts that group's extensions.
      val overrideConfiguration = if (ext.isEmpty()) configuration else {
        val extensions = mergeWithStandardExtensions(ext).toList()
        object : JSImportPathConfiguration by configuration {
          override fun getExtensions(): List<String> = extensions
        }
      }
      val builder = JSImportPathBuilder.createBuilder(overrideConfiguration)
      result.addAll(builder.getMappingsForBaseUrl(moduleRoot, fixedSubstitutions))
    }

    // Sorting by module name gives a stable order regardless of how the map iterated the extension
    // groups.
    result.sortBy { it.moduleName }

    return result
  }

  /**
   * Returns null when the root has no package.json child.
   */
  fun getPackageJsonDataForRoot(moduleRoot: VirtualFile): PackageJsonData? {
    val file = PackageJsonUtil.findChildPackageJsonFile(moduleRoot)
    return file?.let(PackageJsonData::getOrCreate);
  }

  private fun getModuleRootFromDescriptor(baseDescriptor: JSImportDescriptor): VirtualFile? {
    val module = baseDescriptor.moduleDescriptor.module ?: return null;
    return NodeModuleUtil.getMainModuleRoot(module);
  }

  /**
   * False when there is no config or it is not a TypeScriptConfig; otherwise true only for
   * NODENEXT effective resolution.
   */
  protected fun hasNewNodeResolutionInTypeScript(configuration: JSImportPathConfiguration): Boolean {
    val config = configuration.config ?: return false
    val typeScriptConfig = (config as? TypeScriptConfig)
    return typeScriptConfig?.effectiveResolution === TypeScriptConfig.ModuleResolution.NODENEXT
  }

  override fun getDependencies(unquoted: String, host: PsiElement): Collection<*> {
    return super.getDependencies(unquoted, host)
  }
}

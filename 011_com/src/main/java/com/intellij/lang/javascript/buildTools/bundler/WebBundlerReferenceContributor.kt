/*
 * Resolves module paths in imports against a bundler config and proposes import paths for inserted
 * imports. For references, alias rules come first and the root-based lookup is used only when
 * aliases are absent or none match. For import descriptors, an empty config or a file that looks
 * like a library adds nothing. Otherwise aliases become path substitutors over the root contexts.
 * When they give no result, the path is built from the root context using the config's extensions
 * or the implicit defaults.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.lang.ecmascript6.psi.impl.JSImportPathBuilder
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.library.JSLibraryUtil
import com.intellij.lang.javascript.modules.JSModuleNameInfo
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor
import com.intellij.model.ModelBranch
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.containers.ContainerUtil

abstract class WebBundlerReferenceContributor<T : WebBundlerConfigManager> : WebBundlerReferenceContributorBase<T>() {

  override fun getBundlerReferences(
    config: WebBundlerConfig,
    unquotedEscapedText: String,
    host: PsiElement,
    offset: Int,
    provider: PsiReferenceProvider?,
  ): Array<PsiReference> {
    // Aliases come first; with no aliases or no alias match the path resolves against the roots.
    if (config.resolve.alias.isNotEmpty()) {
      val aliasedReferences = getAliasedReferences(unquotedEscapedText, host, offset, config)
      if (aliasedReferences.isNotEmpty()) {
        return aliasedReferences.toTypedArray()
      }
    }

    return getSimpleBundlerReferences(unquotedEscapedText, host, offset, config)
  }

  override fun getAdditionalDescriptors(
    configuration: JSImportPathConfiguration,
    baseDescriptor: JSImportDescriptor,
  ): List<JSImportDescriptor> {
    // The config is resolved for the place where the import goes, not for the imported file.
    val config = getConfigManager(configuration.project).resolveConfig(configuration.place)
    if (config.isEmpty()) {
      return listOf()
    }

    if (JSLibraryUtil.isProbableLibraryFile(configuration.fileToImport)) {
      return emptyList()
    }

    val aliases = config.resolve.alias
    val place = configuration.place
    val pathSettings: JSModuleNameInfo.ExtensionSettings = configuration.pathSettings
    val extensions = config.extensions()

    if (aliases.isNotEmpty()) {
      val aliasesAsSubstitutors = convertToSubstitutors(aliases)
      val project = configuration.project
      val availableRootContexts = getRootContexts(project, config, place)
      // The wrapper makes the builder use the bundler's extensions whenever the config lists any.
      val contextedConfiguration = WebBundlerOverrideExtensionsConfiguration(configuration, extensions)
      val importPathBuilder = JSImportPathBuilder.createBuilder(contextedConfiguration)


      // Fall back to the project root when there are no root contexts
      val enhancedRootContexts = availableRootContexts
        .ifEmpty {
          val projectRoot = ProjectUtil.guessProjectDir(project)
          val branchProjectRoot = projectRoot?.let { root ->
            val branch = ModelBranch.getPsiBranch(place)
            // Inside a model branch the project root is swapped for its copy in that branch, so
            // the generated paths point at branch files.
            if (branch != null) branch.findFileCopy(root) else root
          }
          ContainerUtil.createMaybeSingletonList(branchProjectRoot)
        }

      // With no root contexts and no guessable project directory, nothing is returned, and the
      // root-context path below is skipped as well.
      if (enhancedRootContexts.isEmpty()) return listOf()

      val substitutorsDescriptors = importPathBuilder.getMappingsForBaseUrl(enhancedRootContexts, aliasesAsSubstitutors)

      // An empty mapping result falls through to the root-context path below.
      if (substitutorsDescriptors.isNotEmpty()) {
        return substitutorsDescriptors
      }
    }

    // Example: config extensions [] gives the implicit default list; [".ts"] gives only ".ts".
    val implicitExtensions = extensions.ifEmpty { JSFileReferencesUtil.IMPLICIT_EXTENSIONS.toList() }.toTypedArray()

    return getPathUsingRootContext(config, place, pathSettings, baseDescriptor, implicitExtensions)
  }
}

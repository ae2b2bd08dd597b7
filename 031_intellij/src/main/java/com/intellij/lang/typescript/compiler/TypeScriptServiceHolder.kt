/*
 * Chooses which TypeScript language service answers for a PSI element or a virtual file, working
 * from the project's JS language services narrowed to TypeScript ones. Element lookups are cached
 * on a PSI file: PerFileCacheData handles the element's own file and PerLocationCacheData handles
 * a type evaluation location's file. Each picks the first service that claims the file and can be
 * made available, and each cache is invalidated by any PSI modification. Injected elements are
 * first mapped through getServiceAwareVirtualFile, which also reports whether they were injected,
 * and then must pass supportsInjectedFile. Predefined JS library files get null on every path.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
object TypeScriptServiceHolder {
    /**
     * Every search in this file starts from this list, so its order decides which service wins in
     * the firstOrNull searches.
     */
    fun getAllForProject(project: Project): List<TypeScriptService> =
        JSLanguageServiceProvider.getLanguageServices(project).filterIsInstance<TypeScriptService>()

    @JvmStatic
    @ApiStatus.Experimental
    @ApiStatus.Internal
    fun getCompilerServicesForProject(project: Project): List<TypeScriptCompilerService> =
        getAllForProject(project).filterIsInstance<TypeScriptCompilerService>()

    /**
     * Do not create services here, only return already created ones
     */
    fun getCreatedForProject(project: Project): List<TypeScriptService> =
        getAllForProject(project).filter { it.isServiceCreated() }

    /**
     * Unlike getCreatedForProject, this stops at the first created service and builds no list.
     */
    @JvmStatic
    fun hasAnyCreatedServices(project: Project): Boolean =
        getAllForProject(project).any { it.isServiceCreated() }

    /**
     * Skips per-file selection and returns the project-level TypeScriptServerServiceImpl, whether
     * or not it handles any given file.
     */
    @JvmStatic
    @Deprecated("don't request TypeScriptCompilerService directly, it doesn't behave cleanly for frameworks")
    @ApiStatus.Internal
    fun getCompilerServiceForProject(project: Project): TypeScriptCompilerService =
        project.getService(TypeScriptServerServiceImpl::class.java)

    /**
     * Returns null for a null element, a missing containing file, a file that
     * getServiceAwareVirtualFile cannot map, or when no suitable service is found. Otherwise it
     * pairs the chosen service with the virtual file it was resolved for.
     */
    @JvmStatic
    fun getForElement(element: PsiElement?, useTypeEvaluationLocation: Boolean = false): VirtualFileAndTypeScriptService? {
        if (element == null) return null

        // When the type evaluation location lies in another file, the service is chosen by that location's file
        val location = if (useTypeEvaluationLocation)
            // getOriginalOrSelf maps a completion copy back to its original element, so the file
            // comparison below sees the real file.
            JSTypeEvaluationLocationProvider.getTypeEvaluationLocation()?.let { CompletionUtil.getOriginalOrSelf(it) }
        else
            null
        // Only a location in a different file takes this branch. A location in the same file falls
        // through to the per-file lookup, the same as when no location is set.
        if (location != null && location.containingFile != element.containingFile) {
            val elementFile = element.containingFile ?: return null
            val locationFile = location.containingFile ?: return null

            val elementServiceAwareVFC = getServiceAwareVirtualFile(element) ?: return null
            val elementVirtualFile = elementServiceAwareVFC.first
            val elementWasInjected = elementServiceAwareVFC.second

            val locationServiceAwareVFC = getServiceAwareVirtualFile(location) ?: return null
            val locationVirtualFile = locationServiceAwareVFC.first
            val locationWasInjected = locationServiceAwareVFC.second

            // The service is cached on the location's PSI file, so the element's own file does not
            // pick it. If either side was injected, the service must accept that side's file
            // through supportsInjectedFile, or the result is dropped.
            val typeScriptService = CachedValuesManager.getCachedValue(locationFile, PerLocationCacheData(locationVirtualFile, elementFile.project))
                ?.takeIf { (!elementWasInjected || it.supportsInjectedFile(elementFile)) && (!locationWasInjected || it.supportsInjectedFile(locationFile)) }

            // The location's service must still claim the element's file. For example, if the
            // location is in a.ts and its service does not handle b.ts, the result is null, with
            // no fallback to b.ts's own service.
            if (typeScriptService != null && typeScriptService.isServiceForFile(elementVirtualFile)) {
                return VirtualFileAndTypeScriptService(elementVirtualFile, typeScriptService)
            } else {
                return null
            }
        } else {
            val containingElement = element.containingFile ?: return null

            val serviceAwareVFC = getServiceAwareVirtualFile(containingElement) ?: return null
            val serviceAwareVirtualFile = serviceAwareVFC.first
            val wasInjected = serviceAwareVFC.second

            // The service is cached on the containing PSI file. The supportsInjectedFile check
            // sits outside the cache, so it runs on every call for injected files.
            val typeScriptService = CachedValuesManager.getCachedValue(containingElement, PerFileCacheData(serviceAwareVirtualFile, containingElement.project))
                ?.takeIf { !wasInjected || it.supportsInjectedFile(containingElement) }

            if (typeScriptService != null) {
                return VirtualFileAndTypeScriptService(serviceAwareVirtualFile, typeScriptService)
            } else {
                return null
            }
        }
    }
    /**
     * Files with PSI go through the cached ElementFileComputable2 path. Files without PSI are
     * searched again in a read action on each call.
     */
    @JvmStatic
    fun getForFile(project: Project, file: VirtualFile): TypeScriptService? {
        val psiFile = PsiManager.getInstance(project).findFile(file)
        if (psiFile != null) {
            return CachedValuesManager.getCachedValue(psiFile, ElementFileComputable2(project, file, TypeScriptService::class.java))
        } else if (file is VirtualFileWindow) {
            // An injected window without PSI is logged and then falls through to the null return.
            Logger.getInstance(TypeScriptServiceHolder::class.java).error("VirtualFileWindow is not expected here, injected files need to be handled explicitly")
        } else if (!JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(file)) {
            return ReadAction.compute<TypeScriptService?, Throwable>(ElementFileComputable4<TypeScriptService?, Throwable>(project, file, TypeScriptService::class.java))
        }
        return null
    }
    /**
     * Uses the same branching as getForFile but accepts only TypeScriptCompilerService instances,
     * because ElementFileComputable4 filters by class.
     */
    @JvmStatic
    fun getCompilerServiceForFile(project: Project, file: VirtualFile): TypeScriptCompilerService? {
        val instance = PsiManager.getInstance(project)
        val findFile = instance.findFile(file)
        return if (findFile != null) {
            CachedValuesManager.getCachedValue(findFile, ElementFileComputable2(project, file, TypeScriptCompilerService::class.java))
        } else if (file is VirtualFileWindow) {
            Logger.getInstance(TypeScriptServiceHolder::class.java).error("VirtualFileWindow is not expected here, injected files need to be handled explicitly")
            null
        } else if (!JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(file)) {
            ReadAction.compute<TypeScriptCompilerService?, Throwable>(ElementFileComputable4<TypeScriptCompilerService?, Throwable>(project, file, TypeScriptCompilerService::class.java))
        } else {
            null
        }
    }
}

/**
 * Cache provider for the same-file branch of getForElement. Its checks match
 * ElementFileComputable2, but it searches all TypeScript services with no class filter.
 */
private data class PerFileCacheData(val serviceAwareVirtualFile: VirtualFile, val project: Project) : CachedValueProvider<TypeScriptService?> {
    override fun compute(): CachedValueProvider.Result<TypeScriptService?> {
        val typeScriptService = when {
            serviceAwareVirtualFile is VirtualFileWindow -> {
                Logger.getInstance(TypeScriptServiceHolder::class.java).error("VirtualFileWindow is not expected here, injected files need to be handled explicitly")

                null
            }
            JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(serviceAwareVirtualFile) -> {
                null
            }
            else -> {
                // The first match wins. Because of short-circuiting, ensureServiceAvailable is
                // called only on services that claim the file, and a claiming service that cannot
                // be made available is skipped in favour of a later one.
                ReadAction.compute<TypeScriptService?, Throwable> { TypeScriptServiceHolder.getAllForProject(project).firstOrNull { it is TypeScriptService && it.isServiceForFile(serviceAwareVirtualFile) && it.ensureServiceAvailable() } }
            }
        }
        // A null result is cached too, so a file with no service is not searched again until the
        // PSI modification count changes.
        return CachedValueProvider.Result<TypeScriptService?>(typeScriptService, PsiModificationTracker.MODIFICATION_COUNT)
    }
}

/**
 * Runs the same search as PerFileCacheData for the type evaluation location's file. getForElement
 * then checks separately that the found service also claims the element's file.
 */
private data class PerLocationCacheData(val locationVirtualFile: VirtualFile, val project: Project) : CachedValueProvider<TypeScriptService?> {
    override fun compute(): CachedValueProvider.Result<TypeScriptService?> {
        val typeScriptService = when {
            locationVirtualFile is VirtualFileWindow -> {
                Logger.getInstance(TypeScriptServiceHolder::class.java).error("VirtualFileWindow is not expected here, injected files need to be handled explicitly")

                null
            }
            JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(locationVirtualFile) -> {
                null
            }
            else -> {
                ReadAction.compute<TypeScriptService?, Throwable> { TypeScriptServiceHolder.getAllForProject(project).firstOrNull { it is TypeScriptService && it.isServiceForFile(locationVirtualFile) && it.ensureServiceAvailable() } }
            }
        }
        return CachedValueProvider.Result<TypeScriptService?>(typeScriptService, PsiModificationTracker.MODIFICATION_COUNT)
    }
}

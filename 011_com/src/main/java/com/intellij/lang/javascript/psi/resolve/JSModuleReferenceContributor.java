/*
 * Defines an extension point whose contributors turn module path strings, such as import or
 * require specifiers, into references, together with static helpers that use those contributors.
 * getReferences keeps only the contributors applicable to the context and joins their references,
 * optionally adding a completion-only reference. resolveReferences resolves those references and
 * keeps the results of the highest-weight ones. getActualPath strips a loader prefix ending in '!'
 * and a '?' query from a path. getAllDependencies and the tracker classes supply cache
 * dependencies, and ApplicableExtensionsModificationTracker encodes which contributors apply as a
 * bitmask.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.javascript.JSModuleCompletionOnlyReference;
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.frameworks.modules.JSParentReference;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.stubs.StubIndexImpl;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.ID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface is used to create references to module resources
 *
 */
public interface JSModuleReferenceContributor {

  /** @noinspection unused*/
  ExtensionPointName<JSModuleReferenceContributor> EP_NAME = ExtensionPointName.create("JavaScript.moduleReferenceContributor");

  /**
   * {@link JSModuleBaseReference} should be used as a basic class for module references
   *
   * @implNote All references from module contributors must be hard ({@link PsiReference#isSoft()})
   */
  PsiReference @NotNull [] getAllReferences(@NotNull String unquotedEscapedText,
                                            @NotNull PsiElement context,
                                            int offset,
                                            @Nullable PsiReferenceProvider providerInstance
  );

  /**
   * @return extension-specific dependencies
   */
  default @NotNull Collection<?> getDependencies(@NotNull String unquoted, @NotNull PsiElement host) {
    return Collections.emptyList();
  }

  /**
   * Returns applicable lookup elements for the host PsiElement with typed unquotedEscapedText string.
   */
  @SuppressWarnings("unused")
  default @NotNull Collection<LookupElement> getLookupElements(@NotNull String unquotedEscapedText, @NotNull PsiElement host) {
    return Collections.emptyList();
  }

  /**
   * Returns whether this contributor extension is applicable to the given context element
   */
  boolean isApplicable(@NotNull PsiElement context);

  /** As {@link #resolveReferences(PsiElement, String)}, told whether the path comes from a CommonJS require; the same by default. */
  default @NotNull Collection<PsiElement> resolveReferences(@NotNull PsiElement context, @NotNull String path, boolean isCommonJS) {
    // By default the CommonJS flag is dropped, so contributors that do not override this overload
    // resolve require and import paths the same way.
    return resolveReferences(context, path);
  }

  /**
   * Passes offset 0 and no provider. If references of several weights resolve, only the results of
   * the highest weight are kept. For example, weights 1, 3 and 3 give the elements of the two
   * weight-3 references, and the weight-1 results are discarded.
   */
  default @NotNull Collection<PsiElement> resolveReferences(@NotNull PsiElement context, @NotNull String path) {
    PsiReference[] references = getAllReferences(path, context, 0, null);
    if (references.length == 0) {
      return ContainerUtil.emptyList();
    }
    List<PsiElement> result = new SmartList<>();
    // Starts at the lowest int so the first reference that resolves to anything always sets the
    // weight, however low it is.
    int maxWeight = Integer.MIN_VALUE;
    for (PsiReference reference : references) {
      Collection<PsiElement> current = resolveModuleReference(reference);
      // References that resolve to nothing are skipped and cannot raise maxWeight, so an
      // unresolved high-weight reference never hides a lower-weight match.
      if (!current.isEmpty()) {
        // References that are not JSModuleBaseReference get the contributor's default weight.
        int weight = reference instanceof JSModuleBaseReference
                     ? ((JSModuleBaseReference)reference).getWeight()
                     : getDefaultWeight();
        // Equal weights accumulate, while a strictly greater weight first clears the results
        // gathered so far.
        if (weight >= maxWeight) {
          if (weight > maxWeight) {
            result.clear();
            maxWeight = weight;
          }
          result.addAll(current);
        }
      }
    }
    return result;
  }

  /**
   * Used both as the weight of plain references in resolveReferences and as the sort key in
   * getSortedExtensions.
   */
  default int getDefaultWeight() {
    return JSModuleBaseReference.ModuleTypes.DEFAULT.weight();
  }

  /** The module name this contributor gives the module file or folder for an import at the configuration's place; null when it gives none. */
  default @Nullable JSModuleNameInfo getModuleInfo(@NotNull JSImportPathConfiguration configuration,
                                                   @NotNull VirtualFile moduleFileOrDirectory,
                                                   @NotNull VirtualFile resolvedModuleFile) {
    return null;
  }

  /** The module path this contributor gives the module file or folder when imported from the context; null when it gives none. */
  default @Nullable String getModulePath(@NotNull PsiElement context,
                                         @NotNull VirtualFile moduleFileOrDirectory,
                                         @NotNull VirtualFile resolvedModuleFile) {
    return null;
  }

  /**
   * Returns additional import descriptors for the given base descriptor.
   */
  default @NotNull List<JSImportDescriptor> getAdditionalDescriptors(@NotNull JSImportPathConfiguration configuration,
                                                                     @NotNull JSImportDescriptor baseDescriptor) {
    return Collections.emptyList();
  }

  /**
   * @deprecated  Use {@link #getAllReferences(String, PsiElement, int, PsiReferenceProvider)}
   */
  @Deprecated(forRemoval = true)
  default PsiReference @NotNull [] getCommonJSModuleReferences(@NotNull String unquotedEscapedText,
                                                       @NotNull PsiElement host,
                                                       int offset,
                                                       @Nullable PsiReferenceProvider providerInstance
  ) {
    return getAllReferences(unquotedEscapedText, host, offset, providerInstance);
  }

  static PsiReference @NotNull [] getReferences(@NotNull String unquoted,
                                                @NotNull PsiElement context,
                                                int offset,
                                                @Nullable PsiReferenceProvider providerInstance) {
    // Uses the extensions ordered by descending default weight, so references from heavier
    // contributors come first in the returned array.
    return getReferences(unquoted, context, offset, providerInstance, getSortedExtensions());
  }

  static PsiReference @NotNull [] getReferences(@NotNull String unquoted,
                                                @NotNull PsiElement context,
                                                int offset,
                                                @Nullable PsiReferenceProvider providerInstance,
                                                @NotNull Collection<? extends JSModuleReferenceContributor> extensions) {
    return getReferences(unquoted, context, offset, providerInstance, extensions, true);
  }

  /**
   * Finds all module references for the incoming text from
   * provided {@param extensions} which support the {@param context}.
   * If {@param addCompletionReference} equals to {@code true},
   * a {@link JSModuleCompletionOnlyReference} reference is appended.<br>
   *
   * Caution: Any reference added into array must be hard ({@link PsiReference#isSoft()}),
   * the only exception is {@link JSModuleCompletionOnlyReference}
   */
  static PsiReference @NotNull [] getReferences(@NotNull String unquoted,
                                                @NotNull PsiElement context,
                                                int offset,
                                                @Nullable PsiReferenceProvider providerInstance,
                                                @NotNull Collection<? extends JSModuleReferenceContributor> extensions,
                                                boolean addCompletionReference) {
    // Contributors are asked about applicability once here, and only the applicable ones are
    // passed on to the completion-only reference below.
    List<? extends JSModuleReferenceContributor> contributors = ContainerUtil.filter(extensions, el -> el.isApplicable(context));
    // With no applicable contributor, the result is empty and no completion-only reference is
    // added, whatever addCompletionReference says.
    if (contributors.isEmpty()) {
      return PsiReference.EMPTY_ARRAY;
    }
    List<PsiReference> result = new SmartList<>();
    for (JSModuleReferenceContributor contributor : contributors) {
      PsiReference[] references = contributor.getAllReferences(unquoted, context, offset, providerInstance);
      ContainerUtil.addAll(result, references);
    }
    // Runs before the completion-only reference is appended, because that reference is the one
    // allowed exception to the hard-reference rule.
    checkReferencesAreHard(result);
    if (addCompletionReference) {
      // The final argument tells the completion reference whether any contributor produced a real
      // reference.
      result.add(new JSModuleCompletionOnlyReference(unquoted, context, offset, contributors, result.isEmpty()));
    }
    // The list is empty here only when addCompletionReference is false and no contributor returned
    // references.
    return result.isEmpty() ? PsiReference.EMPTY_ARRAY : result.toArray(PsiReference[]::new);
  }

  /**
   * Shared logger, used by checkReferencesAreHard to report soft references.
   */
  Logger LOG = Logger.getInstance(JSModuleReferenceContributor.class);

  /**
   * The check only runs in unit-test mode. It reports each soft reference through LOG.error with
   * the reference's class and does not remove it.
   */
  private static void checkReferencesAreHard(@NotNull List<PsiReference> refs) {
    if (!refs.isEmpty() && ApplicationManager.getApplication().isUnitTestMode()) {
      for (PsiReference ref : refs) {
        if (ref.isSoft()) {
          LOG.error("All references from module contributors must be hard (isSoft=false). " +
                    "Incorrect reference: " + ref.getClass());
        }
      }
    }
  }

  static PsiReference[] getReferencesForStringLiteral(@Nullable JSLiteralExpression literalExpression,
                                                      @Nullable PsiReferenceProvider providerInstance) {
    // Unquoted literals, such as numbers, and a null literal give no references.
    if (literalExpression != null && literalExpression.isQuotedLiteral()) {
      String unquotedEscapedText = JSStringUtil.unquoteStringLiteralValue(literalExpression.getText());
      // The offset of 1 skips the opening quote, so the references' ranges line up with the
      // literal's text rather than with the unquoted string.
      return getReferences(unquotedEscapedText, literalExpression, /* account for quote char */1, providerInstance);
    }
    return PsiReference.EMPTY_ARRAY;
  }

  /**
   * Checks for cancellation first, since resolving may be slow.
   */
  static @NotNull Collection<PsiElement> resolveModuleReference(@Nullable PsiReference reference) {
    ProgressManager.checkCanceled();

    // Parent references, and file references that are not the last path segment, contribute
    // nothing. This way only the final segment of a path such as './a/b' counts as the resolved
    // module.
    if (reference instanceof JSParentReference || reference == null ||
        (reference instanceof FileReference && !((FileReference)reference).isLast())) {
      return ContainerUtil.emptyList();
    }
    if (reference instanceof PsiPolyVariantReference) {
      ResolveResult[] results = ((PsiPolyVariantReference)reference).multiResolve(false);

      List<PsiElement> toReturn = JSResolveResult.toElements(results);
      // If the first conversion yields no elements although resolve results exist, the results are
      // converted again with the flag set to false.
      if (toReturn.isEmpty() && results.length != 0) toReturn = JSResolveResult.toElements(results, false);
      return toReturn;
    }
    // For single-target references, a null from resolve() becomes an empty list.
    return ContainerUtil.createMaybeSingletonList(reference.resolve());
  }

  /**
   * Fast path: a path with neither '!' nor '?' is returned unchanged without building a Pair.
   */
  static @NotNull String getActualPathString(@NotNull String modulePath) {
    return modulePath.lastIndexOf('!') < 0 && modulePath.indexOf('?') < 0 ?
           modulePath : getActualPath(modulePath).second;
  }

  /**
   * Returns the start offset of the resource part together with the text between the last '!' and
   * the first '?' after it. For "css!./style.css?inline", the last '!' is at 3, so the start is 4;
   * the '?' is at 15, giving (4, "./style.css"). Without '!' the start is 0, and without '?' the
   * end is the string's length.
   */
  static @NotNull Pair<Integer, String> getActualPath(@NotNull String modulePath) {
    int resourcePathStartInd = modulePath.lastIndexOf('!');
    resourcePathStartInd = resourcePathStartInd >= 0 ? resourcePathStartInd + 1 : 0;
    // The '?' is searched only from the resource start, so a '?' inside the loader prefix does not
    // cut the path.
    int resourcePathEndInd = modulePath.indexOf('?', resourcePathStartInd);
    resourcePathEndInd = resourcePathEndInd >= 0 ? resourcePathEndInd : modulePath.length();
    String requiredModulePath = modulePath.substring(resourcePathStartInd, resourcePathEndInd);
    return Pair.create(resourcePathStartInd, requiredModulePath);
  }

  /**
   * Copies the registered list so sorting does not touch it. Sorting on the negated default weight
   * orders the extensions from highest to lowest weight, and List.sort is stable, so equal weights
   * keep their registration order.
   */
  static @NotNull Collection<JSModuleReferenceContributor> getSortedExtensions() {
    List<JSModuleReferenceContributor> contributors = new ArrayList<>(EP_NAME.getExtensionList());
    contributors.sort(Comparator.comparing(el -> -el.getDefaultWeight()));
    return contributors;
  }

  /**
   * @deprecated  use {@link #getReferences(String, PsiElement, int, PsiReferenceProvider, Collection)}
   */
  @Deprecated(forRemoval = true)
  static PsiReference @NotNull [] getReferences(@NotNull String unquoted,
                                                @NotNull PsiElement context,
                                                int offset,
                                                @Nullable PsiReferenceProvider providerInstance,
                                                boolean ignored) {
    // The boolean is ignored. The call is the same as the five-argument overload with sorted
    // extensions and adds the completion reference.
    return getReferences(unquoted, context, offset, providerInstance, getSortedExtensions());
  }

  /**
   * Collects the dependencies of every applicable contributor into a set, which removes
   * duplicates, then adds the shared ones below. Uses the registration order rather than the
   * sorted order.
   */
  static @NotNull Collection<?> getAllDependencies(@NotNull String unquoted, @NotNull PsiElement host) {
    HashSet<Object> deps = new HashSet<>();
    Project project = host.getProject();
    List<JSModuleReferenceContributor> extensions = EP_NAME.getExtensionList();
    for (JSModuleReferenceContributor extension : extensions) {
      if (extension.isApplicable(host)) {
        ContainerUtil.addAll(deps, extension.getDependencies(unquoted, host));
      }
    }
    // Invalidates when the virtual file system structure changes, such as files being added, moved
    // or deleted.
    deps.add(VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS);
    // Invalidates on project root changes.
    deps.add(ProjectRootManager.getInstance(host.getProject()));
    // Returns 1 in dumb mode and 0 otherwise, so entering or leaving dumb mode changes the count
    // and invalidates cached resolution.
    deps.add((ModificationTracker)() -> DumbService.isDumb(project) ? 1 : 0);
    // Invalidates when the set of contributors applicable to the host changes.
    deps.add(new ApplicableExtensionsModificationTracker(host));
    return deps;
  }

  /**
   * Returns the stub index modification tracker, or
   * {@link JSTypeUtils#getTypeInvalidationDependency()} in dumb mode.
   */
  static @NotNull Object getIndexModificationTracker(@NotNull PsiElement host, @NotNull StubIndexKey<?, ?> indexId) {
    // The per-index tracker is only available from StubIndexImpl outside dumb mode. In every other
    // case the type invalidation dependency is used instead.
    StubIndex instance = StubIndex.getInstance();
    if (instance instanceof StubIndexImpl && !DumbService.isDumb(host.getProject())) {
      return ((StubIndexImpl)instance).getIndexModificationTracker(indexId, host.getProject());
    }
    return JSTypeUtils.getTypeInvalidationDependency();
  }

  static @NotNull Object getFileBasedIndexModificationTracker(@NotNull PsiElement host, @NotNull ID<?, ?> indexId) {
    // In dumb mode the index stamp is not used, and the type invalidation dependency stands in.
    if (DumbService.isDumb(host.getProject())) {
      return JSTypeUtils.getTypeInvalidationDependency();
    }
    FileBasedIndex fileBasedIndex = FileBasedIndex.getInstance();
    // The lambda reads the stamp each time it is asked, so the returned tracker follows later
    // index changes rather than a stamp captured now.
    return (ModificationTracker)() -> fileBasedIndex.getIndexModificationStamp(indexId, host.getProject());
  }

  /**
   * Reports a bitmask built from the sorted extensions, with bit i set when the extension at
   * position i applies to the host. The count therefore changes whenever any contributor's
   * applicability changes.
   */
  final class ApplicableExtensionsModificationTracker implements ModificationTracker {

    private final @NotNull PsiElement myHost;

    ApplicableExtensionsModificationTracker(@NotNull PsiElement host) {myHost = host;}

    @Override
    public long getModificationCount() {
      // An invalid host gives -1, which no bitmask built here produces.
      if (!myHost.isValid()) return -1;
      int result = 0;
      int index = -1;
      for (JSModuleReferenceContributor extension : getSortedExtensions()) {
        index++;
        if (extension.isApplicable(myHost)) {
          // For example, if the extensions at positions 0 and 2 apply, the count is 1 + 4 = 5.
          result += 1 << index;
        }
      }
      return result;
    }
  }
}

/*
 * Flags triple-slash-style reference comments in in-project TypeScript files when the referenced
 * files reach TypeScript files outside the project scope. For each JSFile, the list of included
 * TypeScript files outside the project is computed once and cached on the file. That cache is
 * invalidated when the file or any of those outside files changes. checkReferences uses the cached
 * check as a cheap gate, then matches the comment against the reference-path pattern and resolves
 * its references. If a resolved TypeScript file is outside the project or has outside references
 * of its own, an error with a library quick fix is reported.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptReferenceContributor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.validation.JSAnnotatorProblemReporter;
import com.intellij.lang.typescript.intentions.TypeScriptReferencesLibraryFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.include.FileIncludeManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptReferencePathValidatorImpl implements TypeScriptReferencePathValidator {

  /**
   * Shared instance; the class holds no per-file state, since the cached lists live on each JSFile
   * under the key below.
   */
  public static final TypeScriptReferencePathValidator INSTANCE = new TypeScriptReferencePathValidatorImpl();

  /**
   * Key under which each JSFile stores its cached list of out-of-project TypeScript includes.
   */
  private static final Key<ParameterizedCachedValue<List<VirtualFile>, JSFile>> OUT_OF_PROJECT_REFERENCES_KEY = Key.create("TS.FILES.OUT.OF.PROJECT.REFS");

  private static final ParameterizedCachedValueProvider<List<VirtualFile>, JSFile> OUT_OF_PROJECT_REFERENCES_PROVIDER =
    new ParameterizedCachedValueProvider<List<VirtualFile>, JSFile>() {
      @Nullable
      @Override
      public CachedValueProvider.Result<List<VirtualFile>> compute(final JSFile file) {
        Project project = file.getProject();
        // Asks the include manager for the files this file includes; both boolean flags are passed
        // straight through to it.
        VirtualFile[] includedFiles = FileIncludeManager.getManager(project).getIncludedFiles(file.getVirtualFile(), true, true);
        if (includedFiles.length == 0) {
          // With no includes, the empty result depends only on the file itself, so editing the
          // file triggers a recompute.
          return CachedValueProvider.Result.create(ContainerUtil.<VirtualFile>emptyList(), file);
        }

        final GlobalSearchScope scope = GlobalSearchScope.allScope(project);
        List<VirtualFile> outOfProjectFiles = ContainerUtil.filter(includedFiles, new Condition<VirtualFile>() {
          @Override
          public boolean value(VirtualFile file) {
            // Keeps a file only when the project's all-scope rejects it and its file type is one
            // of the TypeScript types, so outside non-TypeScript includes are dropped.
            return !scope.accept(file) && TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(file.getFileType());
          }
        });
        // Dependencies are the file plus every outside file, so the capacity is size + 1; a change
        // in any of them drops the cached list.
        ArrayList<Object> depends = ContainerUtil.newArrayListWithCapacity(outOfProjectFiles.size() + 1);
        depends.add(file);
        depends.addAll(outOfProjectFiles);
        return CachedValueProvider.Result.create(outOfProjectFiles, depends);
      }
    };

  @Override
  public boolean hasOutOfProjectReferences(@NotNull JSFile file) {
    // Reads the cached list, so repeated calls during annotation do not re-query the include
    // manager.
    return !getOutOfProjectReferences(file).isEmpty();
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getOutOfProjectReferences(@NotNull JSFile file) {
    // The fourth argument turns off value tracking, and the file is handed to the provider as its
    // parameter.
    List<VirtualFile> list = CachedValuesManager.getManager(file.getProject())
      .getParameterizedCachedValue(file, OUT_OF_PROJECT_REFERENCES_KEY, OUT_OF_PROJECT_REFERENCES_PROVIDER, false, file);
    // A null from the cache is turned into an empty list so callers can call isEmpty without a
    // check.
    if (list == null) list = ContainerUtil.emptyList();
    return list;
  }

  @Override
  public void checkReferences(@NotNull PsiComment comment, @NotNull AnnotationHolder holder) {
    final PsiElement parent = comment.getParent();
    // Only comments whose direct parent is the file, meaning top-level comments, are checked.
    if (!(parent instanceof JSFile)) return;

    JSFile file = (JSFile) parent;
    // Cheap cached gate that runs before the regex match and reference resolution.
    if (!hasOutOfProjectReferences(file)) return;

    GlobalSearchScope scope = GlobalSearchScope.allScope(comment.getProject());
    // Files that are themselves outside the project are never annotated.
    if (!scope.accept(((JSFile)parent).getVirtualFile())) return;

    Matcher matcher = TypeScriptReferenceContributor.TYPESCRIPT_REFERENCE_PATH.matcher(comment.getText());
    // The entire comment text must match the reference-path pattern, not just a part of it.
    if (!matcher.matches()) return;

    boolean valid = true;
    for (PsiReference reference : comment.getReferences()) {
      PsiElement resolve = reference.resolve();
      // Only targets that are TypeScript JSFiles count; unresolved references and other targets
      // are skipped.
      if (resolve instanceof JSFile && DialectDetector.isTypeScript(resolve)) {
        JSFile resolvedFile = (JSFile) resolve;
        // A target fails if it is outside the project or if it transitively includes outside
        // files; the first failure stops the loop.
        if (!scope.accept(resolvedFile.getVirtualFile()) || hasOutOfProjectReferences(resolvedFile)) {
          valid = false;
          break;
        }
      }
    }

    if (!valid) createErrorAnnotationWithQuickFix(file, comment, holder);
  }

  public void createErrorAnnotationWithQuickFix(@NotNull JSFile file,
                                                @NotNull PsiComment host,
                                                @NotNull AnnotationHolder holder) {
    Collection<VirtualFile> files = getOutOfProjectReferences(file);
    // Precondition: callers reach this only after hasOutOfProjectReferences returned true, and the
    // assert is checked only when assertions are enabled.
    assert !files.isEmpty();

    // The error is placed on the whole comment, and the quick fix gets the same comment.
    new JSAnnotatorProblemReporter(holder).registerGenericError(host, "The reference includes files outside the project",
                                                                new TypeScriptReferencesLibraryFix(host));
  }
}

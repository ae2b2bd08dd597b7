/*
 * Resolves and completes JavaScript module import paths as file references, layering Node-style
 * rules on the generic file reference. Each resolved JS file is swapped for its
 * canonical-preferred counterpart, and directories resolve either to index files or, when they
 * hold package.json, through an npm search processor. A synthetic item lets a scoped segment such
 * as "@babel" inside an "@types" directory reach its "babel__" children. Binding first tries a
 * rewrite for extended completion, and otherwise falls back to the base logic or to a
 * JSReferencePathUpdater.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.JSFileReference;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.reference.NodeFileModulePsiReferenceBase;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.SyntheticFileSystemItem;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceHelper;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.PsiFileSystemItemUtil;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.search.PsiFileSystemItemProcessor;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModuleReferenceBase extends JSFileReference {
  public JSModuleReferenceBase(String text,
                               int index,
                               TextRange textRange,
                               @NotNull FileReferenceSet fileReferenceSet) {
    super(text, index, textRange, fileReferenceSet);
  }

  public JSModuleReferenceBase(String text,
                               int index,
                               TextRange textRange,
                               @NotNull FileReferenceSet fileReferenceSet,
                               String[] implicitExtensions) {
    super(text, index, textRange, fileReferenceSet, implicitExtensions);
  }

  @Override
  @NotNull
  protected ResolveResult[] innerResolve(boolean caseSensitive, @NotNull PsiFile containingFile) {
    // The array returned by super is edited in place. Only JSFile results with a virtual file are
    // checked, and a result is swapped only when a PSI directory or file exists for the preferred
    // virtual file.
    final ResolveResult[] results = super.innerResolve(caseSensitive, containingFile);
    for (int i = 0; i < results.length; i++) {
      final JSFile file = ObjectUtils.tryCast(results[i].getElement(), JSFile.class);
      final VirtualFile vFile = file != null ? file.getVirtualFile() : null;
      if (vFile == null) {
        continue;
      }
      final VirtualFile preferredVFile = getCanonicalPreferredFile(file.getProject(), vFile);
      if (!vFile.equals(preferredVFile)) {
        final PsiManager psiManager = file.getManager();
        final PsiElement preferredTarget = preferredVFile.isDirectory() ? psiManager.findDirectory(preferredVFile)
                                                                        : psiManager.findFile(preferredVFile);

        if (preferredTarget != null) {
          results[i] = new PsiElementResolveResult(preferredTarget);
        }
      }
    }
    return results;
  }

  @Override
  protected Object createLookupItem(PsiElement candidate) {
    // A directory whose direct parent is named node_modules gets a Node module lookup element
    // keyed by its own name. Every other candidate uses the generic JS module lookup element.
    if (candidate instanceof PsiDirectory) {
      PsiDirectory dir = (PsiDirectory)candidate;
      PsiDirectory parentDir = dir.getParent();
      if (parentDir != null && "node_modules".equals(parentDir.getName())) {
        final VirtualFile contextFile = PsiUtilCore.getVirtualFile(getElement());
        final CompletionModuleInfo moduleInfo = new CompletionModuleInfo(dir.getName(), dir.getVirtualFile(), ModuleType.NODE_MODULES_DIR);
        return NodeFileModulePsiReferenceBase.createLookupElement(contextFile, moduleInfo, dir.getProject());
      }
    }
    return JSCompletionUtil.createLookupElementForJSModule(candidate);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    PsiElement result = processBindFromExtendedCompletion(element);
    if (result != null) {
      return result;
    }
    return super.bindToElement(element);
  }

  /**
   * Applies only when the reference text is exactly a file's name. With the absolute-path style it
   * uses the path from the default context. Otherwise it uses a path relative to the containing
   * file, adding "./" when that path lacks a leading dot, so "lib/a.js" becomes "./lib/a.js"
   * before the extension is trimmed. Returning null makes the caller fall back to super.
   */
  protected PsiElement processBindFromExtendedCompletion(@NotNull PsiElement element) {
    if (!isExtendedCompletion(element)) {
      return null;
    }

    PsiElement myElement = getElement();
    if (JSCodeStyleSettings.isUseAbsolutePath(myElement)) {
      String path = getPathFromDefaultContext(getFileReferenceSet(), element, false);
      if (path != null) {
        return trimPathExtension(path);
      }
    }
    else if (element instanceof PsiFile) {
      PsiFile containingFile = myElement.getContainingFile();
      String relativePath = PsiFileSystemItemUtil.findRelativePath(containingFile, (PsiFile)element);
      if (relativePath != null) {
        if (!relativePath.startsWith(".")) {
          relativePath = "./" + relativePath;
        }
        return trimPathExtension(relativePath);
      }
    }
    return null;
  }

  private PsiElement trimPathExtension(String path) {
    // Drops whichever implicit extension findExtension reports, so "./lib/a.js" with ".js" found
    // becomes "./lib/a". The reference is then renamed to the trimmed text.
    final String[] exts = getSortedByLengthImplicitExtensions();
    final String ext = findExtension(path, exts);
    String trimmed = ext != null ? path.substring(0, path.length() - ext.length()) : path;
    return rename(trimmed);
  }

  /**
   * True only for a PsiFile whose name equals the whole path string and whose type is allowed. The
   * identity test against FileType.EMPTY_ARRAY treats that shared empty array as allowing any file
   * type.
   */
  private boolean isExtendedCompletion(@NotNull PsiElement element) {
    if (!(element instanceof PsiFile)) {
      return false;
    }
    PsiFile file = (PsiFile)element;
    final FileReferenceSet fileReferenceSet = getFileReferenceSet();
    final String pathString = fileReferenceSet.getPathString();
    if (!StringUtil.equals(pathString, file.getName())) {
      return false;
    }
    final FileType[] types = fileReferenceSet.getSuitableFileTypes();
    return types == FileType.EMPTY_ARRAY || ArrayUtil.contains(file.getFileType(), types);
  }

  @Override
  protected void innerResolveInContext(@NotNull String text,
                                       @NotNull PsiFileSystemItem context,
                                       Collection<ResolveResult> result,
                                       boolean caseSensitive) {
    // Normal resolution runs first, so the synthetic scope item is only added alongside its
    // results.
    super.innerResolveInContext(text, context, result, caseSensitive);
    innerResolveScopedPackagesInsideTypesModule(text, context, result);
  }

  private void innerResolveScopedPackagesInsideTypesModule(@NotNull String text,
                                                           @NotNull PsiFileSystemItem context,
                                                           @NotNull Collection<ResolveResult> result) {

    // For "@types/@babel/core", the non-last segment "@babel" resolved in a directory named
    // "@types" gets a synthetic item that stands for the scope.
    if (text.startsWith("@") && !isLast() && "@types".equals(context.getName())) {
      result.add(new PsiElementResolveResult(createFakeScopeFileElement(text, context)));
    }
  }

  @NotNull
  private SyntheticFileSystemItem createFakeScopeFileElement(@NotNull final String text,
                                                             @NotNull final PsiFileSystemItem context) {
    // For "@babel" the prefix is "babel__", so a child named "babel__core" is exposed under the
    // real name "core".
    final String containerNamePrefix = text.substring(1) + "__";

    // The synthetic item borrows the "@types" directory's virtual file and reports the segment
    // text as its name, so the next segment resolves through its filtered children.
    return new SyntheticFileSystemItem(getElement().getProject()) {
      @Override
      public PsiFileSystemItem getParent() {
        return context;
      }

      @Override
      public VirtualFile getVirtualFile() {
        return context.getVirtualFile();
      }

      @NotNull
      @Override
      public String getName() {
        return text;
      }

      @Override
      public boolean processChildren(PsiElementProcessor<PsiFileSystemItem> elementProcessor) {
        final PsiFileSystemItem parent = getParent();
        if (parent == null) {
          return true;
        }

        // Children without the prefix are skipped by returning true, which keeps iteration going.
        // A PsiFileSystemItemProcessor is asked through acceptItem using the stripped name. A
        // rejected child also returns true, while an accepted child goes to execute.
        return parent.processChildren(el -> {
          String elName = el.getName();
          if (elName.startsWith(containerNamePrefix)) {
            String realName = elName.substring(containerNamePrefix.length());
            if (elementProcessor instanceof PsiFileSystemItemProcessor) {
              if (((PsiFileSystemItemProcessor)elementProcessor).acceptItem(realName, el.isDirectory())) {
                return elementProcessor.execute(el);
              }
              else {
                return true;
              }
            }
            return elementProcessor.execute(el);
          }
          return true;
        });
      }
    };
  }

  @NotNull
  protected Collection<ResolveResult> getDirectIndexFiles(@NotNull final VirtualFile directoryFile) {
    List<ResolveResult> result = null;

    for (String extension : getImplicitExtensions()) {
      VirtualFile file = directoryFile.findChild("index" + extension);
      if (file == null) continue;

      PsiFile psiFile = getElement().getManager().findFile(file);
      if (psiFile == null) continue;

      PsiElementResolveResult resultElement = new PsiElementResolveResult(psiFile);
      if (result == null) {
        // When the first hit already stops processing, a singleton list is returned and no mutable
        // list is allocated.
        if (shouldStopImplicitExtensionProcessing(extension)) return Collections.singletonList(resultElement);
        result = ContainerUtil.newSmartList();
      }
      result.add(resultElement);

      if (shouldStopImplicitExtensionProcessing(extension)) return result;
    }
    return result == null ? ContainerUtil.emptyList() : result;
  }

  @NotNull
  @Override
  protected Collection<ResolveResult> resolveDirectory(@NotNull PsiFileSystemItem directory) {
    VirtualFile directoryFile = directory.getVirtualFile();
    // A directory without package.json resolves only to its index files. A directory with
    // package.json is delegated to the npm search processor.
    if (directoryFile.findChild("package.json") == null) {
      return getDirectIndexFiles(directoryFile);
    }
    NodeModuleDirectorySearchProcessor searchProcessor = getNodeModuleSearchProcessor();
    if (searchProcessor == null) {
      return ContainerUtil.emptyList();
    }
    return ContainerUtil.createMaybeSingletonList(JSExactFileReference.resolveForNpmPackages(directory, searchProcessor));
  }

  @Nullable
  protected NodeModuleDirectorySearchProcessor getNodeModuleSearchProcessor() {
    return null;
  }

  @NotNull
  @Override
  protected String fixLastNameForRename(@NotNull String beforeProcessing) {
    // Drops a trailing "/index" added by the base rename when the reference text did not end with
    // it and the node-resolution style is on. For example, "./lib/index" becomes "./lib", the 6
    // removed characters being "/index". If stripping would leave an empty string, as with
    // "/index", the unstripped text is kept.
    String superResult = super.fixLastNameForRename(beforeProcessing);
    if (!getText().endsWith("/index") && superResult.endsWith("/index")) {
      final PsiElement element = getElement();
      // Validity is checked before the code style settings for the element are read.
      if (element.isValid() && JSCodeStyleSettings.isUseNodeResolution(element)) {
        final String stripped = superResult.substring(0, superResult.length() - 6);
        return stripped.isEmpty() ? superResult : stripped;
      }
    }
    return superResult;
  }

  @NotNull
  public static VirtualFile getCanonicalPreferredFile(@NotNull Project project, @NotNull VirtualFile file) {
    VirtualFile canonicalFile;
    if (!file.equals(canonicalFile = file.getCanonicalFile()) && canonicalFile != null) {
      final ProjectFileIndex projectFileIndex = ProjectFileIndex.getInstance(project);
      if (projectFileIndex.isInContent(canonicalFile)) {
        return canonicalFile;
      }
      else if (projectFileIndex.isInContent(file)) {
        return file;
      }
      else if (projectFileIndex.isInLibrary(canonicalFile)) {
        return canonicalFile;
      }
      else if (projectFileIndex.isInLibrary(file)) {
        return file;
      }
      else {
        return canonicalFile;
      }
    }
    return file;
  }

  @Override
  protected Collection<PsiFileSystemItem> getContextsForBindToElement(VirtualFile curVFile,
                                                                      Project project,
                                                                      FileReferenceHelper helper) {
    // Binding always searches the reference set's default contexts. The current file and the
    // helper passed in are not used.
    return getFileReferenceSet().getDefaultContexts(); 
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element, boolean absolute) throws IncorrectOperationException {
    // The updater tries to rewrite the path for the target. A null result falls back to the base
    // binding with the same absolute flag.
    JSReferencePathUpdater updater = new JSReferencePathUpdater(this, element, absolute);
    PsiElement e = updater.bind();
    return e != null ? e : super.bindToElement(element, absolute);
  }
}

/*
 * Resolves one segment of a file path written in a JavaScript string literal, and rewrites that
 * segment when files are renamed or moved. Segments before the last resolve by plain name. The
 * last one also tries implicit extensions, in an order set by isPreferImplicitExtension, and only
 * when the first attempt adds no result. Directory hits go through resolveDirectory and
 * isAllowFolders. Rename and bind strip implicit extensions and keep a leading "./" on relative
 * paths. The base hooks supply no extensions, resolve no directories and allow no folders, so
 * subclasses override them.
 */
package com.intellij.javascript;

import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileReference extends FileReference implements JSModuleBaseReference {
  public JSFileReference(@NotNull String text,
                         int index,
                         @NotNull TextRange textRange,
                         @NotNull FileReferenceSet fileReferenceSet) {
    // The stored text is the unescaped literal value, so escape sequences in the source do not
    // reach path matching.
    super(fileReferenceSet, textRange, index, JSStringUtil.unescapeStringLiteralValue(text));
  }

  /**
   * False by default: the name as typed is tried first, and extensions only as a fallback.
   */
  protected boolean isPreferImplicitExtension() {
    return false;
  }

  /**
   * Empty by default, so innerResolveWithExtensions adds nothing until a subclass supplies
   * extensions.
   */
  public String @NotNull [] getImplicitExtensions() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    return JSTypeEngineEvaluation.performIsReferenceTo(this, element, () -> super.isReferenceTo(element));
  }

  @Override
  protected void innerResolveInContext(@NotNull String contextText,
                                       @NotNull PsiFileSystemItem context,
                                       @NotNull Collection<? super ResolveResult> result,
                                       boolean caseSensitive) {
    // Only the final segment gets extension handling; intermediate segments must name directories
    // exactly.
    if (!isLast()) {
      simpleInnerResolveInContext(contextText, context, result, caseSensitive);
    }
    else {
      // nothing was typed yet
      if (isAcceptableEmptyReference(contextText)) {
        innerResolveWithoutImplicitExtensions(contextText, context, result, caseSensitive);
      }
      else {
        // countBefore tells whether the first strategy found anything. For example, with
        // extensions {".js"} and text "util", the default order tries "util" first and tries
        // "util.js" only if that added no result.
        int countBefore = result.size();
        if (isPreferImplicitExtension()) {
          innerResolveWithExtensions(contextText, context, result, caseSensitive, getImplicitExtensions());
          if (countBefore == result.size()) {
            innerResolveWithoutImplicitExtensions(contextText, context, result, caseSensitive);
          }
        }
        else {
          innerResolveWithoutImplicitExtensions(contextText, context, result, caseSensitive);
          if (countBefore == result.size()) {
            innerResolveWithExtensions(contextText, context, result, caseSensitive, getImplicitExtensions());
          }
        }
      }
    }
  }

  protected void innerResolveWithExtensions(@NotNull String contextText,
                                            @NotNull PsiFileSystemItem context,
                                            @NotNull Collection<? super ResolveResult> result,
                                            boolean caseSensitive, String @NotNull [] extensions) {
    int countBefore = result.size();
    for (String ext : extensions) {
      // do not add the same ext twice
      if (!contextText.endsWith(ext)) {
        simpleInnerResolveInContext(contextText + ext, context, result, caseSensitive);
        // Stops at the first extension that yields a result, so the array order is the priority
        // order.
        if (countBefore != result.size()) {
          return;
        }
      }
    }
  }

  protected void innerResolveWithoutImplicitExtensions(@NotNull String contextText,
                                                       @NotNull PsiFileSystemItem context,
                                                       @NotNull Collection<? super ResolveResult> result,
                                                       boolean caseSensitive) {
    // Results go into a separate list first so that directory matches can be replaced before
    // anything reaches the caller's collection.
    Collection<ResolveResult> explicitResolveResult = new SmartList<>();
    simpleInnerResolveInContext(contextText, context, explicitResolveResult, caseSensitive);
    if (!explicitResolveResult.isEmpty()) {
      processExplicitResolveElements(explicitResolveResult, result);
    }
  }

  protected boolean isAcceptableEmptyReference(@NotNull String contextText) {
    return contextText.isEmpty() && !getFileReferenceSet().isEndingSlashNotAllowed();
  }

  protected final void simpleInnerResolveInContext(@NotNull String contextText,
                                                   @NotNull PsiFileSystemItem context,
                                                   @NotNull Collection<? super ResolveResult> result,
                                                   boolean caseSensitive) {
    // Calls FileReference's plain name lookup directly. Calling this class's override here would
    // re-enter the extension logic.
    super.innerResolveInContext(contextText, context, result, caseSensitive);
  }

  protected void processExplicitResolveElements(@NotNull Collection<? extends ResolveResult> resolveResult, @NotNull Collection<? super ResolveResult> result) {
    for (ResolveResult resolveResultElement : resolveResult) {
      PsiElement element = resolveResultElement.getElement();
      // A directory is replaced by resolveDirectory's results. It is kept itself only when those
      // are empty and folders are allowed; with the base defaults, directory matches are dropped.
      if (element instanceof PsiFileSystemItem && ((PsiFileSystemItem)element).isDirectory()) {
        Collection<ResolveResult> newElements = resolveDirectory((PsiFileSystemItem)element);

        boolean newElementsExist = !newElements.isEmpty();

        if (newElementsExist) {
          result.addAll(newElements);
        }
        if (isAllowFolders() && !newElementsExist) {
          result.add(resolveResultElement);
        }
      }
      else {
        result.add(resolveResultElement);
      }
    }
  }

  protected @NotNull Collection<ResolveResult> resolveDirectory(@NotNull PsiFileSystemItem directory) {
    return ContainerUtil.emptyList();
  }

  protected boolean isAllowFolders() {
    return false;
  }

  @Override
  public @NotNull String getFileNameToCreate() {
    final String referenceText = getText();

    // A last segment without a dot borrows the containing file's extension. For example, "helper"
    // in main.ts becomes "helper.ts". If there is no file or virtual file, this falls back to the
    // superclass.
    if (!StringUtil.containsChar(referenceText, '.') && isLast()) {
      final PsiFile psiFile = getElement().getContainingFile();
      if (psiFile != null) {
        final VirtualFile virtualFile = psiFile.getVirtualFile();

        if (virtualFile != null) {
          return referenceText + '.' + virtualFile.getExtension();
        }
      }
    }

    return super.getFileNameToCreate();
  }

  @Override
  protected PsiElement rename(String newElementName) throws IncorrectOperationException {
    // Strip the implicit extension from the last part of the path.
    if (isLast()) {
      // Only the last segment can carry an implicit extension to strip.
      newElementName = fixLastNameForRename(newElementName);
    }

    return super.rename(fixRelativePath(newElementName));
  }

  protected @NotNull String fixLastNameForRename(@NotNull String newElementName) {
    return fixExtension(newElementName);
  }

  protected @NotNull String fixRelativePath(String newElementName) {
    if (!getFileReferenceSet().isAbsolutePathReference()) {
      FileReference firstReference = getFileReferenceSet().getReference(0);
      String firstText = firstReference.getText();
      // A path that started with "." or ".." keeps a relative form. For example, old "./a/b"
      // renamed to "c/d" becomes "./c/d", while a new name starting with ".." is left as is.
      if (("." .equals(firstText) || (firstText != null && firstText.startsWith(".."))) &&
          !newElementName.startsWith("..")) {
        // we start from this directory, add "./" in the beginning
        newElementName = "./" + newElementName;
      }
    }

    return newElementName;
  }

  protected @NotNull String fixExtension(@NotNull String newElementName) {
    return fixExtension(newElementName, getText());
  }

  protected @NotNull String fixExtension(@NotNull String newElementName, @NotNull String oldText) {
    String[] extensions = getSortedByLengthImplicitExtensions();
    String ext = JSFileReferencesUtil.findExtension(newElementName, extensions);
    String textExt = JSFileReferencesUtil.findExtension(oldText, extensions);
    // The && binds first. The name is stripped when it gains an implicit extension the old text
    // lacked, or when the old text had no dot at all. For example, with [".js"], old "utils" and
    // new "lib/utils.js" gives i=9, which yields "lib/utils".
    if (ext != null && textExt == null || oldText.indexOf('.') == -1) {
      int i = ext != null ? newElementName.length() - ext.length() : newElementName.lastIndexOf('.');
      if (i != -1) {
        // With no implicit extension matched, a dot counts as an extension only after the last
        // slash. For example, in "dir/a.b/c" i=5 and j=7, so the name stays unchanged.
        int j = ext != null ? -1 : newElementName.lastIndexOf('/');
        newElementName = i > j ? newElementName.substring(0, i) : newElementName;
      }
    }
    return newElementName;
  }

  public String @NotNull [] getSortedByLengthImplicitExtensions() {
    return JSFileReferencesUtil.getSortedExtensions(getImplicitExtensions());
  }

  @Override
  protected PsiElement fixRefText(String refText) {
    // The extension is stripped before the superclass writes the new text.
    return super.fixRefText(fixExtension(refText));
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element, boolean absolute) throws IncorrectOperationException {
    return bindToElement(element, absolute, isRelativeCommonPath());
  }

  protected PsiElement bindToElement(@NotNull PsiElement element, boolean absolute, boolean isRelativeCommonPath) throws IncorrectOperationException {
    // import from node_modules should not be updated
    if (isRelativeCommonPath || !JSFileReferencesUtil.checkReferencedFileFromNodeModules(element)) {
      // Relative paths bound without absolute go straight to the superclass. Other paths first try
      // the shortest path from the default contexts and rename to it if one is found.
      if (!isRelativeCommonPath || absolute) {
        String path = getPathFromDefaultContext(getFileReferenceSet(), element, absolute);
        if (path != null) {
          return rename(path);
        }
      }
      return super.bindToElement(element, absolute);
    }
    return getElement();
  }

  protected static @Nullable String getPathFromDefaultContext(@NotNull FileReferenceSet fileReferenceSet, @NotNull PsiElement element, boolean absolute) {
    Collection<PsiFileSystemItem> contexts = getDefaultResolveContextsForBind(fileReferenceSet, element);
    if (!contexts.isEmpty()) {
      Collection<VirtualFile> vFiles = ContainerUtil.map(contexts, fsi -> fsi.getVirtualFile());
      VirtualFile vDstFile = element instanceof PsiFileSystemItem ? ((PsiFileSystemItem)element).getVirtualFile() : null;
      String relativePath = JSFileReferencesUtil.getShortestPathInContexts(vDstFile, vFiles, true);
      if (relativePath != null) {
        // Absolute paths get a leading slash when the reference set requires one and the computed
        // path lacks it.
        if (absolute && fileReferenceSet.absoluteUrlNeedsStartSlash() && !relativePath.startsWith("/")) {
          relativePath = "/" + relativePath;
        }
        return relativePath;
      }
    }
    return null;
  }

  protected static @NotNull Collection<PsiFileSystemItem> getDefaultResolveContextsForBind(@NotNull FileReferenceSet fileReferenceSet, @NotNull PsiElement element) {
    Collection<PsiFileSystemItem> allContexts = fileReferenceSet.getDefaultContexts();
    FileReference firstReference = fileReferenceSet.getReference(0);
    PsiFileSystemItem resolveContext = firstReference.resolve();
    // When the first segment resolves to something other than the target, only its parent is used
    // as a base, and only if that parent is among the default contexts. Otherwise the empty list
    // makes getPathFromDefaultContext return null.
    if (resolveContext != null && resolveContext != element) {
      PsiFileSystemItem allowedContext = resolveContext.getParent();
      return allContexts.contains(allowedContext) ? ContainerUtil.createMaybeSingletonList(allowedContext) : ContainerUtil.emptyList();
    }
    // Copied into a LinkedHashSet, keeping the default contexts in their original order.
    return new LinkedHashSet<>(allContexts);
  }

  public boolean isRelativeCommonPath() {
    String fullLibPath = getFileReferenceSet().getPathString();
    // A leading "." covers both "./" and "../" paths.
    return fullLibPath.startsWith(".");
  }
}

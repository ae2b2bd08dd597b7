/*
 * Resolves one segment of a file path written in a string literal, and for the last segment also
 * tries appending implicit extensions such as ".ts" or ".js", in an order set by
 * isPreferImplicitExtension. Intermediate segments resolve by exact name through the base
 * FileReference, while directory hits on the last segment pass through the resolveDirectory and
 * isAllowFolders hooks. On rename and rebinding, the new name loses an implicit extension when the
 * old text had none, and relative paths keep a leading "./". Static helpers find and strip
 * extensions, and the order of the extension array decides which match wins.
 */
package com.intellij.javascript;

import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.CssElement;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileReference extends FileReference implements JSModuleBaseReference {

  /**
   * Order matters: findImplicitExtension returns the first entry that matches case-insensitively,
   * so "a.d.ts" yields ".d.ts" rather than ".ts". Resolution also tries the entries in this order
   * and, by default, stops at the first one that finds something.
   */
  public static final String[] IMPLICIT_EXTENSIONS = {".coffee", ".d.ts", ".d.tsx", ".ts", ".tsx", ".jsx", ".es6", ".js.flow", ".js", ".json", ".node", ".vue", ".mjs"};
  /**
   * The given extensions, plus the containing file's own extension appended last when it is
   * missing; see withCurrentFileExtension.
   */
  private final String[] myImplicitExtensions;

  public JSFileReference(String text, int index, TextRange textRange, @NotNull FileReferenceSet fileReferenceSet) {
    this(text, index, textRange, fileReferenceSet, IMPLICIT_EXTENSIONS);
  }

  public JSFileReference(String refText, int textIndex, TextRange textRange, @NotNull FileReferenceSet fileReferenceSet, String[] implicitExtensions) {
    // The literal text is unescaped before the base class stores it, so escape sequences in the
    // source resolve as the characters they denote.
    super(fileReferenceSet, textRange, textIndex, JSStringUtil.unescapeStringLiteralValue(refText));
    myImplicitExtensions = withCurrentFileExtension(implicitExtensions, fileReferenceSet.getElement());
  }

  /**
   * Hook: false means the exact name is tried first and implicit extensions are used only as a
   * fallback.
   */
  protected boolean isPreferImplicitExtension() {
    return false;
  }

  @Override
  protected void innerResolveInContext(@NotNull String referenceText,
                                       @NotNull PsiFileSystemItem context,
                                       Collection<ResolveResult> results,
                                       boolean caseSensitive) {
    // Only the last segment gets extension handling; earlier segments are resolved by exact name.
    if (!isLast()) {
      simpleInnerResolveInContext(referenceText, context, results, caseSensitive);
      return;
    }

    // An empty last segment, as in a path ending with a slash, resolves through the directory path
    // unless the reference set forbids a trailing slash.
    if (isAcceptableEmptyReference(referenceText)) {
      innerResolveWithoutImplicitExtensions(referenceText, context, results, caseSensitive);
      return;
    }

    // Results may already hold entries from other contexts, so growth past this snapshot is the
    // only sign that an attempt succeeded.
    int size = results.size();

    // The preferred strategy runs first and the other runs only if nothing was added. Example with
    // defaults: "util", where util is a directory and util.js a file; the directory is dropped (no
    // resolveDirectory output, folders not allowed), results don't grow, so "util.js" is tried.
    if (isPreferImplicitExtension()) {
      innerResolveWithExtensions(referenceText, context, results, caseSensitive, getImplicitExtensions(), size);
      if (size == results.size()) {
        innerResolveWithoutImplicitExtensions(referenceText, context, results, caseSensitive);
      }
    }
    else {
      innerResolveWithoutImplicitExtensions(referenceText, context, results, caseSensitive);
      if (size == results.size()) {
        innerResolveWithExtensions(referenceText, context, results, caseSensitive, getImplicitExtensions(), size);
      }
    }
  }

  /**
   * Extensions the text already ends with are skipped, so "a.js" is never looked up as "a.js.js";
   * this check is case-sensitive, unlike findExtension. Since size is the count before the loop,
   * with the default stop hook the loop breaks at the first extension that added results.
   */
  protected final void innerResolveWithExtensions(@NotNull String referenceText,
                                            @NotNull PsiFileSystemItem context,
                                            Collection<ResolveResult> results,
                                            boolean caseSensitive,
                                            @NotNull String[] extensions,
                                            int size) {
    for (String extension : extensions) {
      if (!referenceText.endsWith(extension)) {
        simpleInnerResolveInContext(referenceText + extension, context, results, caseSensitive);
        if (size != results.size()) {
          filterImplicitElementsResolveInContext(referenceText, context, results, caseSensitive);
        }
        if (size != results.size() && shouldStopImplicitExtensionProcessing(extension)) break;
      }
    }
  }

  protected void innerResolveWithoutImplicitExtensions(@NotNull String referenceText,
                                                       @NotNull PsiFileSystemItem context,
                                                       Collection<ResolveResult> results,
                                                       boolean caseSensitive) {
    // Candidates are gathered apart from results so that directory hits can be replaced by their
    // resolveDirectory output.
    final Collection<ResolveResult> candidates = ContainerUtil.newSmartList();
    simpleInnerResolveInContext(referenceText, context, candidates, caseSensitive);
    if (!candidates.isEmpty()) {
      processDefaultResolveElements(candidates, results);
    }
  }

  /**
   * Hook: true stops after the first extension that produced results; false would keep collecting
   * matches for later extensions.
   */
  protected boolean shouldStopImplicitExtensionProcessing(@NotNull String currentExtension) {
    return true;
  }

  protected boolean isAcceptableEmptyReference(@NotNull String refText) {
    return refText.isEmpty() && !getFileReferenceSet().isEndingSlashNotAllowed();
  }

  /**
   * Accumulates PsiElement resolve results based on assumption that refText is complete filename (we already appended implicit extension)
   * @param refText filename to resolve
   * @param results accumulator
   */
  protected final void simpleInnerResolveInContext(@NotNull String refText,
                                                   @NotNull PsiFileSystemItem context,
                                                   Collection<ResolveResult> results,
                                                   boolean caseSensitive) {
    // Plain lookup of the exact name with no extension logic; matches are appended to results.
    super.innerResolveInContext(refText, context, results, caseSensitive);
  }

  /**
   * Hook, empty by default: called after an extension lookup grew results, with the text as
   * written and without the appended extension.
   */
  protected void filterImplicitElementsResolveInContext(final String text, final PsiFileSystemItem context, Collection<ResolveResult> result, boolean caseSensitive) {
  }

  protected String[] getImplicitExtensions() {
    return myImplicitExtensions;
  }

  /**
   * Non-directory candidates pass through unchanged. A directory is replaced by whatever
   * resolveDirectory returns, and it is kept only when that is empty and isAllowFolders is true;
   * otherwise it is dropped.
   */
  protected final void processDefaultResolveElements(@NotNull Collection<? extends ResolveResult> candidates,
                                                     @NotNull Collection<? super ResolveResult> results) {
    for (ResolveResult candidate : candidates) {
      final PsiElement element = candidate.getElement();
      if (element instanceof PsiFileSystemItem && ((PsiFileSystemItem)element).isDirectory()) {
        final Collection<ResolveResult> resolvedDirectoryElements = resolveDirectory((PsiFileSystemItem)element);
        final boolean hasNewElements = !resolvedDirectoryElements.isEmpty();
        if (hasNewElements) results.addAll(resolvedDirectoryElements);
        if (isAllowFolders() && !hasNewElements) {
          results.add(candidate);
        }
      }
      else {
        results.add(candidate);
      }
    }
  }

  @NotNull
  protected Collection<ResolveResult> resolveDirectory(@NotNull PsiFileSystemItem directory) { return ContainerUtil.emptyList(); }

  @SuppressWarnings("WeakerAccess")
  protected boolean isAllowFolders() {
    return false;
  }

  @Override
  @NotNull
  public String getFileNameToCreate() {
    String refText = getText();
    // A last segment with no dot takes the referring file's extension: "helper" referenced from
    // main.ts gives "helper.ts". In every other case the base class chooses the name.
    final boolean lastReferenceWithoutExtension = !StringUtil.containsChar(refText, '.') && isLast();

    if (lastReferenceWithoutExtension) {
      final PsiFile containingFile = getElement().getContainingFile();
      if (containingFile != null) {
        VirtualFile vFile = containingFile.getVirtualFile();
        if (vFile != null && vFile.getExtension() != null) {
          return refText + '.' + vFile.getExtension();
        }
      }
    }
    String fileNameToCreate = super.getFileNameToCreate();
    return fileNameToCreate;
  }

  @Override
  protected PsiElement rename(String newName) throws IncorrectOperationException {
    // The name is adjusted first so the rewritten text keeps the reference's extension and
    // relative style.
    return super.rename(fixNameForRename(newName));
  }

  @NotNull
  protected String fixNameForRename(@NotNull String newName) {
    // Only the last segment may lose an implicit extension; every segment gets the "./" rule.
    if (!isLast()) return fixRelativePath(newName);

    return fixRelativePath(fixExtension(newName));
  }

  /**
   * For a relative set whose first segment is "." or starts with "..", a new name not starting
   * with ".." gets "./" in front. Example: "lib/x" becomes "./lib/x", so the text still starts
   * with a dot segment.
   */
  private String fixRelativePath(String newName) {
    if (!getFileReferenceSet().isAbsolutePathReference()) {
      final FileReference firstRef = getFileReferenceSet().getReference(0);
      final String refText = firstRef.getText();
      if (
        (".".equals(refText) || refText != null && refText.startsWith("..")) && !newName.startsWith("..")
      ) {
        newName = "./" + newName;
      }
    }
    return newName;
  }

  protected String fixExtension(String newName) {
    return fixExtension(newName, getText());
  }

  /**
   * Trims the new name when the old text had no implicit extension but the new one does, or when
   * the old text had no dot at all. Examples: old "util", new "util2.js" gives "util2"; old "x",
   * new "readme.md" gives "readme"; old "x", new "dir.v2/file" is unchanged because the dot
   * precedes the last slash; old "a.js", new "b.ts" is unchanged.
   */
  protected String fixExtension(String newName, String endText) {
    final String[] sortedByLengthExtensions = getSortedByLengthImplicitExtensions();
    final String endImplicitExtension = findExtension(newName, sortedByLengthExtensions);
    final String ext = findExtension(endText, sortedByLengthExtensions);
    if ((endImplicitExtension != null && ext == null) || endText.indexOf('.') == -1) {
      int index =
        endImplicitExtension != null ? newName.length() - endImplicitExtension.length() : newName.lastIndexOf('.');
      if (index != -1) {
        final int slashPos = endImplicitExtension != null ? -1 : newName.lastIndexOf('/');
        newName = index > slashPos ? newName.substring(0, index) : newName;
      }
    }
    return newName;
  }

  @NotNull
  protected String[] getSortedByLengthImplicitExtensions() {
    // The clone keeps the sort from reordering the shared array, which may be IMPLICIT_EXTENSIONS
    // itself. Sorting longest first lets "x.d.ts" match ".d.ts" before ".ts".
    final String[] implicitExtensions = getImplicitExtensions().clone();
    Arrays.sort(implicitExtensions, Comparator.<String>comparingInt(String::length).reversed());
    return implicitExtensions;
  }

  @Override
  protected PsiElement fixRefText(String name) {
    // The base text-fixing step gets the same trimmed name as rename.
    return super.fixRefText(fixExtension(name));
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element, boolean absolute) throws IncorrectOperationException {
    // For a non-relative path whose target lies under a node_modules directory, the reference text
    // is left as it is.
    if (!isRelativeCommonPath() && checkReferencedFileFromNodeModules(element)) {
      return getElement();
    }

    // Non-relative paths, and any absolute binding, try a path computed from default contexts; the
    // base binding is the fallback when none is found.
    if (!isRelativeCommonPath() || absolute) {
      final String pathFromDefaultContext = getPathFromDefaultContext(getFileReferenceSet(), element, absolute);
      if (pathFromDefaultContext != null) return rename(pathFromDefaultContext);
    }

    return super.bindToElement(element, absolute);
  }

  /**
   * Asks JSFileReferencesUtil for the shortest path from any context to the target's file; a
   * target that is not a file system item passes null. When the set requires it, a leading slash
   * is added to absolute results. Returns null when there are no contexts or no path.
   */
  protected static String getPathFromDefaultContext(@NotNull FileReferenceSet fileReferenceSet, @NotNull PsiElement element, boolean absolute) {
    final Collection<PsiFileSystemItem> fileSystemItems = getDefaultResolveContextsForBind(fileReferenceSet, element);

    if (fileSystemItems.size() > 0) {
      final Collection<VirtualFile> candidatesFromRoots = fileSystemItems.stream().map(item -> item.getVirtualFile()).collect(Collectors.toList());
      final VirtualFile dstVFile = element instanceof PsiFileSystemItem ? ((PsiFileSystemItem)element).getVirtualFile() : null;
      final String pathBetweenFiles = JSFileReferencesUtil.getShortestPathInContexts(dstVFile, candidatesFromRoots, true);

      if (pathBetweenFiles != null) {
        return absolute && fileReferenceSet.absoluteUrlNeedsStartSlash() && !pathBetweenFiles.startsWith("/")
               ? "/" + pathBetweenFiles
               : pathBetweenFiles;
      }
    }
    return null;
  }

  /**
   * If the first segment resolves to something other than the target, only its parent is used, and
   * only when that parent is a default context, which narrows binding to the root the current path
   * starts from. Otherwise all default contexts are used, deduplicated in order.
   */
  @NotNull
  protected static Collection<PsiFileSystemItem> getDefaultResolveContextsForBind(@NotNull FileReferenceSet fileReferenceSet, @NotNull PsiElement element) {
    final Collection<PsiFileSystemItem> defaultResolveContexts = fileReferenceSet.getDefaultContexts();
    final FileReference firstRef = fileReferenceSet.getReference(0);
    final PsiFileSystemItem firstRefResolve = firstRef.resolve();

    if (firstRefResolve != null && firstRefResolve != element) {
      final PsiFileSystemItem parent = firstRefResolve.getParent();
      return
        (defaultResolveContexts.contains(parent) ? ContainerUtil.createMaybeSingletonList(parent) : ContainerUtil.<PsiFileSystemItem>emptyList());
    }

    return ContainerUtil.newLinkedHashSet(defaultResolveContexts);
  }

  /**
   * Any path starting with "." counts: "./a", "../a" and ".hidden/a" all qualify.
   */
  private boolean isRelativeCommonPath() {
    final String refText = getFileReferenceSet().getPathString();
    return refText.startsWith(".");
  }

  private static boolean checkReferencedFileFromNodeModules(@NotNull PsiElement element) {
    final VirtualFile vFile = PsiUtilCore.getVirtualFile(element);

    return vFile != null && JSLibraryUtil.hasDirectoryInPath(vFile, "node_modules", null);
  }

  @Contract("null, _ -> null")
  public static String findExtension(@Nullable String name, String[] extensions) {
    if (name == null) {
      return null;
    }
    for (String extension : extensions) {
      if (StringUtil.endsWithIgnoreCase(name, extension)) {
        return extension;
      }
    }
    return null;
  }

  @Contract("!null,_->!null")
  public static String getFileNameWithoutExtension(@Nullable String name, String[] extensions) {
    if (name == null) {
      return null;
    }
    String extension = findExtension(name, extensions);
    if (extension != null) {
      return name.substring(0, name.length() - extension.length());
    }
    return FileUtilRt.getNameWithoutExtension(name);
  }

  @Contract("null -> null")
  public static String findImplicitExtension(@Nullable String name) {
    return findExtension(name, IMPLICIT_EXTENSIONS);
  }

  /**
   * For a CSS element inside a file that is not a stylesheet file, the enclosing stylesheet
   * language's default extension is used; otherwise the extension of the containing file's name.
   * It is appended with a dot only when non-empty and absent, so "index.html" adds ".html";
   * otherwise the same array is returned.
   */
  public static String[] withCurrentFileExtension(String[] implicitExtensions, PsiElement element) {
    PsiFile file = element.getContainingFile();

    String extension;
    if (element instanceof CssElement && !(file instanceof StylesheetFile)) {
      CssStylesheet stylesheet = PsiTreeUtil.getParentOfType(element, CssStylesheet.class);
      LanguageFileType fileType = stylesheet != null ? stylesheet.getLanguage().getAssociatedFileType() : null;
      extension = fileType != null ? fileType.getDefaultExtension() : null;
    }
    else {
      extension = FileUtilRt.getExtension(file.getName());
    }
    if (!StringUtil.isEmpty(extension) && !ArrayUtil.contains("." + extension, implicitExtensions)) {
      implicitExtensions = ArrayUtil.append(implicitExtensions, "." + extension);
    }
    return implicitExtensions;
  }
}

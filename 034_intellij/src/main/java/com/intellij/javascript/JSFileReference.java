/*
 * Resolves one segment of a JavaScript module or file path to files, and rewrites the path text
 * when the target is renamed or moved. Segments before the last resolve by plain name. For the
 * last segment, innerResolveInContext tries the text as written and then the text plus each
 * implicit extension, or the reverse order when a subclass prefers extensions. Matches that are
 * directories pass through the resolveDirectory and isAllowFolders hooks before reaching the
 * result. The extension list is fixed per instance in the constructor, and rename, fixRefText and
 * bindToElement strip extensions or recompute a shortest path so the written reference keeps its
 * style.
 */
package com.intellij.javascript;

import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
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

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileReference extends FileReference implements JSModuleBaseReference {
  /**
   * Default extension list, tried in this order; with the default stop hook, the first extension
   * that yields a match wins, so ".d.ts" is tried before ".ts".
   */
  public static final String[] IMPLICIT_EXTENSIONS =
    new String[]{".coffee", ".d.ts", ".d.tsx", ".ts", ".tsx", ".jsx", ".es6", ".js.flow", ".js", ".json", ".node", ".vue", ".mjs"};
  /**
   * Computed once in the constructor from the given list plus the containing file's extension;
   * callers sort a copy of it, never this array itself.
   */
  private final String[] myImplicitExtensions;

  public JSFileReference(String text, int index, TextRange range, @NotNull FileReferenceSet fileReferenceSet) {
    this(text, index, range, fileReferenceSet, IMPLICIT_EXTENSIONS);
  }

  public JSFileReference(String refText, int index, TextRange range, @NotNull FileReferenceSet fileReferenceSet,
                         String[] implicitExtensions) {
    // The literal's escapes are removed before the text reaches path matching in FileReference.
    super(fileReferenceSet, range, index, JSStringUtil.unescapeStringLiteralValue(refText));
    myImplicitExtensions = withCurrentFileExtension(implicitExtensions, fileReferenceSet.getElement());
  }

  /**
   * Default false: the written text is resolved first and extensions are only a fallback.
   */
  protected boolean isPreferImplicitExtension() {
    return false;
  }

  @Override
  protected void innerResolveInContext(@NotNull String referenceText,
                                       @NotNull PsiFileSystemItem context,
                                       Collection<ResolveResult> result,
                                       boolean caseSensitive) {
    // Intermediate segments name directories, so they never receive an implicit extension.
    if (!isLast()) {
      simpleInnerResolveInContext(referenceText, context, result, caseSensitive);
    }
    else if (isAcceptableEmptyReference(referenceText)) {
      innerResolveWithoutImplicitExtensions(referenceText, context, result, caseSensitive);
    }
    else {
      // unless implicit extensions are preferred, the reference text is resolved as is first
      int originalSize = result.size();
      // originalSize is taken before either step, so each "size unchanged" check means only that
      // this step found nothing, whatever the collection held on entry.
      boolean preferImplicitExtension = isPreferImplicitExtension();
      if (preferImplicitExtension) {
        innerResolveWithExtensions(referenceText, context, result, caseSensitive, getImplicitExtensions(), originalSize);
        if (originalSize == result.size()) {
          innerResolveWithoutImplicitExtensions(referenceText, context, result, caseSensitive);
        }
      }
      else {
        innerResolveWithoutImplicitExtensions(referenceText, context, result, caseSensitive);
        if (originalSize == result.size()) {
          innerResolveWithExtensions(referenceText, context, result, caseSensitive, getImplicitExtensions(), originalSize);
        }
      }
    }
  }

  protected final void innerResolveWithExtensions(@NotNull String referenceText,
                                                  @NotNull PsiFileSystemItem context,
                                                  Collection<ResolveResult> result,
                                                  boolean caseSensitive,
                                                  @NotNull String[] extensions,
                                                  int originalSize) {

    // For segment "foo" this tries "foo.coffee", "foo.d.ts" and so on; text "foo.js" skips only
    // ".js", so "foo.js.coffee" is still tried.
    for (String extension : extensions) {
      if (!referenceText.endsWith(extension)) {
        String textWithExt = referenceText + extension;
        simpleInnerResolveInContext(textWithExt, context, result, caseSensitive);
        // Because the check is against the size on entry, once any extension matched, the filter
        // hook also runs after every later extension when processing does not stop.
        if (originalSize != result.size()) {
          filterImplicitElementsResolveInContext(referenceText, context, result, caseSensitive);
        }
        if (originalSize != result.size() && shouldStopImplicitExtensionProcessing(extension)) {
          break;
        }
      }
    }
  }

  /**
   * Resolves the reference text without implicit extensions. The result can be directory.
   *
   * @param referenceText reference text value
   * @param context       parent reference or default context
   * @param result        result to process results
   * @param caseSensitive true for case sensitive
   */
  protected void innerResolveWithoutImplicitExtensions(@NotNull String referenceText,
                                                       @NotNull PsiFileSystemItem context,
                                                       Collection<ResolveResult> result,
                                                       boolean caseSensitive) {
    // Candidates are collected apart from result so that directories can be replaced or dropped
    // before anything is added.
    Collection<ResolveResult> localCandidates = ContainerUtil.newSmartList();
    simpleInnerResolveInContext(referenceText, context, localCandidates, caseSensitive);
    if (!localCandidates.isEmpty()) {
      processDefaultResolveElements(localCandidates, result);
    }
  }

  /**
   * Override this method to allow or disallow resolving with implicit extensions
   *
   * @param currentExtension current extension
   * @return true for stop processing
   */
  protected boolean shouldStopImplicitExtensionProcessing(@NotNull String currentExtension) {
    return true;
  }

  /**
   * Override this method to resolve a reference to directory with file without implicit extension
   *
   * @param referenceText reference text
   * @return true for acceptable reference
   */
  protected boolean isAcceptableEmptyReference(@NotNull String referenceText) {
    // Only empty text qualifies, and only when the reference set allows a trailing slash.
    return referenceText.isEmpty() && !getFileReferenceSet().isEndingSlashNotAllowed();
  }

  protected final void simpleInnerResolveInContext(@NotNull String referenceText,
                                                   @NotNull PsiFileSystemItem context,
                                                   Collection<ResolveResult> result,
                                                   boolean caseSensitive) {
    // Calls FileReference's plain matching directly, skipping this class's override, so helpers
    // can resolve a name without recursing into the extension logic.
    super.innerResolveInContext(referenceText, context, result, caseSensitive);
  }

  /**
   * Hook for filtering elements in the {@code result} list after resolving with an implicit extension.
   */
  protected void filterImplicitElementsResolveInContext(String referenceText,
                                                        PsiFileSystemItem context,
                                                        Collection<ResolveResult> result,
                                                        boolean caseSensitive) {
  }

  public String[] getImplicitExtensions() {
    return myImplicitExtensions;
  }

  /**
   * Adds the candidates to the result, replacing directories with their resolved elements.
   *
   * @param candidates set of candidates to resolve
   * @param result     list with results
   */
  protected final void processDefaultResolveElements(@NotNull Collection<? extends ResolveResult> candidates,
                                                     @NotNull Collection<? super ResolveResult> result) {
    for (ResolveResult candidate : candidates) {
      PsiElement candidateElement = candidate.getElement();
      // With the default hooks (empty resolveDirectory, isAllowFolders false) a directory match is
      // dropped; plain resolution then adds nothing and the extension fallback runs.
      if (candidateElement instanceof PsiFileSystemItem && ((PsiFileSystemItem)candidateElement).isDirectory()) {
        Collection<ResolveResult> directoryResults = resolveDirectory((PsiFileSystemItem)candidateElement);
        boolean resolvedSuccessfully = !directoryResults.isEmpty();
        if (resolvedSuccessfully) {
          result.addAll(directoryResults);
        }
        if (isAllowFolders() && !resolvedSuccessfully) {
          result.add(candidate);
        }
      }
      else {
        result.add(candidate);
      }
    }
  }

  /**
   * Override this method for custom resolving directory
   *
   * @param psiFileSystemItem file system item
   * @return collection of elements after resolving the psi directory
   */
  @NotNull
  protected Collection<ResolveResult> resolveDirectory(@NotNull PsiFileSystemItem psiFileSystemItem) {
    return ContainerUtil.emptyList();
  }

  protected boolean isAllowFolders() {
    return false;
  }

  @NotNull
  @Override
  public String getFileNameToCreate() {
    String referenceText = getText();
    // For last segment "utils" inside "main.ts" the file to create is "utils.ts"; text with any
    // dot, or a file without a virtual file, falls back to FileReference's name.
    if (!StringUtil.containsChar(referenceText, '.') && isLast()) {
      // use the extension of the containing file
      PsiFile containingFile = getElement().getContainingFile();
      if (containingFile != null) {
        VirtualFile vFile = containingFile.getVirtualFile();
        if (vFile != null) {
          return referenceText + "." + vFile.getExtension();
        }
      }
    }
    return super.getFileNameToCreate();
  }

  @Override
  protected PsiElement rename(String newElementName) throws IncorrectOperationException {
    // Only the last segment has an extension to trim; earlier segments are directory names.
    if (isLast()) {
      newElementName = fixLastNameForRename(newElementName);
    }
    return super.rename(fixRelativePath(newElementName));
  }

  @NotNull
  protected String fixLastNameForRename(@NotNull String newElementName) {
    String fixedName = fixExtension(newElementName);
    return fixedName;
  }

  @NotNull
  private String fixRelativePath(String newElementName) {
    // Absolute references are left alone; for a relative one whose first segment is "." or starts
    // with "..", "lib/a" becomes "./lib/a", while "../a" stays as is.
    if (!getFileReferenceSet().isAbsolutePathReference()) {
      FileReference reference = getFileReferenceSet().getReference(0);
      String text = reference.getText();
      if (("." .equals(text) || text != null && text.startsWith(".."))
          && !newElementName.startsWith("..")) {
        newElementName = "./" + newElementName;
      }
    }
    return newElementName;
  }

  protected String fixExtension(String newFileName) {
    return fixExtension(newFileName, getText());
  }

  protected String fixExtension(String newFileName, String oldRefText) {
    // Longest-first order lets "bar.d.ts" match ".d.ts" rather than ".ts", so the whole suffix is
    // stripped.
    String[] implicitExtensions = getSortedByLengthImplicitExtensions();
    String implicitExtension = findExtension(newFileName, implicitExtensions);
    String oldImplicitExtension = findExtension(oldRefText, implicitExtensions);
    // && binds tighter than ||: trim when the new name has an implicit extension the old text
    // lacked, or when the old text has no dot at all. Old "foo", new "bar.ts" gives "bar"; old
    // "foo.ts", new "bar.ts" stays "bar.ts".
    if (implicitExtension != null && oldImplicitExtension == null || oldRefText.indexOf('.') == -1) {
      int extensionStartIndex = implicitExtension != null ? newFileName.length() - implicitExtension.length() : newFileName.lastIndexOf('.');
      if (extensionStartIndex != -1) {
        // With no implicit extension, a dot only counts after the last slash: old "foo", new
        // "dir.v1/bar" has dot 3 and slash 6, so nothing is cut.
        int dashIndex = implicitExtension != null ? -1 : newFileName.lastIndexOf('/');
        if (extensionStartIndex > dashIndex) {
          newFileName = newFileName.substring(0, extensionStartIndex);
        }
      }
    }
    return newFileName;
  }

  @NotNull
  protected String[] getSortedByLengthImplicitExtensions() {
    // Sorting a clone leaves the instance's array in its resolve order; ".js.flow" (8 chars) comes
    // first and ".ts" after ".d.ts".
    String[] implicitExtensions = getImplicitExtensions().clone();
    // consider 'foo.d.ts'
    Arrays.sort(implicitExtensions, Comparator.comparing(String::length).reversed());
    return implicitExtensions;
  }

  @Override
  protected PsiElement fixRefText(String newElementName) {
    // Unlike rename, this trims the extension whatever the segment's position.
    String newElementNameWithImplicitExt = fixExtension(newElementName);
    return super.fixRefText(newElementNameWithImplicitExt);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element, boolean absolutePath) throws IncorrectOperationException {
    return bindToElement(element, absolutePath, isRelativeCommonPath());
  }

  protected PsiElement bindToElement(@NotNull PsiElement element,
                                     boolean absolutePath,
                                     boolean isRelativeCommonPath) throws IncorrectOperationException {
    // Bare module specifiers whose target lies under any node_modules directory are left
    // unchanged; the element is returned as it is.
    if (!isRelativeCommonPath) {
      // link to module
      if (checkReferencedFileFromNodeModules(element)) return getElement();
    }

    // Non-relative paths, or any path when absolute is requested, are rewritten from the default
    // contexts; if no path is found, or for plain relative paths, FileReference binds as usual.
    if (!isRelativeCommonPath || absolutePath) {
      String path = getPathFromDefaultContext(getFileReferenceSet(), element, absolutePath);
      if (path != null) {
        return rename(path);
      }
    }
    return super.bindToElement(element, absolutePath);
  }

  protected static String getPathFromDefaultContext(@NotNull FileReferenceSet fileReferenceSet,
                                                    @NotNull PsiElement element,
                                                    boolean absolutePath) {
    Collection<PsiFileSystemItem> contexts = getDefaultResolveContextsForBind(fileReferenceSet, element);
    if (contexts.size() > 0) {
      // The path is measured from each context's directory, and the shortest one wins.
      Collection<VirtualFile> vfsContexts = ContainerUtil.map(contexts, item -> item.getVirtualFile());
      VirtualFile toFile = element instanceof PsiFileSystemItem ? ((PsiFileSystemItem)element).getVirtualFile() : null;
      String shortestPath = JSFileReferencesUtil.getShortestPathInContexts(toFile, vfsContexts, true);
      if (shortestPath != null) {
        // When an absolute URL needs a leading slash, "src/a" becomes "/src/a".
        if (absolutePath && fileReferenceSet.absoluteUrlNeedsStartSlash() && !shortestPath.startsWith("/")) {
          shortestPath = "/" + shortestPath;
          return shortestPath;
        }
        return shortestPath;
      }
    }
    return null;
  }

  /**
   * Returns contexts which is based on parent dir
   */
  @NotNull
  protected static Collection<PsiFileSystemItem> getDefaultResolveContextsForBind(@NotNull FileReferenceSet fileReferenceSet,
                                                                                  @NotNull PsiElement element) {
    // If the first segment resolves to something other than the target, only that item's parent is
    // used, and only when it is a default context; otherwise the empty list makes
    // getPathFromDefaultContext return null.
    Collection<PsiFileSystemItem> defaultContexts = fileReferenceSet.getDefaultContexts();
    FileReference firstReference = fileReferenceSet.getReference(0);
    PsiFileSystemItem resolvedContext = firstReference.resolve();
    if (resolvedContext != null && resolvedContext != element) {
      resolvedContext = resolvedContext.getParent();
      return defaultContexts.contains(resolvedContext)
             ? ContainerUtil.createMaybeSingletonList(resolvedContext)
             : ContainerUtil.emptyList();
    }
    // The first segment is unresolved or is the target itself, so every default context is used,
    // copied into an insertion-ordered set.
    return ContainerUtil.newLinkedHashSet(defaultContexts);
  }

  public boolean isRelativeCommonPath() {
    String pathString = getFileReferenceSet().getPathString();
    // Any text starting with a dot counts, so "./a", "../b" and ".hidden/c" are relative.
    return pathString.startsWith(".");
  }

  private static boolean checkReferencedFileFromNodeModules(@NotNull PsiElement element) {
    VirtualFile containingFile = PsiUtilCore.getVirtualFile(element);
    // True when any directory named node_modules is on the path of the element's file.
    return containingFile != null && JSLibraryUtil.hasDirectoryInPath(containingFile, "node_modules", null);
  }

  @Contract("null,_->null")
  public static String findExtension(@Nullable CharSequence path, String[] extensions) {
    if (path == null) {
      return null;
    }
    // Returns the first match in array order, ignoring case, so callers wanting ".d.ts" over ".ts"
    // must put longer extensions first.
    for (String ext : extensions) {
      if (StringUtilRt.endsWithIgnoreCase(path, ext)) {
        return ext;
      }
    }
    return null;
  }

  @Contract("!null,_->!null")
  public static String getFileNameWithoutExtension(@Nullable final String fileName, String[] extensions) {
    if (fileName == null) {
      return null;
    }
    // "index.d.ts" with ".d.ts" ahead of ".ts" gives "index"; with no listed match, only the last
    // extension is removed.
    final String withoutDeclarationSuffix = findExtension(fileName, extensions);
    return withoutDeclarationSuffix != null
           ? fileName.substring(0, fileName.length() - withoutDeclarationSuffix.length())
           : FileUtilRt.getNameWithoutExtension(fileName);
  }

  @Contract("null->null")
  public static String findImplicitExtension(@Nullable String str) {
    // Uses the default list unsorted; there ".d.ts" already precedes ".ts".
    return findExtension(str, IMPLICIT_EXTENSIONS);
  }

  public static String[] withCurrentFileExtension(String[] implicitExtensions, PsiElement element) {
    PsiFile containingFile = element.getContainingFile();
    String extension;
    // A CSS element inside a non-stylesheet file takes the default extension of its enclosing
    // stylesheet language's file type; any other element takes the extension of its containing
    // file's name.
    if (element instanceof CssElement && !(containingFile instanceof StylesheetFile)) {
      CssStylesheet stylesheet = PsiTreeUtil.getParentOfType(element, CssStylesheet.class);
      LanguageFileType associatedFileType = stylesheet != null ? stylesheet.getLanguage().getAssociatedFileType() : null;
      extension = associatedFileType != null ? associatedFileType.getDefaultExtension() : null;
    }
    else {
      extension = FileUtilRt.getExtension(containingFile.getName());
    }
    // The extension is appended with a leading dot only when it is non-empty and the array does
    // not already hold that exact bare string.
    if (!StringUtil.isEmpty(extension) && !ArrayUtil.contains(implicitExtensions, extension)) {
      return ArrayUtil.append(implicitExtensions, '.' + extension);
    }
    return implicitExtensions;
  }
}

/*
 * Resolves JavaScript-family module paths such as import specifiers to files, trying a fixed list
 * of implicit extensions on the final path segment before falling back to the bare name. Renames
 * and file creation keep the path's extension-less style, and calcRoot finds the directory above
 * the nearest package.json.
 */
package com.intellij.javascript;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class JSModuleReference extends FileReference implements JSModuleBaseReference {
  /**
   * Tried in this order and the first match wins, so for "foo" a "foo.ts" file is chosen over
   * "foo.d.ts" or "foo.js".
   */
  public static final String[] IMPLICIT_EXTENSIONS = {".coffee", ".ts", ".tsx", ".d.ts", ".js", ".jsx"};
  public static final String PACKAGE_JSON = "package.json";
  
  /**
   * Extensions tried on the last segment; the short constructor supplies IMPLICIT_EXTENSIONS.
   */
  private final String[] myImplicitExtensions;

  public JSModuleReference(String text, int index, TextRange range, @NotNull FileReferenceSet set) {
    this(text, index, range, set, IMPLICIT_EXTENSIONS);
  }

  public JSModuleReference(String text, int index, TextRange range, @NotNull FileReferenceSet set, String[] implicitExtensions) {
    super(set, range, index, text);
    myImplicitExtensions = implicitExtensions;
  }

  /**
   * Walks up parents until a directory holding package.json, then returns that directory's parent;
   * returns null when no ancestor has one.
   */
  public static VirtualFile calcRoot(VirtualFile curdir) {
    while(curdir != null && curdir.findChild(PACKAGE_JSON) == null) {
      curdir = curdir.getParent();
    }
    if (curdir != null) {
      return curdir.getParent();
    }
    return null;
  }

  @Override
  protected void innerResolveInContext(@NotNull String text, @NotNull PsiFileSystemItem context, Collection<ResolveResult> result, boolean
    caseSensitive) {
    // Count before resolving, so later checks see only results added by this call.
    int resultSize = result.size();
    final boolean lastReference = isLast();
    if (!lastReference) {
      super.innerResolveInContext(text, context, result, caseSensitive);
      return;
    }
    // An empty last segment resolves as-is when the set allows a trailing slash.
    if (text.isEmpty() && !getFileReferenceSet().isEndingSlashNotAllowed()) {
      super.innerResolveInContext(text, context, result, caseSensitive);
      return;
    }
    final String referenceText = getText();
    for (String ext : myImplicitExtensions) {
      // Each extension is tried only while nothing has matched yet and the text lacks that
      // extension already, e.g. "./util" tries "util.coffee", then "util.ts", and so on.
      if (resultSize == result.size() && StringUtil.endsWith(text, referenceText) && !StringUtil.endsWith(referenceText, ext)) {
        super.innerResolveInContext(referenceText + ext, context, result, caseSensitive);
      }
    }
    if (resultSize == result.size()) {
      super.innerResolveInContext(text, context, result, caseSensitive);
      Iterator<ResolveResult> it = result.iterator();
      // Steps past as many entries as existed before the call, so only this call's results are
      // filtered below.
      for (; it.hasNext() && resultSize > 0; resultSize--) {
        it.next();
      }
      if (!isAllowFolders()) {
        while (it.hasNext()) {
          ResolveResult resolveResult = it.next();
          if (resolveResult.getElement() instanceof PsiDirectory) it.remove();
        }
      }
    }
  }

  /**
   * Subclasses can return true to keep directories found by the bare-name lookup.
   */
  protected boolean isAllowFolders() {
    return false;
  }

  @NotNull
  @Override
  public String getFileNameToCreate() {
    String text = getText();
    // An extension-less last segment takes the containing file's extension, e.g. "helper" in
    // main.ts gives "helper.ts".
    if (!StringUtil.containsChar(text, '.') && isLast()) {
      final PsiFile file = getElement().getContainingFile();
      if (file != null) {
        final VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile != null && virtualFile.getExtension() != null) {
          final String filename = text + "." + virtualFile.getExtension();
          return filename;
        }
      }
    }
    return super.getFileNameToCreate();
  }

  @Override
  protected PsiElement rename(String newElementName) throws IncorrectOperationException {
    if (!isLast()) {
      return super.rename(newElementName);
    }
    newElementName = fixExtension(newElementName);
    // A relative path whose first segment is "." gets "./" put in front of the new name.
    if (!getFileReferenceSet().isAbsolutePathReference()) {
      final FileReference ref = getFileReferenceSet().getReference(0);
      if (".".equals(ref.getText())) {
        newElementName = "./" + newElementName;
      }
    }
    return super.rename(newElementName);
  }

  /**
   * When the current text has no dot, the new name loses everything from its last dot, e.g.
   * "a.d.ts" becomes "a.d".
   */
  private String fixExtension(String newElementName) {
    final String text = getText();
    if (text.indexOf('.') == -1) {
      final int i = newElementName.lastIndexOf('.');
      if (i != -1) {
        newElementName = newElementName.substring(0, i);
      }
    }
    return newElementName;
  }

  @Override
  protected PsiElement fixRefText(final String name) {
    return super.fixRefText(fixExtension(name));
  }
}

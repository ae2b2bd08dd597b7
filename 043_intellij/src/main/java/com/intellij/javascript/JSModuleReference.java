/*
 * Resolves one segment of a JavaScript module path whose file extension may be left out. Segments
 * before the last are tried as written. Each segment also tries its own text with each implicit
 * extension, by default ".js" and then ".coffee", until one resolves. Only then does the last
 * segment fall back to its bare text. calcRoot climbs from a directory to the nearest folder
 * holding package.json and returns that folder's parent. Renames and text fixes drop the new
 * name's extension when the current text has none, and a path that starts with "." keeps its "./".
 */
package com.intellij.javascript;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class JSModuleReference extends FileReference {
  /**
   * Default extensions, tried in this order.
   */
  private static final String[] IMPLICIT_EXTENSIONS = {".js", ".coffee"};

  static final String PACKAGE_JSON = "package.json";

  /**
   * Stored as given by the caller and appended to this segment's text during resolve.
   */
  private final String[] myImplicitExtensions;

  public JSModuleReference(final String text, final int index, final TextRange range, final FileReferenceSet fileReferenceSet) {
    this(text, index, range, fileReferenceSet, IMPLICIT_EXTENSIONS);
  }

  public JSModuleReference(final String text, final int index, final TextRange range, final FileReferenceSet fileReferenceSet, String[] implicitExtensions) {
    super(fileReferenceSet, range, index, text);
    myImplicitExtensions = implicitExtensions;
  }

  /**
   * Tries to detect a root to resolve modules contextually.
   * @param curdir some directory, most likely of file being resolved.
   * @return Root for modules' resolve.
   */
  public static VirtualFile calcRoot(final VirtualFile curdir) {
    VirtualFile dir = curdir;
    // The search starts with curdir itself and stops at the first directory that holds
    // package.json.
    while (dir != null && null == dir.findChild(PACKAGE_JSON)) {
      dir = dir.getParent();
    }
    // With package.json in /p/node_modules/m, the result is /p/node_modules; it is null when no
    // directory has the file or when that directory has no parent.
    return dir != null? dir.getParent() : null;
  }

  protected void innerResolveInContext(@NotNull final String text, @NotNull final PsiFileSystemItem context, final Collection<ResolveResult> result, final boolean caseSensitive) {
    // Size before resolving, compared later to see whether any step added a result.
    final int initial = result.size();
    // True when this segment is the final one of the whole path.
    final boolean last = getIndex() + 1 == getFileReferenceSet().getAllReferences().length; // we are in last ref

    if (!last) {
      // Segments before the last, such as directory names, are first resolved exactly as written.
      super.innerResolveInContext(text, context, result, caseSensitive);
    }
    final String myText = getText();
    for (String myImplicitExtension : myImplicitExtensions) {
      // An extension is tried only while nothing has resolved, only if the text ends with this
      // segment's text, and only if the segment lacks that extension; for "lib/util", "util.js" is
      // tried first and "util.coffee" only if that fails.
      if (initial == result.size() && text.endsWith(myText) && !myText.endsWith(myImplicitExtension)) {
        super.innerResolveInContext(myText + myImplicitExtension, context, result, caseSensitive);
      }
    }
    // The bare name is tried last, so "util.js" wins over a file named plain "util".
    if (last && initial == result.size()) { // nothing resolved
      super.innerResolveInContext(text, context, result, caseSensitive);
    }
  }

  @NotNull
  public String getFileNameToCreate() {
    String text = getText();
    // An extensionless last segment borrows the extension of the file holding the reference, e.g.
    // "helper" inside a .coffee file gives "helper.coffee".
    if (!StringUtil.containsChar(text, '.') && isLast()) {  // No extension && last
      final PsiFile psiFile = getElement().getContainingFile();
      if (psiFile != null) {
        final VirtualFile vFile = psiFile.getVirtualFile();
        if (vFile != null) {
          return text + "." + vFile.getExtension();
        }
      }
    }
    return super.getFileNameToCreate();
  }

  protected PsiElement rename(final String newName) throws IncorrectOperationException {
    String fixed = fixExtension(newName);

    if (!getFileReferenceSet().isAbsolutePathReference()) {
      final FileReference firstRef = getFileReferenceSet().getReference(0);
      // When the path's first segment is ".", the new text gets a "./" prefix so it stays an
      // explicit relative path.
      if (".".equals(firstRef.getText())) {
        fixed = "./" + fixed;
      }
    }

    return super.rename(fixed);
  }

  private String fixExtension(final String newName) {
    final String myText = getText();

    // correct extension: js <-> coffee <-> blank
    String fixed = newName;
    // The extension is stripped only when the current text contains no dot at all.
    if (myText.indexOf('.') == -1) { // we want no extension
      final int dotAt = fixed.lastIndexOf('.');
      if (dotAt != -1) { // newName is with extension, compensate
        // The cut is at the last dot, so "helpers.js" becomes "helpers" and "a.b.js" becomes
        // "a.b".
        fixed = fixed.substring(0, dotAt);
      }
    }
    return fixed;
  }

  @Override
  protected PsiElement fixRefText(String newText) {
    // Reference text fixes follow the same extension rule as renames.
    return super.fixRefText(fixExtension(newText));
  }
}

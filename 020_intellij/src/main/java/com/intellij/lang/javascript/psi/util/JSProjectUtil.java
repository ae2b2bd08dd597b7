/*
 * Static JavaScript PSI helpers: a modification tracker tied to the file system's structure count,
 * a test of whether an element belongs to library code, and a parser that turns a script URL into
 * a framework name and optional version using the external-library documentation bundle.
 */
package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.documentation.JSExternalLibraryDocBundle;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.webcore.ScriptingFrameworkDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSProjectUtil {

  /**
   * Its count follows ManagingFS's structure modification count, so values cached against it
   * become stale when that count moves.
   */
  public static final ModificationTracker FILE_SYSTEM_STRUCTURE_MODIFICATION_TRACKER = new ModificationTracker() {
    @Override
    public long getModificationCount() {
      return ManagingFS.getInstance().getStructureModificationCount();
    }
  };

  public static boolean isInLibrary(PsiElement element) {
    JSClass clazz = PsiTreeUtil.getParentOfType(element, JSClass.class, false);
    // An enclosing class that JSResolveUtil treats as the Object class counts as library code
    // whatever file holds it.
    if (clazz != null && JSResolveUtil.isObjectClass(clazz)) return true;
    PsiFile file = element.getContainingFile();
    if (file == null) return false;
    // A file with a context is embedded in another file, so the host file's location decides the
    // answer.
    if (file.getContext() != null) {
      file = file.getContext().getContainingFile();
    }
    if (file == null) return false;
    file = file.getOriginalFile();
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return false;
    }
    ProjectFileIndex fileIndex = ProjectRootManager.getInstance(element.getProject()).getFileIndex();
    return fileIndex.isInLibrarySource(virtualFile) || fileIndex.isInLibraryClasses(virtualFile);
  }

  @Nullable
  public static ScriptingFrameworkDescriptor detectFramework(@NotNull final String url) {
    final String urlKey = JSDocumentationUtils.getBaseKey(url);
    if (urlKey == null) return null;

    final String libraryName = JSExternalLibraryDocBundle.getLibraryName(urlKey);
    if (libraryName == null) return null;

    String libraryVersion = null;

    final String regExpr = JSExternalLibraryDocBundle.getVersionMatcher(urlKey);
    // Group 1 captures the matcher's text and replaceFirst keeps only it, so with matcher \d+\.\d+
    // the URL lib-1.2.js yields 1.2.
    if (regExpr != null && url.matches("^.*(" + regExpr + ").*$")) {
      libraryVersion = url.replaceFirst("^.*(" + regExpr + ").*$", "$1");
    }

    // The version stays null when the bundle has no matcher or the URL does not match it.
    return new ScriptingFrameworkDescriptor(libraryName, libraryVersion);
  }
}

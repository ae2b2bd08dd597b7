package com.intellij.lang.javascript.ecmascript6;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import java.util.Collection;
import java.util.regex.Pattern;

/** References of TypeScript files to other files. */
public final class TypeScriptReferenceContributor {
  /**
   * A reference-path comment: /// &lt;reference path="file.ts"/&gt;. Group 1 is the quote, group 2
   * the path.
   */
  public static final Pattern TYPESCRIPT_REFERENCE_PATH =
    Pattern.compile("///\\s*<reference\\s+path\\s*=\\s*([\"'])(.*?)\\1\\s*/?>.*", Pattern.DOTALL);

  /** The extensions a module name may leave out: declarations, sources and TSX sources. */
  public static final String[] TYPESCRIPT_EXTENSIONS = {".d.ts", ".ts", ".tsx"};

  /** A file path set resolved from the directory of the file that holds it. */
  public static class FileReferenceSetWithDefaultContext extends FileReferenceSet {
    public FileReferenceSetWithDefaultContext(String str, PsiElement element, int startInElement, PsiReferenceProvider provider,
                                              boolean caseSensitive, boolean endingSlashNotAllowed) {
      super(str, element, startInElement, provider, caseSensitive, endingSlashNotAllowed, null);
    }

    @Override
    public Collection<PsiFileSystemItem> computeDefaultContexts() {
      return getParentDirectoryContext();
    }
  }

  /** The path of a reference-path comment, or null for any other comment. */
  @org.jetbrains.annotations.Nullable
  public static String findReferencePath(@org.jetbrains.annotations.NotNull com.intellij.psi.PsiComment comment) {
    java.util.regex.Matcher matcher = TYPESCRIPT_REFERENCE_PATH.matcher(comment.getText());
    return matcher.matches() ? matcher.group(2) : null;
  }

  /** The file a reference-path comment names, resolved from the directory of the comment's file; null if none. */
  @org.jetbrains.annotations.Nullable
  public static com.intellij.psi.PsiFile findReferencedFile(@org.jetbrains.annotations.NotNull com.intellij.psi.PsiComment comment) {
    String path = findReferencePath(comment);
    com.intellij.psi.PsiFile file = path == null ? null : comment.getContainingFile();
    com.intellij.psi.PsiFile original = file == null ? null : file.getOriginalFile();
    com.intellij.openapi.vfs.VirtualFile virtualFile = original == null ? null : original.getVirtualFile();
    com.intellij.openapi.vfs.VirtualFile dir = virtualFile == null ? null : virtualFile.getParent();
    com.intellij.openapi.vfs.VirtualFile target = dir == null ? null : dir.findFileByRelativePath(path);
    return target == null ? null : com.intellij.psi.PsiManager.getInstance(comment.getProject()).findFile(target);
  }

  private TypeScriptReferenceContributor() {
  }
}

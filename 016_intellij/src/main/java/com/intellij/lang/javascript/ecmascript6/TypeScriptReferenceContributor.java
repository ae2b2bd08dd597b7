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
      super(str, element, startInElement, provider, caseSensitive);
    }

    @Override
    public Collection<PsiFileSystemItem> computeDefaultContexts() {
      return getParentDirectoryContext();
    }
  }

  private TypeScriptReferenceContributor() {
  }
}

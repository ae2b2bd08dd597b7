/*
 * Decides whether a JavaScript file is minified. isFileMinified takes a definite YES or NO from
 * the project's JSLibraryManager and asks the content check only otherwise. That check maps a
 * downloaded remote file to its local copy and caches the answer on the file, together with the
 * file time stamp and the cached document's modification stamp. The content is judged by file
 * type, by '.min.' or '.dev.' in the name, and finally by MinifiedFilesUtil using the token sets
 * declared here.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.impl.http.HttpVirtualFile;
import com.intellij.openapi.vfs.impl.http.RemoteFileInfo;
import com.intellij.openapi.vfs.impl.http.RemoteFileState;
import com.intellij.psi.css.MinifiedFilesUtil;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.Producer;
import com.intellij.util.ThreeState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class that allows to test if a file is minified or not
 */
public class JSMinifiedFileUtil {

  private static final Key<CachedMinifiedStatus> CACHED_MINIFIED_STATUS_KEY = Key.create("js.cached.minified.status");

  /**
   * Tokens after which JavaScript needs no separating whitespace. Operations that are also
   * identifier names are removed because they would merge with a following word. End-of-line
   * comments are removed because a line break must end them.
   */
  private static final TokenSet NO_WHITESPACE_REQUIRED_AFTER = TokenSet.orSet(
    TokenSet.andNot(JSTokenTypes.OPERATIONS, JSKeywordSets.IDENTIFIER_NAMES),
    TokenSet.andNot(JSTokenTypes.COMMENTS, TokenSet.create(JSTokenTypes.END_OF_LINE_COMMENT)),
    TokenSet.create(JSTokenTypes.LBRACE, JSTokenTypes.RBRACE,
                    JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET,
                    JSTokenTypes.LPAR, JSTokenTypes.RPAR,
                    JSTokenTypes.DOT,
                    JSTokenTypes.SEMICOLON,
                    JSTokenTypes.ANY_IDENTIFIER)
  );

  /**
   * Also adds all comments and string literals, which can follow the previous token without a
   * space.
   */
  private static final TokenSet NO_WHITESPACE_REQUIRED_BEFORE = TokenSet.orSet(
    NO_WHITESPACE_REQUIRED_AFTER,
    JSTokenTypes.COMMENTS,
    JSTokenTypes.STRING_LITERALS
  );

  private static final TokenSet STRING_LITERAL_TYPES = TokenSet.orSet(
    JSTokenTypes.STRING_LITERALS,
    TokenSet.create(JSTokenTypes.STRING_TEMPLATE_PART)
  );

  public static boolean isFileMinified(@NotNull VirtualFile file, @NotNull Project project) {
    JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    ThreeState state = libraryManager.getFileState(file);

    if (state == ThreeState.YES) return true;
    if (state == ThreeState.NO) return false;

    return isFileContentMinified(file);
  }

  public static boolean isFileContentMinified(@NotNull VirtualFile file) {
    if (file.isDirectory() || !file.isValid()) return false;
    if (file instanceof HttpVirtualFile) {
      RemoteFileInfo info = ((HttpVirtualFile)file).getFileInfo();
      // A remote file is examined only once it is downloaded and has a local copy; in every other
      // case the answer is false.
      if (info != null && info.getState() == RemoteFileState.DOWNLOADED) {
        VirtualFile localFile = info.getLocalFile();
        if (localFile == null) return false;
        file = localFile;
      }
      else {
        return false;
      }
    }
    Document document = FileDocumentManager.getInstance().getCachedDocument(file);
    CachedMinifiedStatus status = CACHED_MINIFIED_STATUS_KEY.get(file);
    // -1 stands for no loaded document. The cache is rebuilt when either stamp differs, so editing
    // the document, or unloading it after a stamp of 5 was cached, forces a new check.
    long documentTimeStamp = document != null ? document.getModificationStamp() : -1;
    if (status == null
        || (status.getFileTimeStamp() != file.getTimeStamp()
            || status.getDocumentTimeStamp() != documentTimeStamp)) {
      status = new CachedMinifiedStatus(calcFileContentMinified(file, document), file.getTimeStamp(), documentTimeStamp);
      CACHED_MINIFIED_STATUS_KEY.set(file, status);
    }
    return status.isMinified();
  }

  private static boolean calcFileContentMinified(@NotNull VirtualFile file, @Nullable Document document) {
    return isFileContentMinified(file.getName(),
                                 () -> document != null
                                       ? document.getCharsSequence()
                                       : LoadTextUtil.loadText(file, 1024 * 1024));
  }

  public static boolean isFileContentMinified(@NotNull String fileName,
                                              @NotNull Producer<? extends CharSequence> fileContent) {
    // Non-JavaScript files are never minified, even when named like 'x.min.css'.
    if (FileTypeRegistry.getInstance().getFileTypeByFileName(fileName) != JavaScriptFileType.INSTANCE) return false;
    // '.min.' is tested before '.dev.', so 'lib.min.dev.js' counts as minified.
    if (fileName.contains(".min.")) return true;
    if (fileName.contains(".dev.")) {
      return false;
    }

    ParserDefinition def = LanguageParserDefinitions.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE);

    final CharSequence content = fileContent.produce();
    // No available text is reported as not minified.
    if (content == null) {
      return false;
    }
    return MinifiedFilesUtil.isMinified(content, def, NO_WHITESPACE_REQUIRED_BEFORE, NO_WHITESPACE_REQUIRED_AFTER,
                                        STRING_LITERAL_TYPES);
  }

  /**
   * Immutable record of one result together with the two stamps it was computed against.
   */
  private static class CachedMinifiedStatus {
    private final boolean myMinified;
    private final long myFileTimeStamp;
    private final long myDocumentTimeStamp;

    CachedMinifiedStatus(boolean minified, long fileTimeStamp, long documentTimeStamp) {
      myMinified = minified;
      myFileTimeStamp = fileTimeStamp;
      myDocumentTimeStamp = documentTimeStamp;
    }

    public boolean isMinified() {
      return myMinified;
    }

    public long getFileTimeStamp() {
      return myFileTimeStamp;
    }

    public long getDocumentTimeStamp() {
      return myDocumentTimeStamp;
    }

    @Override
    public String toString() {
      return "minified: " + myMinified + ", fileTimeStamp: " + myFileTimeStamp + ", documentTimeStamp: " + myDocumentTimeStamp;
    }
  }

}

/*
 * Feeds the platform's file-include index with the module paths that JavaScript and TypeScript
 * files reference, and resolves those paths back to files or directories. acceptFile and
 * registerFileTypesUsedForIndexing limit indexing to the JavaScript and TypeScript file types.
 * getIncludeInfos keeps TypeScript files, and ES6 files whose text contains a whitespace-delimited
 * "from", and turns each referenced path into an entry named by its last segment. When resolving,
 * a TypeScript context goes through its TypeScript file imports and any other JSFile through a
 * module file reference set. getIncludeName strips an implicit extension from names.
 */
package com.intellij.lang.ecmascript6.index;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImports;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.include.FileIncludeInfo;
import com.intellij.psi.impl.include.FileIncludeProvider;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.text.CharArrayUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6FileIncludeProvider extends FileIncludeProvider {
  @NotNull
  @Override
  public String getId() {
    return JavaScriptSupportLoader.ECMA_SCRIPT_6.getID();
  }

  @Override
  public boolean acceptFile(VirtualFile file) {
    // A file counts only if its type is a JavaScript or TypeScript type, it passes the JavaScript
    // index filter, and it is not marked as an ignored indexable file.
    if(isAcceptableFileType(file) &&
       JavaScriptIndex.ourIndexedFilesFilter.acceptInput(file)) {
      return !JSIndexContent.isIgnoredIndexableFile(file);
    }
    return false;
  }

  public boolean isAcceptableFileType(VirtualFile file) {
    final FileType type = file.getFileType();
    return DialectDetector.JAVASCRIPT_FILE_TYPES.contains(type) || TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(type);
  }

  @Override
  public void registerFileTypesUsedForIndexing(@NotNull Consumer<? super FileType> fileTypeSink) {
    // Registers the same two type sets that isAcceptableFileType checks.
    for (FileType fileType : DialectDetector.JAVASCRIPT_FILE_TYPES) {
      fileTypeSink.consume(fileType);
    }
    for (FileType fileType : TypeScriptUtil.TYPESCRIPT_FILE_TYPES) {
      fileTypeSink.consume(fileType);
    }
  }

  @NotNull
  @Override
  public FileIncludeInfo[] getIncludeInfos(@NotNull final FileContent content) {
    JSFile file = ObjectUtils.tryCast(content.getPsiFile(), JSFile.class);
    // A PSI file that is not a JSFile casts to null, and isAcceptableFile rejects null, so the
    // dereference on the return line cannot hit null.
    if(!isAcceptableFile(file, content)) {
      return FileIncludeInfo.EMPTY;
    }
    return buildFileIncludeInfo(file.getReferencedPaths());
  }

  @NotNull
  public static FileIncludeInfo[] buildFileIncludeInfo(@NotNull Collection<String> refSet) {
    if (refSet.isEmpty()) return FileIncludeInfo.EMPTY;
    final Collection<FileIncludeInfo> result = new ArrayList<>();
    for (String path : refSet) {
      // Example: the path "'./lib/util/'" is unquoted and loses its trailing slash, giving the
      // path "./lib/util". The last segment after the final slash, "util", becomes the include
      // name.
      path = preProcessPath(path);
      int index = path.lastIndexOf("/");
      // A path with no slash is its own name.
      String name = index >= 0 ? path.substring(index + 1) : path;
      result.add(new FileIncludeInfo(name, path, -1, false));
    }
    return result.toArray(FileIncludeInfo.EMPTY);
  }

  @NotNull
  public static String preProcessPath(@NotNull String path) {
    // Backslashes become forward slashes so the lastIndexOf("/") in buildFileIncludeInfo finds
    // segments on any system. The trailing slash is trimmed so that a directory path does not get
    // an empty name.
    return StringUtil.trimEnd(FileUtil.toSystemIndependentName(StringUtil.unquoteString(path)), "/");
  }

  @Nullable
  @Override
  public PsiFileSystemItem resolveIncludedFile(@NotNull FileIncludeInfo info, @NotNull PsiFile context) {
    if (!(context instanceof JSFile)) return null;

    if (DialectDetector.isTypeScript(context)) {
      return resolveTypeScriptFile(info, context);
    }

    // The anonymous subclass reports no AMD directories, so AMD base directories play no part in
    // resolving include paths.
    return new JSModuleFileReferenceSet(info.path, context, 0, null, null) {
      @NotNull
      @Override
      protected Collection<PsiDirectory> getAmdDirectories(@NotNull PsiElement element) {
        return ContainerUtil.emptyList();
      }
    }.resolve();
  }

  @Nullable
  private static PsiFileSystemItem resolveTypeScriptFile(@NotNull FileIncludeInfo info, @NotNull PsiFile context) {
    // Resolution is relative to the original file's virtual file rather than the context copy's.
    VirtualFile virtualFile = context.getOriginalFile().getVirtualFile();
    TypeScriptFileImports imports = TypeScriptFileImportsImpl.createFileImports(context);

    if (imports == null) {
      return null;
    }

    VirtualFile resolved = imports.resolveFile(info.path, virtualFile);
    if (resolved == null) {
      return null;
    }

    PsiManager manager = context.getManager();

    // Directory targets map to a PsiDirectory and everything else to a PsiFile, and either may be
    // null if the manager finds nothing.
    return resolved.isDirectory() ? manager.findDirectory(resolved) : manager.findFile(resolved);
  }

  @NotNull
  @Override
  public String getIncludeName(@NotNull PsiFile file, @NotNull String originalName) {
    if (!(file instanceof JSFile)) return originalName;

    String implicitExtension = JSFileReference.findImplicitExtension(originalName);

    // Names with no implicit extension pass through unchanged; otherwise the extension is removed.
    if (implicitExtension == null) return originalName;

    return JSFileReference.getFileNameWithoutExtension(originalName, JSFileReference.IMPLICIT_EXTENSIONS);
  }

  @Contract("null,_->false")
  public boolean isAcceptableFile(@Nullable JSFile file, @NotNull FileContent content) {
    if (file == null) return false;
    DialectOptionHolder dialectOptions = DialectDetector.dialectOfElement(file);
    if (dialectOptions == null) return false;
    // TypeScript files are accepted without scanning their text; ES6 files also need the "from"
    // check, and other dialects are rejected.
    if (dialectOptions.isTypeScript) return true;
    return dialectOptions.isECMA6 && checkTextHasFromKeyword(content);
  }

  // Looks for "from" preceded and followed by whitespace anywhere in the text
  public static boolean checkTextHasFromKeyword(@NotNull FileContent content) {
    String keyword = "from";
    boolean hasKeyword = false;
    final CharSequence text = content.getContentAsText();
    for (int i = CharArrayUtil.indexOf(text, keyword, 0);
        i != -1;
        i = CharArrayUtil.indexOf(text, keyword, i + 1)) {
      // i > 0 means a "from" at offset 0 never counts. The upper bound needs at least two
      // characters after the keyword. Example: in "x from y" (length 8), i = 2, 2 < 3, and the
      // character at 6 is a space, so this matches. In "x from " (length 7), 2 < 2 fails.
      if (i > 0 && Character.isWhitespace(text.charAt(i - 1)) && i < text.length() - keyword.length() - 1 &&
          Character.isWhitespace(text.charAt(i + keyword.length()))) {
        hasKeyword = true;
        break;
      }
    }
    return hasKeyword;
  }

  @Override
  public int getVersion() {
    return 2;
  }
}

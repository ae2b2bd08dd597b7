/*
 * Indexes ECMAScript 6 and TypeScript files by the import paths they reference, so the platform's
 * include index stores one entry per referenced path and can later turn each entry back into a
 * file or directory. acceptFile and isAcceptableFile decide which files are indexed.
 * getIncludeInfos collects referenced paths while stub building is switched on, normalizes each
 * path and uses its last segment as the include name. resolveIncludedFile resolves TypeScript
 * contexts through the file-imports configuration and other JavaScript through a module reference
 * set, while getIncludeName drops implicit extensions so names match.
 */
package com.intellij.lang.ecmascript6.index;

import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.config.JSFileImports;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet;
import com.intellij.lang.javascript.frameworks.modules.resolver.JSDefaultFileReferenceContext;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.include.FileIncludeInfo;
import com.intellij.psi.impl.include.FileIncludeProvider;
import com.intellij.util.Consumer;
import com.intellij.util.ObjectUtils;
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
  public boolean acceptFile(@NotNull VirtualFile file) {
    // All three checks must pass: the file type is a JavaScript or TypeScript type, the JavaScript
    // index filter accepts the file, and the file is not marked as ignored.
    return isAcceptableFileType(file) &&
           JavaScriptIndex.ourIndexedFilesFilter.acceptInput(file) &&
           !JSIndexContent.isIgnoredIndexableFile(file);
  }

  public boolean isAcceptableFileType(VirtualFile file) {
    FileType fileType = file.getFileType();
    return DialectDetector.JAVASCRIPT_FILE_TYPES.contains(fileType) || TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(fileType);
  }

  @Override
  public void registerFileTypesUsedForIndexing(@NotNull final Consumer<? super FileType> fileTypeSink) {
    // Registers exactly the types isAcceptableFileType checks, so indexing is requested only for
    // types acceptFile can accept.
    DialectDetector.JAVASCRIPT_FILE_TYPES.forEach(el -> fileTypeSink.consume(el));
    TypeScriptUtil.TYPESCRIPT_FILE_TYPES.forEach(el -> fileTypeSink.consume(el));
  }

  @NotNull
  @Override
  public FileIncludeInfo[] getIncludeInfos(@NotNull final FileContent content) {
    final JSFile file = ObjectUtils.tryCast(content.getPsiFile(), JSFile.class);

    // A psi file that is not a JSFile casts to null and is rejected here, as is non-TypeScript
    // code without a standalone "from".
    if (!isAcceptableFile(file, content)) return FileIncludeInfo.EMPTY;

    // The paths are read between startBuildingStubs and finishBuildingStubs, and the finally block
    // makes sure the finish call runs even if reading the paths throws.
    JSStubElementImpl.startBuildingStubs();
    FileIncludeInfo[] infos;
    try {
      infos = buildFileIncludeInfo(file.getReferencedPaths());
    }
    finally {
      JSStubElementImpl.finishBuildingStubs();
    }

    return infos;
  }

  @NotNull
  public static FileIncludeInfo[] buildFileIncludeInfo(@NotNull Collection<String> refSet) {
    if (refSet.isEmpty()) return FileIncludeInfo.EMPTY;

    Collection<FileIncludeInfo> result = new ArrayList<>();
    for (String path : refSet) {
      path = preProcessPath(path);
      // Example: "'./lib/util/'" is unquoted and loses its trailing slash, giving path ./lib/util
      // and name util; a path with no slash is its own name.
      int index = path.lastIndexOf("/");
      String name = index >= 0 ? path.substring(index + 1) : path;
      result.add(new FileIncludeInfo(name, path, -1, false));
    }
    return result.toArray(FileIncludeInfo.EMPTY);
  }

  @NotNull
  public static String preProcessPath(@NotNull String path) {
    // The quotes are removed first and backslashes turned into slashes, so a quoted or
    // Windows-style path still has its trailing "/" trimmed.
    return StringUtil.trimEnd(FileUtil.toSystemIndependentName(StringUtil.unquoteString(path)), "/");
  }

  @Nullable
  @Override
  public PsiFileSystemItem resolveIncludedFile(@NotNull FileIncludeInfo info, @NotNull PsiFile context) {
    if (!(context instanceof JSFile)) return null;

    // TypeScript goes through the tsconfig-aware file imports, which return null when no
    // configuration can be built or the path does not resolve.
    if (DialectDetector.isTypeScript(context)) {
      return resolveTypeScriptFile(info, context);
    }

    final JSDefaultFileReferenceContext refContext = new JSDefaultFileReferenceContext(info.path, context, null);
    return new JSModuleFileReferenceSet(info.path, refContext, context, 0).resolve();
  }

  @Nullable
  private static PsiFileSystemItem resolveTypeScriptFile(@NotNull FileIncludeInfo info, @NotNull PsiFile context) {
    // The original file's virtual file is used, so a non-physical PSI copy resolves relative to
    // its source file.
    VirtualFile contextFile = context.getOriginalFile().getVirtualFile();

    final JSFileImports fileImports = TypeScriptFileImportsFactory.createFileImports(context);
    if (fileImports == null) {
      return null;
    }

    VirtualFile resolvedFile = fileImports.resolveFile(info.path, contextFile);
    if (resolvedFile == null) {
      return null;
    }

    PsiManager manager = context.getManager();

    // A resolved directory maps to a PsiDirectory and anything else to a PsiFile.
    return resolvedFile.isDirectory() ? manager.findDirectory(resolvedFile) : manager.findFile(resolvedFile);
  }

  @NotNull
  @Override
  public String getIncludeName(@NotNull PsiFile file, @NotNull String originalName) {
    if (!(file instanceof JSFile)) return originalName;

    // When the name ends in an implicit extension, the bare name is returned so it matches imports
    // written without one; the assert below relies on an extension having been found.
    final String extension = JSFileReferencesUtil.findImplicitExtension(originalName);
    if (extension == null) return originalName;

    String fileNameWithoutExtension = JSFileReferencesUtil.getFileNameWithoutExtension(originalName, JSFileReferencesUtil.IMPLICIT_EXTENSIONS);
    assert fileNameWithoutExtension != null;
    return fileNameWithoutExtension;
  }

  @Contract("null,_->false")
  public boolean isAcceptableFile(@Nullable JSFile file, @NotNull final FileContent content) {
    if (file == null) return false;

    DialectOptionHolder dialect = DialectDetector.dialectOfElement(file);
    if (dialect == null) return false;
    // TypeScript is always indexed, while ECMAScript 6 JavaScript is indexed only if its raw text
    // contains a standalone "from".
    if (dialect.isTypeScript) return true;

    return dialect.isECMA6 && checkTextHasFromKeyword(content);
  }

  // Looks for a "from" keyword surrounded by whitespace
  public static boolean checkTextHasFromKeyword(@NotNull final FileContent content) {
    boolean result = false;

    final CharSequence text = content.getContentAsText();
    final String fromKeyword = "from";
    int index = CharArrayUtil.indexOf(text, fromKeyword, 0);
    while (index != -1) {
      // Example: in "x from y", index 2 passes because 2 < 8-4-1 and both neighbours are spaces. A
      // "from" at the very start, or followed by only one character, is not accepted.
      if (index > 0 &&
          Character.isWhitespace(text.charAt(index - 1)) &&
          index < text.length() - fromKeyword.length() - 1 &&
          Character.isWhitespace(text.charAt(index + fromKeyword.length()))) {
        result = true;
        break;
      }
      // The search resumes one character after the last hit, so each occurrence is tested until
      // one qualifies.
      index = CharArrayUtil.indexOf(text, fromKeyword, index + 1);
    }
    return result;
  }

  @Override
  public int getVersion() {
    // The index version is kept with stored entries, so raising it makes them rebuild after the
    // entry format changes.
    return 2;
  }
}

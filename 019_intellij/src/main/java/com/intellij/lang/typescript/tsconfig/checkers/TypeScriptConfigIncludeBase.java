/*
 * Holds the settings a TypeScript config contributes to file inclusion and turns a subclass's
 * accept test into a set of root files. The constructor copies type roots, types, root dirs,
 * exclude globs and the allowJs flag from the config, and compiles the excludes once into a regex.
 * getRootFiles wraps the project-wide scope in a filter that calls accept, then walks the
 * file-type index for TypeScript types, plus JavaScript and JSX types when allowJs is set.
 * Equality and hashing compare the copied settings, so checkers built from equal settings compare
 * equal.
 */
package com.intellij.lang.typescript.tsconfig.checkers;

import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileInclude;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeScriptConfigIncludeBase implements TypeScriptFileInclude {
  /**
   * Extra types walked only when the config allows JavaScript.
   */
  private static final FileType[] JS_FILE_TYPES = {JavaScriptSupportLoader.JAVASCRIPT, JSXHarmonyFileType.INSTANCE};

  @Nullable
  protected final Pattern myExcludePattern;
  @NotNull
  protected final VirtualFile myConfigDirectory;
  @NotNull
  protected final Collection<VirtualFile> myTypeRoots;
  @NotNull
  protected final Collection<String> myTypes;
  @NotNull
  protected final Collection<VirtualFile> myRootDirs;

  @NotNull
  private final Collection<String> myExcludePatterns;
  private final boolean myAllowJs;
  @NotNull
  private final NotNullLazyValue<Collection<VirtualFile>> myTypesDirectories = new NotNullLazyValue<Collection<VirtualFile>>() {
    @NotNull
    @Override
    protected Collection<VirtualFile> compute() {
      // Empty when either list is empty; isIncludeTypesFile handles empty types itself by testing
      // the roots directly.
      if (myTypes.isEmpty() || myTypeRoots.isEmpty()) {
        return ContainerUtil.emptyList();
      }
      final Collection<VirtualFile> typesDirectories = ContainerUtil.newArrayList();
      for (final VirtualFile virtualFile : myTypeRoots) {
        for (final String type : myTypes) {
          final VirtualFile child = virtualFile.findChild(type);
          if (child != null && child.isDirectory()) typesDirectories.add(child);
        }
      }
      return typesDirectories;
    }
  };


  /**
   * A directory entry matches any file strictly beneath it (isAncestor with strict true, so the
   * directory itself does not match); a file entry must equal the file. An empty collection gives
   * false.
   */
  protected static boolean containsFile(@NotNull final VirtualFile file, @NotNull final Collection<VirtualFile> files) {
    if (files.size() > 0) {
      for (VirtualFile includedFile : files) {
        if ((includedFile.isDirectory() && VfsUtilCore.isAncestor(includedFile, file, true)) || (!includedFile.isDirectory() && includedFile.equals(file))) {
          return true;
        }
      }
    }
    return false;
  }

  protected static boolean checkPattern(@NotNull String path, @NotNull Pattern pattern) {
    Matcher m = pattern.matcher(path);
    // find rather than matches, so the regex may hit any part of the path unless it is anchored
    // itself.
    return m.find();
  }

  @Nullable
  protected static Pattern createPattern(@Nullable String pattern, final VirtualFile configDir) {
    if (pattern == null) {
      return null;
    }
    // Case sensitivity follows the file system of the config directory, so on a case-insensitive
    // one "Src" and "src" match alike.
    return Pattern.compile(pattern, isCaseSensitive(configDir) ? 0 : Pattern.CASE_INSENSITIVE);
  }

  private static boolean isCaseSensitive(VirtualFile configDir) {
    final VirtualFileSystem fs = configDir.getFileSystem();
    return fs.isCaseSensitive();
  }

  public TypeScriptConfigIncludeBase(@NotNull TypeScriptConfig config) {
    myConfigDirectory = config.getConfigDirectory();
    myTypeRoots = config.getTypeRoots();
    myTypes = config.getTypes();
    myRootDirs = config.getRootDirsFiles();
    myExcludePatterns = config.getExcludePatterns();
    // Needs the config directory and exclude globs, so it runs after both fields are set.
    myExcludePattern = getExcludePattern(myConfigDirectory, myExcludePatterns);
    myAllowJs = config.allowJs();
  }

  @NotNull
  @Override
  public final Set<VirtualFile> getRootFiles(@NotNull final Project project) {
    // Final, so subclasses change what is collected only through getOwnRootFiles or accept.
    return ContainerUtil.newHashSet(getOwnRootFiles(project));
  }

  @NotNull
  protected Collection<VirtualFile> getOwnRootFiles(@NotNull final Project project) {
    return getFilesForScope(getScope(project));
  }

  @NotNull
  private GlobalSearchScope getScope(@NotNull Project project) {
    return new DelegatingGlobalSearchScope(GlobalSearchScope.allScope(project)) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        // The base scope check runs first so that only files in the project-wide scope reach
        // accept.
        if (!super.contains(file)) return false;
        return TypeScriptConfigIncludeBase.this.accept(file);
      }
    };
  }

  @Nullable
  private static Pattern getExcludePattern(@NotNull VirtualFile configDir, @Nullable Collection<String> excludePatterns) {
    // A null exclude list, or a null regex from the glob conversion, leaves the pattern null and
    // nothing excluded.
    final String wildcard = excludePatterns == null ? null : TypeScriptConfigUtil
      .getRegularExpressionForGlobPattern(excludePatterns, configDir, TypeScriptConfigUtil.WildCardType.EXCLUDE);
    return wildcard == null ? null : createPattern(wildcard, configDir);
  }

  public final boolean isIncludeTypesFile(@NotNull final VirtualFile file) {
    // With no types listed, every file under any type root counts; otherwise only files under the
    // matching types subdirectories. Types [] admits node_modules/@types/jest/index.d.ts, types
    // [node] does not.
    boolean isEmptyTypes = myTypes.isEmpty();

    if (isEmptyTypes) {
      for (final VirtualFile virtualFile : myTypeRoots) {
        if (VfsUtilCore.isAncestor(virtualFile, file, true)) return true;
      }
    }
    else {
      for (final VirtualFile typeDir : myTypesDirectories.getValue()) {
        if (VfsUtilCore.isAncestor(typeDir, file, true)) return true;
      }
    }

    return false;
  }

  public final boolean isFromRootDirs(@NotNull final VirtualFile file) {
    final Collection<VirtualFile> virtualFiles = myRootDirs;
    // True only when some root dir entry contains the file by the containsFile rules.
    if (!virtualFiles.isEmpty() && containsFile(file, virtualFiles)) {
      return true;
    }
    return false;
  }


  public boolean isExcludedFile(@NotNull VirtualFile file) {
    final String path = file.getPath();
    // Without a compiled pattern no file is excluded.
    if (myExcludePattern == null) {
      return false;
    }
    return checkPattern(path, myExcludePattern);
  }


  @Override
  public abstract boolean accept(@NotNull VirtualFile file);


  @NotNull
  protected Collection<VirtualFile> getFilesForScope(@NotNull final GlobalSearchScope scope) {
    CommonProcessors.CollectProcessor<VirtualFile> processor = new CommonProcessors.CollectProcessor<VirtualFile>();
    for (FileType type : TypeScriptUtil.TYPESCRIPT_FILE_TYPES) {
      // Lets a long index walk stop when the operation is cancelled.
      ProgressManager.checkCanceled();
      FileTypeIndex.processFiles(type, processor, scope);
    }

    if (myAllowJs) {
      for (FileType type : JS_FILE_TYPES) {
        ProgressManager.checkCanceled();
        FileTypeIndex.processFiles(type, processor, scope);
      }
    }

    return processor.getResults();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass check keeps different subclasses unequal even when their settings match.
    if (o == null || getClass() != o.getClass()) return false;

    TypeScriptConfigIncludeBase base = (TypeScriptConfigIncludeBase)o;

    if (myAllowJs != base.myAllowJs) return false;
    if (!myConfigDirectory.equals(base.myConfigDirectory)) return false;
    if (!myTypeRoots.equals(base.myTypeRoots)) return false;
    if (!myTypes.equals(base.myTypes)) return false;
    if (!myRootDirs.equals(base.myRootDirs)) return false;
    if (!myExcludePatterns.equals(base.myExcludePatterns)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal checkers hash alike.
    int result = myConfigDirectory.hashCode();
    result = 31 * result + myTypeRoots.hashCode();
    result = 31 * result + myTypes.hashCode();
    result = 31 * result + myRootDirs.hashCode();
    result = 31 * result + myExcludePatterns.hashCode();
    result = 31 * result + (myAllowJs ? 1 : 0);
    return result;
  }
}

package com.intellij.lang.javascript.library;

import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.HashMap;
import com.intellij.xml.util.HtmlUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLibraryUtil {

  /**
   * Checked in this order. The first suffix found is the only one replaced.
   */
  public static final String[] MIN_SUFFIXES = new String[]{".min.", "-min.", "-yui-compressed"};

  /**
   * Keys are exact file names. A key match takes precedence over suffix stripping everywhere
   * below.
   */
  public static final HashMap<String, String> MIN_TO_DEV_VERSION_MAP = new HashMap<String, String>();

  public static final String[] LIBRARY_DIR_NAMES = new String[]{"node_modules", "bower_components"};

  private static final String JS_EXT = ".js";
  private static final String[] HTTP_PREFIXES = new String[]{"http://", "https://"};

  static {
    MIN_TO_DEV_VERSION_MAP.put("dojo.xd.js", "dojo.xd.js.uncompressed.js");
    MIN_TO_DEV_VERSION_MAP.put("dojo.js", "dojo.js.uncompressed.js");
    MIN_TO_DEV_VERSION_MAP.put("ext-core.js", "ext-core-debug.js");
    MIN_TO_DEV_VERSION_MAP.put("swfobject.js", "swfobject_src.js");
    MIN_TO_DEV_VERSION_MAP.put("webfont.js", "webfont_debug.js");
  }

  private JSLibraryUtil() {
  }


  public static boolean containsLibURL(String location) {
    return HtmlUtil.hasHtmlPrefix(location) && location.endsWith(JS_EXT);
  }

  /**
   * Tries to replace minified link to non-minified for dev version
   *
   * @return dev-version location
   */
  public static String getDevVersionLocation(@NotNull String location) {
    // Non-.js locations are returned unchanged.
    if (!location.endsWith(JS_EXT)) {
      return location;
    }

    final String oldFileName = extractFileName(location);

    String fileName = oldFileName;

    if (MIN_TO_DEV_VERSION_MAP.containsKey(fileName)) {
      final String alternativeFileName = MIN_TO_DEV_VERSION_MAP.get(fileName);
      // String.replace swaps every occurrence in the location, not only the trailing file name.
      return location.replace(oldFileName, alternativeFileName);
    }

    // get rid of .min. nonsense
    for (final String minSuffix : MIN_SUFFIXES) {
      if (fileName.contains(minSuffix)) {
        // "lib/jquery-min.js" becomes "lib/jquery.js".
        fileName = oldFileName.replace(minSuffix, minSuffix.endsWith(".") ? "." : "");
        return location.replace(oldFileName, fileName);
      }
    }
    return location;
  }

  public static String makeUniqueFileName(String filePath, boolean adjustFileName) {
    String path = filePath;
    for (String prefix : HTTP_PREFIXES) {
      // Only the first matching prefix is rewritten.
      if (filePath.contains(prefix)) {
        path = filePath.replace(prefix, "http_");
        break;
      }
    }
    if (adjustFileName) {
      final String fileName = extractFileName(filePath);
      if (MIN_TO_DEV_VERSION_MAP.containsKey(fileName)) {
        final String alternativeFileName = MIN_TO_DEV_VERSION_MAP.get(fileName);
        path = path.replace(fileName, alternativeFileName);
      }
      else {
        // get rid of .min. nonsense
        for (final String minSuffix : MIN_SUFFIXES) {
          // Tests the whole original path, so a suffix in a directory name also triggers
          // stripping.
          if (filePath.contains(minSuffix)) {
            path = path.replace(minSuffix, ".");
            return path.replace('/', '_').replace('\\', '_');
          }
        }
      }
    }

    return path.replace('/', '_').replace('\\', '_');
  }

  public static String extractFileName(String filePath) {
    // '/' is tried first, so a path mixing separators splits at its last '/'.
    int fileSepIndex = filePath.lastIndexOf('/');
    if (fileSepIndex < 0) {
      fileSepIndex = filePath.lastIndexOf(File.separatorChar);
    }
    return fileSepIndex >= 0 ? filePath.substring(fileSepIndex + 1, filePath.length()) : filePath;
  }

  @Nullable
  public static String getCanonicalUrl(String path) {
    final File file = new File(path);
    try {
      // Resolves "." and ".." segments. Any IOException yields null instead of a URL.
      path = file.getCanonicalPath();
    }
    catch (IOException e) {
      return null;
    }
    return VfsUtilCore.pathToUrl(path);
  }

  /**
   * "jquery.min.js" gives "jquery", and "dojo.js" gives "dojo". A name with no dot is returned
   * whole.
   */
  public static String getLibName(String location) {
    String libName = extractFileName(location);
    if (!MIN_TO_DEV_VERSION_MAP.containsKey(libName)) {
      // get rid of .min. nonsense
      for (final String minSuffix : MIN_SUFFIXES) {
        if (libName.contains(minSuffix)) {
          libName = libName.replace(minSuffix, ".");
          break;
        }
      }
    }

    final int dotIndex = libName.lastIndexOf('.');
    if (dotIndex >= 0) libName = libName.substring(0, dotIndex);
    return libName;
  }

  public static boolean isProbableLibraryFile(@NotNull VirtualFile file) {
    return hasDirectoryInPath(file, LIBRARY_DIR_NAMES);
  }

  /** The same path rule; the project adds no library folders of its own here. */
  public static boolean isProbableLibraryFile(@NotNull VirtualFile file, @NotNull com.intellij.openapi.project.Project project) {
    return isProbableLibraryFile(file);
  }

  /** The project's files without those under library folders (node_modules, bower_components). */
  @NotNull
  public static com.intellij.psi.search.GlobalSearchScope getContentScopeWithoutLibraries(@NotNull com.intellij.openapi.project.Project project) {
    return com.intellij.psi.search.GlobalSearchScope.projectScope(project).intersectWith(new com.intellij.psi.search.GlobalSearchScope() {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return !isProbableLibraryFile(file, project);
      }
    });
  }

  /** The nearest folder of that name among the file's ancestors, or null. */
  @Nullable
  public static VirtualFile findAncestorLibraryDir(@NotNull VirtualFile file, @NotNull String libraryDirName) {
    for (VirtualFile dir = file.getParent(); dir != null; dir = dir.getParent()) {
      if (StringUtil.equals(libraryDirName, dir.getNameSequence())) return dir;
    }
    return null;
  }

  /**
   * The library a file lies in: the direct child of its nearest ancestor folder of that name (e.g. for
   * ".../node_modules/lodash/fp/a.js" and "node_modules" it is ".../node_modules/lodash"); null when there is none.
   */
  @Nullable
  public static VirtualFile getLibraryFolder(@NotNull VirtualFile file, @NotNull String libraryDirName) {
    for (VirtualFile child = file, dir = file.getParent(); dir != null; child = dir, dir = dir.getParent()) {
      if (StringUtil.equals(libraryDirName, dir.getNameSequence())) return child;
    }
    return null;
  }

  /**
   * The library a file lies in, counted from the topmost ancestor folder of that name below the root (null: no limit):
   * for ".../node_modules/a/node_modules/b/x.js" and "node_modules" it is ".../node_modules/a"; null when there is none.
   */
  @Nullable
  public static VirtualFile getTopLibraryFolder(@NotNull VirtualFile file, @NotNull String libraryDirName, @Nullable VirtualFile root) {
    VirtualFile result = null;
    for (VirtualFile child = file, dir = file.getParent(); dir != null && !dir.equals(root); child = dir, dir = dir.getParent()) {
      if (StringUtil.equals(libraryDirName, dir.getNameSequence())) result = child;
    }
    return result;
  }

  /** The content root holding the file, also when the file lies in an excluded folder such as node_modules. */
  @Nullable
  public static VirtualFile getContentRootForFile(@NotNull com.intellij.openapi.roots.ProjectFileIndex fileIndex, @NotNull VirtualFile file) {
    return fileIndex.getContentRootForFile(file, false);
  }

  /**
   * The node_modules folder that modules are looked up in first from the file: the nearest ancestor named node_modules,
   * or the nearest node_modules folder in one of the file's ancestors (a directory's own node_modules child is not one).
   * Null when there is none.
   */
  @Nullable
  public static VirtualFile findUpClosestNodeModulesResolveRoot(@NotNull VirtualFile file) {
    for (VirtualFile dir = file.getParent(); dir != null; dir = dir.getParent()) {
      if (StringUtil.equals("node_modules", dir.getNameSequence())) return dir;
      VirtualFile child = dir.findChild("node_modules");
      if (child != null && child.isDirectory()) return child;
    }
    return null;
  }

  /**
   * Walks every ancestor, so a library directory at any depth counts. The file's own name is never
   * tested.
   */
  private static boolean hasDirectoryInPath(@NotNull VirtualFile file, @NotNull String[] dirNames) {
    VirtualFile parent = file.getParent();
    while (parent != null) {
      final CharSequence name = parent.getNameSequence();
      for (String dirName : dirNames) {
        if (StringUtil.equals(dirName, name)) return true;
      }
      parent = parent.getParent();
    }
    return false;
  }

  /**
   * Whether a folder of that name lies between the file and the root (the root itself and what is
   * above it are not looked at; a null root means the whole path).
   */
  public static boolean hasDirectoryInPath(@NotNull VirtualFile file, @NotNull String dirName, @Nullable VirtualFile root) {
    return hasDirectoryInPath(file, new String[]{dirName}, root);
  }

  public static boolean hasDirectoryInPath(@NotNull VirtualFile file, @NotNull String[] dirNames, @Nullable VirtualFile root) {
    VirtualFile parent = file.getParent();
    while (parent != null && !parent.equals(root)) {
      final CharSequence name = parent.getNameSequence();
      for (String dirName : dirNames) {
        if (StringUtil.equals(dirName, name)) return true;
      }
      parent = parent.getParent();
    }
    return false;
  }

  /** Keeps the file (or its absence) in the cache under the name, and gives the file back. */
  @Nullable
  public static VirtualFile cacheFile(@NotNull String name, @Nullable VirtualFile file, @NotNull Map<String, Ref<VirtualFile>> cache) {
    cache.put(name, Ref.create(file));
    return file;
  }

  /** The virtual file of a file on disk; one no longer valid only when asked for. */
  @Nullable
  public static VirtualFile findFileByIO(@NotNull File file, boolean includeInvalid) {
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(file.getPath()));
    return virtualFile != null && (includeInvalid || virtualFile.isValid()) ? virtualFile : null;
  }

  /** The virtual file of a disk file in the local file system; null when the disk file or its virtual file is missing. */
  @Nullable
  public static VirtualFile findFileByIoFile(@NotNull LocalFileSystem localFileSystem, @NotNull File ioFile) {
    return ioFile.isFile() ? localFileSystem.findFileByIoFile(ioFile) : null;
  }

  /** The file as a library keeps it: null when there is none or it is no longer valid. */
  @Nullable
  public static VirtualFile convertFile(@Nullable VirtualFile file) {
    return file != null && file.isValid() ? file : null;
  }

  public static boolean isProbableLibraryPath(@NotNull String file) {
    // Normalized first so splitting uses one separator. Only whole path components match.
    file = FileUtil.toSystemDependentName(file);
    for (String s : FileUtil.splitPath(file)) {
      if (ArrayUtil.contains(s, LIBRARY_DIR_NAMES)) return true;
    }
    return false;
  }
}

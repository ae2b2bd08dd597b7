/*
 * Static helpers for the TypeScript language service. They decide from compiler settings and
 * project state whether the service and its completion or parameter-info features are on, locate a
 * TypeScript lib directory under node_modules, and convert between editor offsets and the
 * service's 1-based line/offset positions. The only shared state is the volatile USE_SERVICE flag,
 * which turns the service off in unit test mode unless it is set.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.injected.editor.DocumentWindow;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerConfigUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptResponseCommon;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Version;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLanguageServiceUtil {


  public static final String TYPESCRIPT_MODULE_NAME = "typescript";
  public static final String LIB_DIRECTORY = "lib";
  /**
   * Accepts a file only if it is non-null, of an accepted file type, still valid, on the local
   * file system, and not marked as generated by the service queue.
   */
  public static final Condition<VirtualFile> FILES_TO_PROCESS = virtualFile -> {
    if (virtualFile == null) return false;
    FileType fileType = virtualFile.getFileType();
    return TypeScriptCompilerSettings.acceptFileType(fileType) &&
           virtualFile.isValid() && virtualFile.isInLocalFileSystem() &&
           virtualFile.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER) == null;
  };

  public static void setUseService(boolean useService) {
    USE_SERVICE = useService;
  }

  /**
   * Volatile so a value written by setUseService is seen by other threads; it is only read when
   * the application runs in unit test mode.
   */
  public static volatile boolean USE_SERVICE = false;

  public static boolean isServiceEnabled(Project project) {
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    return isServiceEnabled(settings);
  }

  public static boolean isServiceEnabled(@Nullable TypeScriptCompilerSettings settings) {
    if (settings == null) {
      return false;
    }
    if (ApplicationManager.getApplication().isUnitTestMode() && !USE_SERVICE) {
      return false;
    }
    // Either the explicit service option or compiler change tracking is enough to count the
    // service as enabled.
    return settings.isUseService() || settings.isCompilerEnabledAndNeedTrackChanges();
  }

  public static boolean useServiceCompletion(@NotNull Project project, @NotNull VirtualFile file) {
    // Null, disposed or closed projects return false before any settings are read.
    if (!checkProject(project)) return false;

    return useNewTypeScriptService(project) &&
           TypeScriptCompilerSettings.getSettings(project).isUseServiceCompletion();
  }


  public static boolean useServiceParameterInfo(@Nullable Project project, @NotNull VirtualFile file) {
    if (!checkProject(project)) return false;

    // Besides the service and feature options, parameter info also requires the file to pass
    // FILES_TO_PROCESS.
    return useNewTypeScriptService(project) &&
           FILES_TO_PROCESS.value(file) &&
           TypeScriptCompilerSettings.getSettings(project).isUseServiceParameterInfo();
  }

  @Contract("null -> false")
  public static boolean checkProject(@Nullable Project project) {
    return project != null &&
           !project.isDisposed() &&
           project.isOpen();
  }

  /**
   * Unlike isServiceEnabled, compiler change tracking does not count here; only the explicit
   * service option does.
   */
  private static boolean useNewTypeScriptService(@Nullable Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode() && !USE_SERVICE) return false;
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    return settings.isUseService();
  }


  @Nullable
  public static VirtualFile getMainFile(@NotNull TypeScriptCompilerSettings settings) {
    // The path is resolved on the local file system, so a configured main file that does not exist
    // there still gives null.
    if (shouldUseMainFile(settings)) {
      String path = settings.getMainFilePath();
      return LocalFileSystem.getInstance().findFileByPath(path);
    }
    return null;
  }

  public static boolean shouldUseMainFile(@NotNull TypeScriptCompilerSettings settings) {
    return !settings.isUseConfigForCompiler()
           && settings.isCompilerEnabled()
           && settings.isUseMainFile();
  }


  @Nullable
  public static VirtualFile findTypeScriptLibDirectory(@Nullable Project project) {

    // Null, default and disposed projects have no lib directory to search.
    if (project == null || project.isDefault() || project.isDisposed()) {
      return null;
    }

    if (ApplicationManager.getApplication().isUnitTestMode() && !USE_SERVICE) return null;

    VirtualFile[] stopDirs = ProjectRootManager.getInstance(project).getContentRoots();
    // Fast path, used only when there is exactly one content root: check
    // <root>/node_modules/typescript/lib.
    if (stopDirs.length == 1) {
      VirtualFile root = ArrayUtil.getFirstElement(stopDirs);

      if (root != null) {
        VirtualFile node_modules = root.findChild("node_modules");
        VirtualFile lib = getTypeScriptLibFromNodeModules(node_modules);
        if (lib != null) {
          return lib;
        }
      }
    }

    // Fallback under a read action: checks the node_modules folder next to each tsconfig. Nulls
    // are added too, so the size test counts configs, not hits; with two configs the result is
    // null even if both find a lib.
    return ReadAction.compute(() -> {
      Collection<TypeScriptConfig> files = TypeScriptConfigService.Provider.getConfigFiles(project);
      if (files.isEmpty()) return null;

      ArrayList<VirtualFile> result = ContainerUtil.newArrayList();
      for (TypeScriptConfig file : files) {
        VirtualFile directory = file.getConfigDirectory();
        VirtualFile configNodeModules = directory.findChild("node_modules");
        result.add(getTypeScriptLibFromNodeModules(configNodeModules));
      }

      if (result.size() == 1) {
        return ContainerUtil.getFirstItem(result);
      }

      return null;
    });
  }

  /**
   * Walks node_modules/typescript/lib and returns lib only if one of its direct children has a
   * name listed in TYPESCRIPT_SERVICE_FILES; a missing step or no such file gives null.
   */
  public static VirtualFile getTypeScriptLibFromNodeModules(@Nullable VirtualFile nodeModules) {
    if (nodeModules == null) return null;
    VirtualFile typescript = nodeModules.findChild(TYPESCRIPT_MODULE_NAME);
    if (typescript == null) return null;
    VirtualFile lib = typescript.findChild(LIB_DIRECTORY);
    if (lib == null) return null;

    VirtualFile[] children = lib.getChildren();
    if (children != null) {
      for (VirtualFile file : children) {
        if (ArrayUtil.contains(file.getName(), TypeScriptCompilerSettings.TYPESCRIPT_SERVICE_FILES)) {
          return lib;
        }
      }
    }
    return null;
  }


  @Nullable
  public static String getNormalizedVersionString(@Nullable String version) {
    if (version == null) return null;

    // Unparseable strings give null; otherwise the string is rebuilt from the parsed components,
    // so differently written inputs for the same version can yield the same text.
    Version parseVersion = Version.parseVersion(version);
    if (parseVersion == null) return null;

    return parseVersion.toString();
  }


  public static void fillFilePosition(@NotNull TypeScriptFileLocationRequestArgs args,
                                      @NotNull VirtualFile virtualFile,
                                      @NotNull Document document,
                                      int positionInFileOffset) {
    // For injected fragments the offset is mapped to the host file and the host document is used,
    // so the line and column refer to the real file.
    if (document instanceof DocumentWindow) {
      positionInFileOffset = ((DocumentWindow)document).injectedToHost(positionInFileOffset);
      document = ((DocumentWindow)document).getDelegate();
    }

    int line = document.getLineNumber(positionInFileOffset);
    int offset = positionInFileOffset - document.getLineStartOffset(line);

    args.line = line + 1;
    args.offset = offset + 1;
    args.file = TypeScriptCompilerConfigUtil.normalizeNameAndPath(virtualFile);
  }

  @Nullable
  public static String getNodeInterpreterPath(Project project) {
    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
    String interpreter = settings.getNodeInterpreter();
    // With no interpreter in the settings the project default is used; otherwise the stored
    // reference is resolved. Either way the result can be null if the interpreter is not valid.
    if (interpreter == null) {
      return JSLanguageServiceUtil.getInterpreterPathIfValid(NodeJsInterpreterManager.getInstance(project).getDefault());
    }
    NodeJsInterpreterRef refName = NodeJsInterpreterRef.create(interpreter);
    return JSLanguageServiceUtil.getInterpreterPathIfValid(refName.resolve(project));
  }

  @Contract("!null,_->!null")
  public static String getRelativePath(@NotNull Project project, @Nullable final String path) {
    // Null or empty paths are returned unchanged, matching the contract.
    if (StringUtil.isEmpty(path)) return path;
    return ReadAction.compute(() -> {
      VirtualFile fileByPath = LocalFileSystem.getInstance().findFileByPath(path);
      if (fileByPath == null) return path;
      // During indexing, or once the project is closed or disposed, the path is returned
      // unchanged.
      if (DumbService.isDumb(project) || project.isDisposed() || !project.isOpen()) return path;
      VirtualFile root = ProjectFileIndex.SERVICE.getInstance(project).getContentRootForFile(fileByPath);
      // Relative to the content root with a leading slash, for example root /p and file
      // /p/src/a.ts give "/src/a.ts"; files outside every root keep the original path.
      return root != null ? "/" + VfsUtilCore.getRelativePath(fileByPath, root) : path;
    });
  }

  @Nullable
  public static JSLanguageServiceUtil.PsiElementInfo getPsiElementInfo(@Nullable PsiFile file,
                                                                       @NotNull Document document,
                                                                       @Nullable TypeScriptResponseCommon.Location start,
                                                                       @Nullable TypeScriptResponseCommon.Location end) {
    if (start == null || end == null) return null;
    int line = start.line - 1;
    int startOffset = start.offset - 1;

    int endLine = end.line - 1;
    int endOffset = end.offset - 1;

    return JSLanguageServiceUtil.getElementInfo(file, document, line, startOffset, endLine, endOffset);
  }
}

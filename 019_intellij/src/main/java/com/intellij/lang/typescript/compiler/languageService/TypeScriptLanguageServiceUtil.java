/*
 * Static helpers that decide whether the TypeScript language service is used for a project and
 * file, find the TypeScript lib directory under node_modules, and convert positions between IDE
 * documents and the service protocol. The gating methods combine project state, the project's
 * compiler settings and the USE_SERVICE flag: in unit test mode the service stays off unless
 * setUseService(true) has been called. Location helpers turn zero-based IDE lines and columns into
 * one-based protocol values and back. Service answers are read by pulling their body member
 * through Gson.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.intellij.injected.editor.DocumentWindow;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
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
	 * A file qualifies for the service only when it is non-null and lives in the local file
	 * system.
	 */
	@SuppressWarnings("NullableProblems")
	public static final Condition<VirtualFile> IS_VALID_FILE_FOR_SERVICE = virtualFile -> virtualFile != null && virtualFile.isInLocalFileSystem();

	/**
	 * Builds on IS_VALID_FILE_FOR_SERVICE, then also requires a file type the compiler settings
	 * accept and no GENERATED_FILE_MARKER user data, so files marked as generated by the service
	 * queue are rejected.
	 */
	@SuppressWarnings("NullableProblems")
	public static final Condition<VirtualFile> ACCEPTABLE_TS_FILE = virtualFile -> {
		if (!IS_VALID_FILE_FOR_SERVICE.value(virtualFile)) {
			return false;
		}

		FileType type = virtualFile.getFileType();

		return TypeScriptCompilerSettings.acceptFileType(type) && virtualFile.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER) == null;
	};
	/**
	 * Volatile so a change made on one thread is seen by the others; it is read only together with
	 * isUnitTestMode, so outside unit tests it has no effect.
	 */
	public static volatile boolean USE_SERVICE = false;

	public static void setUseService(boolean useService) {
		USE_SERVICE = useService;
	}

	public static boolean isServiceEnabled(Project project) {
		TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
		return isServiceEnabled(settings);
	}

	public static boolean isServiceEnabled(@Nullable TypeScriptCompilerSettings settings) {
		// Unlike useNewTypeScriptService, a compiler that is enabled and tracking changes also
		// counts as enabled here. Example: in unit test mode with USE_SERVICE false the result is
		// false whatever the settings say.
		return settings != null && (!ApplicationManager.getApplication().isUnitTestMode() || USE_SERVICE) && (settings.isUseService() || settings.isCompilerEnabledAndNeedTrackChanges());
	}

	public static boolean useServiceCompletion(@NotNull Project project, @NotNull VirtualFile file) {
		if (!checkProject(project)) {
			return false;
		}

		// The file argument is not consulted here, whereas useServiceParameterInfo also checks it
		// with ACCEPTABLE_TS_FILE.
		return useNewTypeScriptService(project) && TypeScriptCompilerSettings.getSettings(project).isUseServiceCompletion();
	}

	/**
	 * Checks if TypeScript Service should be using for Parameter Info on identifier.
	 *
	 * @param project - currently used project.
	 * @param file    - file used for analyzing.
	 * @return true if TypeScript should use the TypeScript Service for Parameter Info on identifier.
	 */
	public static boolean useServiceParameterInfo(@Nullable Project project, @NotNull VirtualFile file) {
		if (!checkProject(project)) {
			return false;
		}
		return useNewTypeScriptService(project) && ACCEPTABLE_TS_FILE.value(file) && TypeScriptCompilerSettings.getSettings(project).isUseServiceParameterInfo();
	}

	@Contract("null -> false")
	public static boolean checkProject(@Nullable Project project) {
		// A project counts as usable only when it is non-null, not disposed and open; the contract
		// lets callers treat null as false.
		return project != null && !project.isDisposed() && project.isOpen();
	}

	/**
	 * Checks if TypeScript service should be used.
	 *
	 * @param project currently used project
	 * @return true if TypeScript service should be used.
	 */
	private static boolean useNewTypeScriptService(@Nullable Project project) {
		// Test mode without USE_SERVICE wins over any setting; otherwise only the isUseService
		// setting decides.
		if (ApplicationManager.getApplication().isUnitTestMode() && !USE_SERVICE) {
			return false;
		}
		TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
		return settings.isUseService();
	}

	/**
	 * Checks main file and returns it if it exists.
	 *
	 * @param settings - TypeScript compiler settings defined for project.
	 * @return virtual file placed as a main file.
	 */
	@Nullable
	public static VirtualFile getMainFile(@NotNull TypeScriptCompilerSettings settings) {
		// A main file is used only when the compiler does not use a config, is enabled, and has
		// the main-file option on; findFileByPath gives null if the path does not exist.
		if (shouldUseMainFile(settings)) {
			String path = settings.getMainFilePath();
			return LocalFileSystem.getInstance().findFileByPath(path);
		}
		return null;
	}

	public static boolean shouldUseMainFile(@NotNull TypeScriptCompilerSettings settings) {
		return !settings.isUseConfigForCompiler() && settings.isCompilerEnabled() && settings.isUseMainFile();
	}

	@Nullable
	public static VirtualFile findTypeScriptLibDirectory(@Nullable Project project) {
		// Returns null for a null, default or disposed project, and in unit test mode unless
		// USE_SERVICE is set.
		if (project == null || project.isDefault() || project.isDisposed() || ApplicationManager.getApplication().isUnitTestMode() && !USE_SERVICE) {
			return null;
		}

		VirtualFile[] stopDirs = ProjectRootManager.getInstance(project).getContentRoots();
		// The fast path looks for node_modules/typescript/lib only when there is exactly one
		// content root; with several roots, or when that lookup fails, the tsconfig files decide
		// instead.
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

		// Reading the config files runs inside a read action.
		return ReadAction.compute(() -> {
			Collection<TypeScriptConfig> files = TypeScriptConfigService.Provider.getConfigFiles(project);
			if (files.isEmpty()) {
				return null;
			}

			ArrayList<VirtualFile> result = ContainerUtil.newArrayList();
			for (TypeScriptConfig file : files) {
				VirtualFile directory = file.getConfigDirectory();
				VirtualFile configNodeModules = directory.findChild("node_modules");
				VirtualFile configLib = getTypeScriptLibFromNodeModules(configNodeModules);
				// A null lib is added like any other, at most once, so a config without TypeScript
				// still counts as its own entry. Example: configs giving lib A and null produce
				// [A, null], size two, so null is returned.
				if (!result.contains(configLib)) {
					result.add(configLib);
				}
			}

			// A lib is returned only when all config files agree on one entry, and then it may still be null.
			// Several configs give null unless they all point to the same lib.
			if (result.size() == 1) {
				return ContainerUtil.getFirstItem(result);
			}
			return null;
		});
	}

	/**
	 * Walks nodeModules/typescript/lib, giving null as soon as a step is missing, and returns lib
	 * only when one of its children has a name listed in TYPESCRIPT_SERVICE_FILES.
	 */
	public static VirtualFile getTypeScriptLibFromNodeModules(@Nullable VirtualFile nodeModules) {
		if (nodeModules == null) {
			return null;
		}

		VirtualFile typescript = nodeModules.findChild(TYPESCRIPT_MODULE_NAME);
		if (typescript == null) {
			return null;
		}

		VirtualFile lib = typescript.findChild(LIB_DIRECTORY);
		if (lib == null) {
			return null;
		}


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
		if (version == null) {
			return null;
		}

		// parseVersion gives null for text it cannot parse; otherwise the parsed version's
		// toString form is returned.
		Version parseVersion = Version.parseVersion(version);

		if (parseVersion == null) {
			return null;
		}

		return parseVersion.toString();
	}

	public static void fillFilePosition(@NotNull TypeScriptFileLocationRequestArgs args,
	                                    @NotNull VirtualFile virtualFile,
	                                    @NotNull Document document,
	                                    int positionInFileOffset) {
		// For an injected fragment the offset is first mapped to the host, and the host document
		// replaces the window, so line and column refer to the real file.
		if (document instanceof DocumentWindow) {
			positionInFileOffset = ((DocumentWindow) document).injectedToHost(positionInFileOffset);
			document = ((DocumentWindow) document).getDelegate();
		}
		int line = document.getLineNumber(positionInFileOffset);
		int offset = positionInFileOffset - document.getLineStartOffset(line);

		//IDE positions start from 0, tsc from 1
		args.line = line + 1;
		args.offset = offset + 1;

		// The file name goes through the same normalization the compiler config code uses.
		args.file = TypeScriptCompilerConfigUtil.normalizeNameAndPath(virtualFile);
	}

	@Nullable
	public static String getNodeInterpreterPath(Project project) {
		TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);
		String interpreter = settings.getNodeInterpreter();
		// With no interpreter in the settings, the project's default Node.js interpreter is used;
		// otherwise the stored reference is resolved against the project. Either way the path is
		// returned only if the interpreter is valid.
		if (interpreter == null) {
			return JSLanguageServiceUtil.getInterpreterPathIfValid(NodeJsInterpreterManager.getInstance(project).getInterpreter());
		}

		NodeJsInterpreterRef refName = NodeJsInterpreterRef.create(interpreter);
		return JSLanguageServiceUtil.getInterpreterPathIfValid(refName.resolve(project));
	}

	@Contract("!null,_->!null")
	public static String getRelativePath(@NotNull final Project project, @Nullable final String path) {
		// Null or empty input is returned unchanged, which keeps the contract that non-null input
		// gives non-null output.
		if (StringUtil.isEmpty(path)) {
			return path;
		}

		//noinspection ConstantConditions
		return ReadAction.compute(() -> {
			VirtualFile fileByPath = LocalFileSystem.getInstance().findFileByPath(path);

			if (fileByPath == null) {
				return path;
			}

			// The content-root lookup is skipped during indexing or for a closed or disposed
			// project, and the absolute path is then returned. Example: root/src/a.ts under
			// content root root becomes "/src/a.ts".
			if (!DumbService.isDumb(project) && !project.isDisposed() && project.isOpen()) {
				VirtualFile root = ProjectFileIndex.SERVICE.getInstance(project).getContentRootForFile(fileByPath);
				if (root != null) {
					return "/" + VfsUtilCore.getRelativePath(fileByPath, root);
				}
				return path;
			}
			return path;
		});
	}

	@Nullable
	public static JSLanguageServiceUtil.PsiElementInfo getPsiElementInfo(@Nullable final PsiFile file,
	                                                                     @NotNull final Document document,
	                                                                     @Nullable final TypeScriptResponseCommon.Location start,
	                                                                     @Nullable final TypeScriptResponseCommon.Location end) {
		if (start == null || end == null) {
			return null;
		}

		int line = start.line - 1;
		int startOffset = start.offset - 1;
		int endLine = end.line - 1;
		int endOffset = end.offset - 1;

		return JSLanguageServiceUtil.getElementInfo(file, document, line, startOffset, endLine, endOffset);
	}

	/** The body of the service's answer read as the given class; null when the answer has no body. */
	@Nullable
	public static <T> T deserialize(@NotNull Gson gson, @NotNull JSLanguageServiceAnswer answer, @NotNull Class<T> resultClass) {
		// Only the body member of the answer's JSON object is read; any other members are ignored.
		JsonElement body = answer.getElement().get("body");
		return body == null || body.isJsonNull() ? null : gson.fromJson(body, resultClass);
	}
}

/*
 * Resolves which TypeScript config applies to a file, edits a config's JSON arrays, and builds
 * glob path matchers from include/exclude patterns. Lookups for PSI files go through a per-file
 * parameterized cached value, computed by a provider that asks TypeScriptConfigService for the JS
 * or TS preferable config and recomputed after any PSI modification. JSON edits rebuild an array's
 * text, parse it inside a throwaway JSON file, and swap the parsed value in for the original
 * element. Matchers expand each pattern into several variants and join them into one glob
 * alternation for the default file system.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.html.HtmlLikeFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigUtil
{
	/**
	 * Get the path of the tsconfig file for the given file if it is not named tsconfig.json
	 */
	public static String getNonStandardProjectFileName(@NotNull Project project, @NotNull VirtualFile el)
	{
		// Gives null both when no config applies and when the config is named tsconfig.json in any
		// letter case, so config is dereferenced only when it is non-null.
		TypeScriptConfig config = getConfigForFile(project, el);
		return isNonStandardName(config) ? FileUtil.toSystemDependentName(config.getConfigFile().getPath()) : null;
	}

	@Nullable
	public static TypeScriptConfig getPreferableOrParentConfig(@NotNull PsiFile containingFile)
	{
		Project project = containingFile.getProject();

		TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);

		// The cached lookup gives null in dumb mode or for JS configs; only then is the service's
		// full config list searched for the closest ancestor directory that holds one.
		TypeScriptConfig configForFile = getConfigForPsiFile(containingFile);
		if(configForFile == null)
		{
			Collection<VirtualFile> allConfigs = service.getConfigFiles();
			if(!allConfigs.isEmpty())
			{
				configForFile = service.parseConfigFile(getNearestParentConfigFile(containingFile.getVirtualFile(), allConfigs));
			}
		}
		return configForFile;
	}

	@Nullable
	public static VirtualFile finDefaultTypesDirectory(@NotNull VirtualFile context)
	{
		// Null when no node_modules resolve root is found above the context or it has no @types
		// child.
		VirtualFile nodeModules = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(context);
		return nodeModules != null ? nodeModules.findChild("@types") : null;
	}

	public static String toLibraryName(@NotNull String rawName)
	{
		// Lowercasing comes first, so "ES6" maps to "es2015" and any other name, such as "ES2017",
		// comes back lowercased as "es2017".
		rawName = StringUtil.toLowerCase(rawName);

		if(rawName.equals("es6"))
		{
			return "es2015";
		}
		else if(rawName.equals("es7"))
		{
			return "es2016";
		}
		return rawName;
	}

	public static boolean hasConfigsWithNonStandardName(@NotNull Project project)
	{
		final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);

		// The name check ignores case, so "TSConfig.json" still counts as standard.
		return service.getConfigFiles().stream().anyMatch(el -> !el.getName().equalsIgnoreCase("tsconfig.json"));
	}

	public static boolean isNonStandardName(@Nullable TypeScriptConfig config)
	{
		if(config == null)
		{
			return false;
		}
		return isNonStandardName(config.getConfigFile());
	}

	public static boolean isNonStandardName(@NotNull VirtualFile configFile)
	{
		return !configFile.getName().equalsIgnoreCase("tsconfig.json");
	}

	@Nullable
	private static JsonProperty getFilesProperty(Project project, TypeScriptConfig config)
	{
		final PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
		return getProperty(file, "files");
	}

	@Nullable
	private static JsonProperty getIncludeProperty(Project project, TypeScriptConfig config)
	{
		final PsiFile file = PsiManager.getInstance(project).findFile(config.getConfigFile());
		return getProperty(file, "include");
	}

	@Nullable
	private static JsonProperty getProperty(@Nullable PsiFile file, @NotNull String propertyName)
	{
		if(file == null)
		{
			return null;
		}
		// Only the top-level object that is a direct child of the file is searched, so nested
		// properties are never returned.
		final JsonObject jsonObject = PsiTreeUtil.getChildOfType(file, JsonObject.class);
		if(jsonObject == null)
		{
			return null;
		}
		return jsonObject.findProperty(propertyName);
	}

	public static boolean addVirtualFileToConfigFiles(final Project project, VirtualFile file, final TypeScriptConfig config)
	{
		// Callers must hold a write action, and directory-based configs are rejected by the
		// assertion below.
		ApplicationManager.getApplication().assertWriteAccessAllowed();

		assert !config.isDirectoryBased();

		// Prefers the "files" array and falls back to "include"; when neither exists the method
		// returns false and adds no property.
		JsonProperty property = getFilesProperty(project, config);
		if(property == null)
		{
			property = getIncludeProperty(project, config);
			if(property == null)
			{
				return false;
			}
		}
		final JsonArray value = (JsonArray) property.getValue();
		if(value == null)
		{
			return false;
		}

		// The relative path is formed from the config file with '/' separators; null means none
		// could be formed and nothing is added.
		final String path = VfsUtilCore.findRelativePath(config.getConfigFile(), file, '/');

		if(path == null)
		{
			return false;
		}

		PsiElement result = addValueToJsonArray(project, value, path);
		if(result == null)
		{
			return false;
		}

		return true;
	}

	@Nullable
	public static PsiElement addValueToJsonArray(@NotNull Project project, @NotNull JsonArray value, @NotNull String toAdd)
	{
		// Works on the array's raw text: the new entry is inserted just before the last ']', so
		// existing entries and their formatting stay. For ["a.ts"] and "b.ts" the text becomes
		// ["a.ts","b.ts"]; for [] it becomes ["b.ts"].
		final List<JsonValue> list = value.getValueList();
		final String text = value.getText();
		final StringBuilder builder = new StringBuilder(text);

		final int i = text.lastIndexOf("]");

		// A leading comma is added only when the array already holds values.
		String str = (list.isEmpty() ? "" : ",") + "\"" + toAdd + "\"";

		builder.insert(i, str);

		// The rebuilt text is parsed into a fresh array, which replaces the old one in the tree;
		// the replacement is returned.
		return value.replace(createJSONAndGetPropertyValue(project, builder.toString()));
	}

	@NotNull
	private static JsonValue createJSONAndGetPropertyValue(@NotNull Project project, @NotNull String propertyValue)
	{
		// A dummy property name lets the value be parsed as part of a full JSON object; only the
		// parsed value is kept.
		String tempName = "tempName";

		JsonProperty property = createJsonProperty(project, tempName, propertyValue, false);

		return Objects.requireNonNull(property.getValue());
	}

	@NotNull
	public static JsonProperty createJsonProperty(@NotNull Project project, @NotNull String propertyName, @NotNull String propertyValue, boolean withComma)
	{
		// With name "files", value ["a"] and withComma false the text is { "files":["a"] };
		// withComma puts a trailing comma before the closing brace.
		String json = String.format("{ \"" + propertyName + "\":%s" + (withComma ? "," : "") + " }", propertyValue);

		PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, json);

		// Throws if the text does not parse into an object holding the named property.
		return Objects.requireNonNull(getProperty(psiFile, propertyName));
	}

	public static boolean strictNullChecks(@Nullable PsiElement context)
	{
		// False for null, invalid or non-TypeScript contexts, and when no TypeScript config
		// applies; JS configs are filtered out by getConfigForPsiFile.
		if(context == null || !context.isValid() || !DialectDetector.isTypeScript(context))
		{
			return false;
		}
		final TypeScriptConfig file = getConfigForPsiFile(context.getContainingFile());
		return file != null && file.strictNullChecks();
	}

	public static boolean noImplicitThis(@Nullable PsiElement context)
	{
		if(context == null || !context.isValid() || !DialectDetector.isTypeScript(context))
		{
			return false;
		}
		final TypeScriptConfig file = getConfigForPsiFile(context.getContainingFile());
		return file != null && file.noImplicitThis();
	}

	public static String getOutDirectory(VirtualFile baseFile, String relativeOrAbsolutePath)
	{
		// Empty input gives null and an absolute path is returned unchanged. A relative path is
		// canonicalized and split into segments such as "out" and "js" for "out/js", then looked
		// up under baseFile; null if that directory does not exist.
		if(StringUtil.isEmpty(relativeOrAbsolutePath))
		{
			return null;
		}

		boolean absolute = FileUtil.isAbsolute(relativeOrAbsolutePath);

		if(absolute)
		{
			return relativeOrAbsolutePath;
		}

		VirtualFile file = VfsUtil.findRelativeFile(baseFile, ArrayUtilRt.toStringArray(FileUtil.splitPath(FileUtil.toCanonicalPath(relativeOrAbsolutePath))));
		return file == null ? null : file.getCanonicalPath();
	}

	/**
	 * Key under which each PsiFile keeps its cached config value.
	 */
	private static final Key<ParameterizedCachedValue<TypeScriptConfig, PsiFile>> CACHE_KEY = Key.create("TypeScript.PsiFile.To.Config");

	// JS and HTML-like files that are not TypeScript get the JS config, everything else the TypeScript config
	private static final ParameterizedCachedValueProvider<TypeScriptConfig, PsiFile> CACHED_JS_TS_CONFIG_PROVIDER = psiFile ->
	{
		// The original file is used so that non-physical copies of a file resolve the same config
		// as their source.
		VirtualFile file = psiFile.getOriginalFile().getVirtualFile();
		Project project = psiFile.getProject();
		if(file == null)
		{
			// Each result depends on the PSI modification count, so any PSI change forces a
			// recompute.
			return CachedValueProvider.Result.create(null, PsiModificationTracker.MODIFICATION_COUNT);
		}
		TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
		TypeScriptConfig config;
		if((psiFile instanceof JSFile || psiFile instanceof HtmlLikeFile) && !DialectDetector.isTypeScript(psiFile))
		{
			config = service.getPreferableJSConfig(file);
		}
		else
		{
			config = service.getPreferableConfig(file);
		}
		return CachedValueProvider.Result.create(config, PsiModificationTracker.MODIFICATION_COUNT);
	};

	@Nullable
	public static TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile file)
	{
		return getConfigForPsiFile(file, false);
	}

	@Nullable
	public static TypeScriptConfig getConfigForPsiFile(@Nullable PsiFile file, boolean includeJSConfig)
	{
		// During indexing (dumb mode) no config is reported at all.
		if(file == null || DumbService.isDumb(file.getProject()))
		{
			return null;
		}
		// The file is both the cache holder and the parameter handed to the provider.
		TypeScriptConfig config = CachedValuesManager.getManager(file.getProject()).getParameterizedCachedValue(file, CACHE_KEY, CACHED_JS_TS_CONFIG_PROVIDER, false, file);

		// JS configs are hidden unless includeJSConfig is set.
		if(!includeJSConfig && config != null && config.isJSConfig())
		{
			return null;
		}
		return config;
	}

	@Nullable
	public static TypeScriptConfig getConfigForFile(@Nullable final Project project, @NotNull final VirtualFile file)
	{
		// Needs read access; unlike getConfigForPsiFile this asks the service directly, without
		// the cache or the dumb-mode check.
		ApplicationManager.getApplication().assertReadAccessAllowed();

		if(project == null)
		{
			return null;
		}

		final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);

		return service.getPreferableConfig(file);
	}

	public static boolean configGraphIncludesFile(@NotNull Project project, @NotNull VirtualFile file, @NotNull VirtualFile tsConfigFile)
	{
		ApplicationManager.getApplication().assertReadAccessAllowed();

		final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);

		TypeScriptConfig tsConfig = service.parseConfigFile(tsConfigFile);
		// A config file that cannot be parsed counts as not including the file.
		return tsConfig != null && service.configGraphIncludesFile(file, tsConfig);
	}

	@Deprecated
	@Nullable
	public static VirtualFile getNearestParentConfig(@Nullable VirtualFile file)
	{
		if(file == null)
		{
			return null;
		}

		// A directory argument is searched itself, any other file starts at its parent; the walk
		// goes upward until a tsconfig.json child is found, the root is passed, or a directory is
		// invalid.
		VirtualFile toSearch = file.isDirectory() ? file : file.getParent();

		while(toSearch != null && toSearch.isValid())
		{
			VirtualFile child = toSearch.findChild("tsconfig.json");
			if(child != null)
			{
				return child;
			}
			toSearch = toSearch.getParent();
		}
		return null;
	}

	@Nullable
	public static VirtualFile getNearestParentConfigFile(@Nullable VirtualFile file, @NotNull Collection<? extends VirtualFile> configs)
	{
		return ContainerUtil.getFirstItem(getNearestParentConfigFiles(file, configs));
	}

	@NotNull
	public static Collection<? extends VirtualFile> getNearestParentConfigFiles(@Nullable VirtualFile file, @NotNull Collection<? extends VirtualFile> configs)
	{
		if(file == null)
		{
			return Collections.emptyList();
		}
		// With zero or one config the collection is returned as is, without checking that the
		// config lies above the file.
		if(configs.size() <= 1)
		{
			return configs;
		}
		// Starts at the file's parent and, at each level upward, collects every config whose
		// directory is that level; the first level with any match wins. For /a/b/c.ts with configs
		// in /a and two in /a/b, both /a/b configs are returned.
		VirtualFile toSearch = file.getParent();
		Collection<VirtualFile> result = null;
		while(toSearch != null)
		{
			for(VirtualFile config : configs)
			{
				// Cancellation is checked on every comparison so long config lists can be
				// interrupted.
				ProgressManager.checkCanceled();
				if(config.getParent().equals(toSearch))
				{
					if(result == null)
					{
						result = new SmartList<>();
					}
					result.add(config);
				}
			}
			if(result != null)
			{
				return result;
			}
			toSearch = toSearch.getParent();
		}
		return ContainerUtil.emptyList();
	}

	@Nullable
	public static PathMatcher getExcludeMatchers(@NotNull TypeScriptConfig config)
	{
		// Exclude patterns may end with a recursive wildcard; include patterns may not.
		Collection<String> patterns = config.getExcludePatterns();
		return getMatcher(config, patterns, true);
	}

	@Nullable
	public static PathMatcher getIncludeMatchers(@NotNull TypeScriptConfig config)
	{
		Collection<String> patterns = config.getIncludePatterns();
		return getMatcher(config, patterns, false);
	}

	@Nullable
	private static PathMatcher getMatcher(@NotNull TypeScriptConfig config, @NotNull Collection<String> patterns, boolean allowTrailingRecursion)
	{
		return getMatcher(config.getConfigDirectory(), patterns, allowTrailingRecursion);
	}

	@Nullable
	public static PathMatcher getMatcher(@NotNull VirtualFile baseDir, @NotNull Collection<String> patterns, boolean allowTrailingRecursion)
	{
		String tsConfigDirectoryPath = baseDir.getPath();

		List<String> patternList = new ArrayList<>();
		//Patterns ending with /** are only accepted when trailing recursion is allowed (exclude property).
		String invalidTrailingRecursionPattern = "(^|/)\\*\\*/?$";
		//Patterns with '..' after a recursive wildcard /** are rejected.
		String invalidDotDotAfterRecursiveWildcardPattern = "(^|/)\\*\\*/(.*/)?\\.\\.($|/\\*?)";
		for(String pattern : patterns)
		{
			if((!allowTrailingRecursion && pattern.matches(invalidTrailingRecursionPattern)) ||
					pattern.matches(invalidDotDotAfterRecursiveWildcardPattern))
			{
				return null;
			}
			// Patterns resolve against the config directory unless absolute; braces are escaped
			// because all patterns are later joined inside one {a,b} glob group.
			String stringPath = escapeGlobPattern(JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(tsConfigDirectoryPath, pattern));
			preprocessPatterns(patternList, stringPath);
		}

		if(patternList.isEmpty())
		{
			return null;
		}

		FileSystem fs = FileSystems.getDefault();
		String result = "glob:{" + String.join(",", patternList) + "}";
		try
		{
			return fs.getPathMatcher(result);
		}
		catch(ProcessCanceledException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			Logger.getInstance(TypeScriptConfigUtil.class).error(e);

			// fall back to matching all files under the config directory
			Path path = Paths.get(tsConfigDirectoryPath);

			// On a bad glob the error is logged and every path under the config directory matches.
			return candidate -> candidate.startsWith(path);
		}
	}

	private static void preprocessPatterns(@NotNull List<String> patternList, @NotNull String stringPath)
	{
		patternList.add(stringPath);
		if(!stringPath.endsWith("*"))
		{
			patternList.add(stringPath + "/**");
		}
		String replace = StringUtil.replace(stringPath, "/**", "");
		patternList.add(replace);
		if(!replace.endsWith("*"))
		{
			patternList.add(replace + "/**");
		}
	}

	@NotNull
	private static String escapeGlobPattern(@NotNull String pattern)
	{
		return pattern.replace("{", "\\{").replace("}", "\\}");
	}

	@Nullable
	public static PathMatcher getPathMatcher(@NotNull Collection<String> rawPaths)
	{
		// Empty input gives null; raw paths are used as given, not resolved against a base
		// directory and with braces left unescaped.
		if(rawPaths.isEmpty())
		{
			return null;
		}

		final FileSystem fs = FileSystems.getDefault();
		List<String> objects = new ArrayList<>();
		rawPaths.forEach(el -> preprocessPatterns(objects, el));

		String result = "glob:{" + String.join(",", objects) + "}";

		try
		{
			return fs.getPathMatcher(result);
		}
		catch(ProcessCanceledException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			Logger.getInstance(TypeScriptConfigUtil.class).warn(e);

			// Unlike getMatcher, a bad glob here only warns and yields a matcher that accepts
			// nothing.
			return candidate -> false;
		}
	}

	public static boolean isRootDiskPath(@NotNull String stringPath)
	{
		return FileUtil.isAbsolute(stringPath);
	}

	public static boolean allowJS(@Nullable PsiFile file)
	{
		// False when no TypeScript config applies, including during dumb mode and when only a JS
		// config is found.
		TypeScriptConfig config = getConfigForPsiFile(file);
		if(config == null)
		{
			return false;
		}
		return config.allowJs();
	}
}

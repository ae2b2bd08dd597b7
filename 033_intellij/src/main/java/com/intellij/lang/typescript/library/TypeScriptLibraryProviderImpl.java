/*
 * Implements the library service on top of one TypeScriptLibraries snapshot held in a volatile
 * field. The constructor takes a snapshot and, if any bundled file is invalid, starts an
 * asynchronous local file system refresh. That refresh's callback builds a fresh snapshot and
 * announces a roots change, at most once per instance because of the myRefreshed flag. Per-file
 * queries read tsconfig data to choose between the default and ES6 base library and to add any
 * extended libraries named in the configs' lib lists.
 */
package com.intellij.lang.typescript.library;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptLibraryProviderImpl implements TypeScriptLibraryProvider {
  public static final Logger LOG = Logger.getInstance(TypeScriptLibraryProviderImpl.class);

  public static final String LIB_PREFIX = "lib";

  /**
   * Static, so it is shared by every project; when set, getPredefinedLibraries returns an empty
   * set.
   */
  private static boolean SKIP_DEFAULT_LIBRARY = false;

  public static void setSkipDefaultLibrary(boolean value) {
    SKIP_DEFAULT_LIBRARY = value;
  }

  @NotNull
  private final Project myProject;

  @NotNull
  private volatile TypeScriptLibraries myLibrary;

  private volatile boolean myRefreshed = false;

  private void reloadLibrary() {
	// Prevents a second rebuild when more than one refresh callback completes.
	if(!myRefreshed)
	{
		myLibrary = new TypeScriptLibraries();
		// Announces a roots change so the project picks up the newly loaded library files.
		ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), false, true);
		myRefreshed = true;
	}
  }

  private static void asyncRefresh(@NotNull TypeScriptLibraries myLibrary, @NotNull Runnable completeCallback) {
	  Collection<VirtualFile> toRefresh = myLibrary.getFilesToRefresh();

	  // When every file is already valid, nothing is refreshed and the callback never runs.
	  if(!toRefresh.isEmpty())
	  {
		  LOG.info("Start refreshing typescript libraries");
		  List<VirtualFile> list = VfsUtil.markDirty(true, true, VfsUtilCore.toVirtualFileArray(toRefresh));
		  // Refreshes asynchronously and recursively; the callback runs when the refresh finishes.
		  LocalFileSystem.getInstance().refreshFiles(list, true, true, () -> {
			  LOG.info("End refreshing typescript libraries");
			  completeCallback.run();
		  });
	  }
  }

  public TypeScriptLibraryProviderImpl(@NotNull Project project) {
	  myProject = project;

	  myLibrary = new TypeScriptLibraries();

	  asyncRefresh(myLibrary, () -> reloadLibrary());
  }

  @Override
  @NotNull
  public Set<VirtualFile> getAllPredefinedLibraries() {
    Set<VirtualFile> libs = myLibrary.getAllLibs();

    // Files can become invalid after the snapshot was taken, so validity is checked on every call.
    boolean hasInvalidFiles = libs.stream().anyMatch(el -> !el.isValid());
    if(hasInvalidFiles) {
    	// Before the one rebuild, another refresh is started; after it, invalid files are only
    	// logged.
    	if(!myRefreshed) {
    		asyncRefresh(myLibrary, () -> reloadLibrary());
	    } else {
		    LOG.error("Some of the library files are invalidated after refresh");
	    }
    }

    // Invalid files are filtered out of a returned copy, and the snapshot itself is left as it is.
    return hasInvalidFiles ? libs.stream().filter(VirtualFile::isValid).collect(Collectors.toSet()) : libs;
  }

  @NotNull
  @Override
  public Set<VirtualFile> getPredefinedLibraries(@NotNull VirtualFile file) {
    if (SKIP_DEFAULT_LIBRARY) {
      return ContainerUtil.immutableSet();
    }

    Collection<TypeScriptConfig> configs = TypeScriptConfigService.Provider.getConfigFiles(myProject);
    // With a single config, or for a file under node_modules, all configs apply; otherwise only
    // those that include the file.
    Collection<TypeScriptConfig> includes = configs.size() > 1 && !TypeScriptUtil.isUnderNodeModules(file, myProject)
													? TypeScriptConfigService.Provider.getConfigInclude(myProject, file) : configs;
    if (includes.isEmpty()) {
      // No config applies, so the project's language level alone picks the base library and no
      // extended ones are added.
      return getLibraries(JSRootConfiguration.getInstance(myProject).getLanguageLevel().isES6Compatible(), null);
    }

    List<String> additionalLibs = null;
    boolean targetES6 = false;
    for (TypeScriptConfig config : includes) {
      // ES6 is chosen if any applicable config targets ES6 or lists the ES6 lib.
      targetES6 |= (config.getLanguageTarget() == TypeScriptConfig.LanguageTarget.ES6) || config.hasES6Lib();
		Collection<String> names = config.getLibNames();
      if (!names.isEmpty()) {
        if (additionalLibs == null) {
          additionalLibs = ContainerUtil.newSmartList();
        }
        additionalLibs.addAll(names);
      }
    }

    return getLibraries(targetES6, additionalLibs);
  }

  @NotNull
  private Set<VirtualFile> getLibraries(boolean isES6, @Nullable List<String> additionalLibs) {
    Set<VirtualFile> defaultLibrary = isES6 ? myLibrary.getES6Libs() : myLibrary.getDefaultLibs();
    if (additionalLibs != null && !additionalLibs.isEmpty()) {
      // Copies the base set so the snapshot's immutable sets stay unchanged.
      Set<VirtualFile> result = ContainerUtil.newHashSet(defaultLibrary);
      for (VirtualFile file : myLibrary.getAllLibs()) {
        String rawName = file.getName();
        if (LIBS_D_TS.contains(rawName)) {
          continue;
        }

        // strip the "lib." prefix and the ".d.ts" suffix to get the lib name used in tsconfig
        String name;
			// Worked example: lib.es2017.object.d.ts has length 22, so startIndex is 4 and
			// endIndex is 17, giving es2017.object.
			int startIndex = LIB_PREFIX.length() + 1;
			int endIndex = rawName.length() - ".d.ts".length();
			if(startIndex <= endIndex && endIndex <= rawName.length()) {
				name = rawName.substring(startIndex, endIndex);
			} else {
				// Names shorter than nine characters give a startIndex above endIndex and are
				// skipped.
				LOG.error("Name rage error start:" + startIndex + " end: " + endIndex + " name " + rawName);
				continue;
			}

        if (additionalLibs.contains(name)) {
          result.add(file);
        }
      }

      return result;
    }

    return defaultLibrary;
  }
}

/*
 * Finds the bundled TypeScript declaration files in the compiler folder's external directory and
 * stores them in immutable sets when the object is built. The two base libraries each get a
 * one-element set, which is empty unless that file was found and valid. The extended libraries
 * join them in a combined set, kept once with invalid entries and once without. Nothing changes
 * after construction, so a refresh uses getFilesToRefresh to reload files before a new instance is
 * built.
 */
package com.intellij.lang.typescript.library;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TypeScriptLibraries {

	@NotNull
	private final Set<VirtualFile> myAllLibsIncludeInvalid;

	@NotNull
	private final Set<VirtualFile> myAllLibs;

	@NotNull
	private final Set<VirtualFile> myES6Libs;

	@NotNull
	private final Set<VirtualFile> myDefaultLibs;


	public TypeScriptLibraries() {
		VirtualFile defaultLib = getTypeScriptPredefinedLibFile(TypeScriptLibraryProvider.LIB_D_TS);
		VirtualFile es6Lib = getTypeScriptPredefinedLibFile(TypeScriptLibraryProvider.LIB_ES6_D_TS);
		Set<VirtualFile> libsIncludeInvalid = ContainerUtil.newHashSet();
		if(defaultLib != null) {
			libsIncludeInvalid.add(defaultLib);
		}

		if(es6Lib != null) {
			libsIncludeInvalid.add(es6Lib);
		}

		// Only files that were found are added, so this set holds no nulls even though it may hold
		// invalid files.
		libsIncludeInvalid.addAll(createExtendedLibs());

		myDefaultLibs = createLibSetIfValid(defaultLib);
		myES6Libs = createLibSetIfValid(es6Lib);
		myAllLibsIncludeInvalid = Collections.unmodifiableSet(libsIncludeInvalid);
		// Validity is checked once here; a file that becomes invalid later stays in this set.
		myAllLibs = Collections.unmodifiableSet(libsIncludeInvalid.stream().filter(TypeScriptLibraries::isValid)
				.collect(Collectors.toSet()));
	}

	@NotNull
	public Set<VirtualFile> getES6Libs() {
		return myES6Libs;
	}

	@NotNull
	public Set<VirtualFile> getDefaultLibs() {
		return myDefaultLibs;
	}

	@NotNull
	public Set<VirtualFile> getAllLibs() {
		return myAllLibs;
	}

	@NotNull
	public Set<VirtualFile> getAllLibsIncludeInvalid() {
		return myAllLibsIncludeInvalid;
	}

	private static boolean isValid(@Nullable VirtualFile file) {
		return file != null && file.isValid();
	}

	@NotNull
	private static Set<VirtualFile> createLibSetIfValid(@Nullable VirtualFile file) {
		return isValid(file) ? ContainerUtil.immutableSet(file) : Collections.emptySet();
	}

	@NotNull
	private static Set<VirtualFile> createExtendedLibs() {
		List<String> toProcess = ContainerUtil.newArrayList();
		toProcess.addAll(TypeScriptLibraryProvider.LIBS_EXTENDED);
		// Names with no file on disk map to null and are dropped, so a missing extended library is
		// left out without notice.
		return toProcess.stream().map(TypeScriptLibraries::getTypeScriptPredefinedLibFile).filter(el -> el != null).collect(Collectors.toSet());
	}

	@Nullable
	private static VirtualFile getTypeScriptPredefinedLibFile(@NotNull String name)
	{
		VirtualFileSystem fileSystem = VirtualFileManager.getInstance().getFileSystem("file");
		// Returns null when the "file" scheme is not served by a local file system.
		if(!(fileSystem instanceof LocalFileSystem))
		{
			return null;
		}

		LocalFileSystem localFileSystem = (LocalFileSystem) fileSystem;

		// For example, lib.es2016.d.ts resolves to external/lib.es2016.d.ts inside the compiler
		// folder.
		File ioFile = new File(TypeScriptUtil.getTypeScriptCompilerFolderFile(), "external" + File.separator + name);
		VirtualFile file = JSLibraryUtil.findFileByIoFile(localFileSystem, ioFile);
		return JSLibraryUtil.convertFile(file);
	}

	@NotNull
	public Collection<VirtualFile> getFilesToRefresh() {
		Set<VirtualFile> allLibs = getAllLibsIncludeInvalid();

		// Once any file is invalid, all files are returned, not only the invalid ones; an empty
		// result means nothing needs reloading.
		return allLibs.stream().anyMatch(el -> !el.isValid()) ? allLibs : Collections.emptySet();
	}
}

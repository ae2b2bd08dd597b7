/*
 * Describes one TypeScript compile request: the files to compile with a modification stamp for
 * each, optional unsaved editor content, optional module root paths and a compiler id.
 * shouldGetValueFromCache compares the request's stamp with a caller-supplied map of last compile
 * stamps to decide whether a cached result can be reused. updateCompileTimeStampsAndReturnCommand
 * writes stamps into a caller-owned path-to-stamp map and builds the compiler command, or returns
 * null when nothing needs compiling. A stamp of -1, set by the collection constructor, marks a
 * file that is compiled whatever the stamps say. Subclasses change behaviour through
 * shouldShowErrorsInToolWindow, forceCompile and isReturnCompiledFiles.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.lang.javascript.compiler.JSLanguageCompileInfo;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerCommand;
import com.intellij.lang.typescript.compiler.protocol.commands.TypeScriptCompilerCommandToCompile;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompileInfo implements JSLanguageCompileInfo {
	@NotNull
	private final Map<String, Long> myChangedFilesToTimeStamp;
    @Nullable
    private final Map<String, String> myUnsavedFilesContent;
    private final boolean myIsAnnotate;
	private final boolean myShouldGetValueFromCache;
	/**
	 * Content root and source root paths handed through to the command unchanged; may be null.
	 */
	private final Pair<String, String> myModuleInfo;
	@NotNull
	private final String myCompilerId;

	@NotNull
	public String getCompilerId()
	{
		String myCompilerId=this.myCompilerId;
		if(myCompilerId==null){
			throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfo",
					"getCompilerId"));
		}
		return myCompilerId;
	}

	/**
	 * Builds a request with no stamps: each path maps to -1, annotation mode is on, cache reads
	 * are off and no unsaved content is sent. Duplicate paths collapse into one map key.
	 */
	public TypeScriptCompileInfo(@NotNull Collection<String> changedFiles, Pair<String, String> moduleInfo,@NotNull String compilerId)
	{
		if(changedFiles==null){
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"changedFiles",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfo",
					"<init>"));
		}
		if(compilerId==null){
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"compilerId",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfo",
					"<init>"));
		}
		myModuleInfo=moduleInfo;
		myCompilerId=compilerId;
		myChangedFilesToTimeStamp=ContainerUtil.newHashMap();
		myIsAnnotate=true;
		myShouldGetValueFromCache=false;
		myUnsavedFilesContent=null;

		for(String file : changedFiles)
		{
			myChangedFilesToTimeStamp.put(file,-1L);
		}
	}

	/**
	 * Keeps references to the given maps, so later changes the caller makes to them show through
	 * here.
	 */
	public TypeScriptCompileInfo(@NotNull Map<String, Long> changedFilesToTimeStamp,
			@Nullable Map<String, String> unsavedFilesContent,
			boolean isAnnotate,
			boolean shouldGetValueFromCache,
			Pair<String, String> moduleInfo,
			@NotNull String compilerId)
    {
	    this.myCompilerId=compilerId;
	    this.myModuleInfo=moduleInfo;
        this.myUnsavedFilesContent = unsavedFilesContent;
        this.myChangedFilesToTimeStamp = changedFilesToTimeStamp;
        this.myIsAnnotate = isAnnotate;
	    this.myShouldGetValueFromCache=shouldGetValueFromCache;
	}

	@Override
	public boolean shouldShowErrorsInToolWindow()
	{
		return true;
	}

	@Override
	public boolean shouldSaveValueToCache()
	{
		// Results are cached only for requests in annotation mode.
		return this.myIsAnnotate;
	}

	protected boolean isReturnCompiledFiles()
	{
		return false;
	}

	@Override
	@Nullable
	public String getCacheKey()
	{
		// A cache key exists only for exactly one file; with zero or several files no key is
		// produced.
		if(this.myChangedFilesToTimeStamp.size() != 1)
		{
			return null;
		}

		Map.Entry<String, Long> item=ContainerUtil.getFirstItem(this.myChangedFilesToTimeStamp.entrySet());
		if(item == null)
		{
			return null;
		}
		return item.getKey();
	}

	public boolean forceCompile()
	{
		return false;
	}

	@Override
	public boolean shouldGetValueFromCache(Map<String, Long> filePathToLastCompileTimeStamp)
	{
		if(!this.myShouldGetValueFromCache)
		{
			return false;
		}

		// Only the first entry is checked, so this expects a single-file request; an empty map
		// fails the assertion when assertions are enabled.
		Map.Entry<String, Long> item=ContainerUtil.getFirstItem(this.myChangedFilesToTimeStamp.entrySet());
		assert item != null;
		Long oldTimestamp=filePathToLastCompileTimeStamp.get(item.getKey());
		// Example: entry (a.ts, 42) with a last-compile map holding a.ts -> 42 gives true; a path
		// missing from that map gives false, since 42 never equals null.
		return item.getValue().equals(oldTimestamp);
	}

	@Override
	@Nullable
	public JSLanguageCompilerCommand updateCompileTimeStampsAndReturnCommand(Map<String, Long> pathToChangeTimeStamp)
	{
		// Collects the paths sent to the compiler, while pathToChangeTimeStamp is shared state
		// updated in place.
		List<String> newToCompileChangedFiles=ContainerUtil.newArrayList();
		for(Map.Entry<String, Long> entry : this.myChangedFilesToTimeStamp.entrySet())
		{
			String path=entry.getKey();
			// A -1 stamp always compiles the file and removes its recorded stamp, so a later
			// stamped request for that path finds no entry and compiles too.
			if(entry.getValue() < 0)
			{
				newToCompileChangedFiles.add(path);
				pathToChangeTimeStamp.remove(path);
				continue;
			}
            final long fixedModifiedStamp=entry.getValue().longValue();
            Long timeStamp = pathToChangeTimeStamp.get(path);
            // Compiles when the path has no recorded stamp, in annotation mode, or when the stamps
            // differ. Example: recorded 10 and entry 10 with annotation off skips the file; entry
            // 12 compiles it and records 12.
            if (timeStamp == null || myIsAnnotate || fixedModifiedStamp != timeStamp) {
			newToCompileChangedFiles.add(path);
			pathToChangeTimeStamp.put(path, entry.getValue());
		}
        }
		// Returns null only when no file needs compiling and forceCompile is false, so a forced
		// request with an empty file list still gets a command.
		return newToCompileChangedFiles.isEmpty() && !this.forceCompile() ? null :
				new TypeScriptCompilerCommandToCompile(this.myCompilerId,
						newToCompileChangedFiles,
						this.myUnsavedFilesContent,
						this.myModuleInfo,
						this.isReturnCompiledFiles());
	}

	@Override
	public String toString()
	{
		return this.myChangedFilesToTimeStamp.keySet().toString();
	}

	@NotNull
	public Set<String> getChangedFiles()
	{
		Set<String> set=this.myChangedFilesToTimeStamp.keySet();
		if(set==null){
			throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfo",
					"getChangedFiles"));
		}
		return set;
	}
}

/*
 * Factory methods build TypeScriptCompileInfo requests for three cases: annotating the current
 * file together with the content of unsaved editors, compiling one file on demand, and compiling
 * for a config. Each asks TypeScriptCompilerService or TypeScriptCompilerConfigUtil for the
 * compiler id, and the file-based ones use the service's path normalization and attach module root
 * paths from getModuleInfoIfNeed. The on-demand and config variants are anonymous subclasses that
 * keep errors out of the tool window and ask for compiled files back; the config variant also
 * forces a command with an empty file list. toPath turns a config file into its directory path.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompileInfoBuilder
{
	@NotNull
	public static TypeScriptCompileInfo createCompilerInputWithUnSavedFiles(Project project,
			@NotNull VirtualFile currentVirtualFile,
			boolean shouldGetValueFromCache,
			long documentModificationTime)
	{
		if(currentVirtualFile==null){
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"currentVirtualFile",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfoBuilder",
					"createCompilerInputWithUnSavedFiles"));
		}
		String path=TypeScriptCompilerService.normalizeNameAndPath(currentVirtualFile);
		String compilerId=TypeScriptCompilerService.getService(project).getCompilerId(currentVirtualFile);
		Map<String, String> nameToContent=ContainerUtil.newHashMap();
		FileDocumentManager manager=FileDocumentManager.getInstance();
		long stamp=currentVirtualFile.getModificationStamp();
		// Every unsaved document is scanned: it can raise the stamp when it belongs to the current
		// file, and its text is sent when it is a local file of an accepted type, so the compiler
		// also sees edits in other files.
		for(Document document : manager.getUnsavedDocuments())
		{
			VirtualFile virtualFile=manager.getFile(document);
			long currentDocumentStamp=document.getModificationStamp();

			if(currentVirtualFile.equals(virtualFile) && currentDocumentStamp > stamp)
			{
				stamp=currentDocumentStamp;
			}

			if(virtualFile != null && virtualFile.isInLocalFileSystem() &&
					TypeScriptCompilerSettings.acceptFileType(virtualFile.getFileType()))
			{
				// Keys use the same normalized form as the request path, so content can be matched
				// to paths.
				nameToContent.put(TypeScriptCompilerService.normalizeNameAndPath(virtualFile),
						document.getText());
			}
		}

		if(stamp<documentModificationTime)
		{
			stamp=documentModificationTime;
		}

		// Annotation mode is on, so updateCompileTimeStampsAndReturnCommand recompiles this file
		// every time and the result may be cached.
		TypeScriptCompileInfo info=new TypeScriptCompileInfo(
				ContainerUtil.newHashMap(Pair.create(path, stamp)),
				nameToContent,
				true, shouldGetValueFromCache,
				getModuleInfoIfNeed(currentVirtualFile, project),
				compilerId);

		if(info==null){
			throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfoBuilder",
					"createCompilerInputWithUnSavedFiles"));
		}
		return info;
	}

	/**
	 * Builds a request for one file with no stamp, so it always compiles; errors stay out of the
	 * tool window and compiled files are returned.
	 */
	public static TypeScriptCompileInfo createSimpleCompilerInput(Project project,
			@NotNull VirtualFile currentVirtualFile)
	{
		if(currentVirtualFile==null){
			throw new IllegalArgumentException(String.format(	"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"currentVirtualFile",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfoBuilder",
					"createSimpleCompilerInput"));
		}

		String compilerId=TypeScriptCompilerService.getService(project).getCompilerId(currentVirtualFile);

		List<String> fileNames=ContainerUtil.createMaybeSingletonList(TypeScriptCompilerService.normalizeNameAndPath(currentVirtualFile));
		return new TypeScriptCompileInfo(fileNames, getModuleInfoIfNeed(currentVirtualFile, project),compilerId)
		{
			@Override
			public boolean shouldShowErrorsInToolWindow()
			{
				return false;
			}

			@Override
			protected boolean isReturnCompiledFiles()
			{
				return true;
			}
		};
	}

	/**
	 * Builds a request with no files and no module info. The compiler id is chosen for the config,
	 * and forceCompile makes updateCompileTimeStampsAndReturnCommand return a command even though
	 * the file list is empty.
	 */
	public static TypeScriptCompileInfo createCompilerInputForConfig(Project project,TypeScriptConfig config)
	{
		String compilerIdForConfig=TypeScriptCompilerConfigUtil.getCompilerIdForConfig(config);
        return new TypeScriptCompileInfo(
				ContainerUtil.emptyList(),
				null,
				compilerIdForConfig
		)
		{
			@Override
			public boolean shouldShowErrorsInToolWindow()
			{
				return false;
			}

			@Override
			public boolean forceCompile()
			{
				return true;
			}

			@Override
			protected boolean isReturnCompiledFiles()
			{
				return true;
			}
		};
	}

	@Nullable
	public static Pair<String, String> getModuleInfoIfNeed(@NotNull VirtualFile file, @NotNull Project project)
	{
		if(file==null){
			throw new IllegalArgumentException(String.format(	"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"file",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfoBuilder",
					"getModuleInfoIfNeed"));
		}
		if(project==null){
			throw new IllegalArgumentException(String.format(	"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"project",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfoBuilder",
					"getModuleInfoIfNeed"));
		}
		TypeScriptCompilerSettings settings=TypeScriptCompilerSettings.getSettings(project);
		if(settings.isHasOutDirectory())
		{
			ProjectFileIndex projectFileIndex=ProjectFileIndex.SERVICE.getInstance(project);
			VirtualFile contentRoot=projectFileIndex.getContentRootForFile(file);
			String contentRootPath=null;
			if(contentRoot != null)
			{
				contentRootPath=TypeScriptCompilerService.normalizeNameAndPath(contentRoot.getCanonicalPath());
			}
			VirtualFile sourceRoot=projectFileIndex.getSourceRootForFile(file);
			String sourceRootPath=null;

			if(sourceRoot != null)
			{
				sourceRootPath=TypeScriptCompilerService.normalizeNameAndPath(sourceRoot.getCanonicalPath());
			}
			return Pair.create(contentRootPath, sourceRootPath);
		}
		else
		{
			return null;
		}
	}

	@NotNull
	public static String toPath(@NotNull VirtualFile configFile)
	{
		if(configFile==null){
			throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"configFile",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfoBuilder",
					"toPath"));
		}
		String canonicalPath=configFile.getParent().getCanonicalPath();
		assert canonicalPath != null;
		String s=FileUtil.toSystemDependentName(canonicalPath);
		if(s==null){
			throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
					"com/intellij/lang/typescript/compiler/TypeScriptCompileInfoBuilder",
					"toPath"));
		}
		return s;
	}
}

/*
 * Offers candidate module names under which a file can be imported from a Node package, handing
 * each to a processor that can stop the search by returning false. Core module files come first
 * under their bare file name, then names from the node_modules lookup, then the base builder's
 * generic names. Inside a package, the bare package name is offered when the file is a main entry,
 * or when a main entry or its CommonJS re-export declares the symbol. After that the file's
 * directory and the file itself are offered. Paths inside an alternative entry directory such as
 * es or esnext are also remapped to the main entry directory.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.NodeJSModulesSearcher;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.PairFunction;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class JSAnyModuleImportPathBuilder extends JSImportPathBuilder
{
	public JSAnyModuleImportPathBuilder(@NotNull JSImportPathConfiguration configuration)
	{
		super(configuration);
	}

	@Override
	public void processModuleNamesWithoutExistingImports(@NotNull Processor<JSModuleNameInfo> processor)
	{
		// A core module is offered under its file name without extension (for example "path.js"
		// gives "path"), with the file serving as both the module and the resolved file.
		boolean isCoreLibraryFile = NodeJSModulesSearcher.isCoreModuleFile(myPlace, myFileToImport);
		if(isCoreLibraryFile)
		{
			if(!processor.process(createModuleNameInfo(myFileToImport.getNameWithoutExtension(), myFileToImport, myFileToImport)))
			{
				return;
			}
		}

		// A false result means the processor declined further names, so the base-class names must
		// not be offered.
		if(!processModuleNameUsingNodeModules(processor))
		{
			return;
		}

		super.processModuleNamesWithoutExistingImports(processor);
	}

	@Override
	protected boolean processModuleUsingNodeModules(@NotNull Processor<JSModuleNameInfo> processor, @NotNull NodeModuleUtil.NodeModuleStructure structure)
	{
		// The plain main files are kept apart from the re-exports because the directory remapping
		// below works only from the real entry points.
		Collection<VirtualFile> mainCandidates = resolveFileAsNpmPackage(structure.moduleDirectory);

		Collection<VirtualFile> mainCandidatesAndReExports = new HashSet<>(mainCandidates);

		// The set removes files that appear both as a main file and as a re-export.
		mainCandidatesAndReExports.addAll(getCommonJSReExports(myPlace, mainCandidatesAndReExports));

		// Without an element to import, a candidate qualifies only when it is the file being
		// imported.
		boolean checkSymbol = myElementToImport != null;

		// this will resolve import { Foo } from react => react/lib/React.js (which contains 'export class Foo')
		// or vaadin-login-form => /vaadin-login-form.js (which contains 'import { Foo } from 'login-form-element.js'; export { Foo }')
		for(VirtualFile effectiveMainFile : mainCandidatesAndReExports)
		{
			// Because && binds tighter than ||, the symbol check runs only when there is an
			// element and the file is not already an exact match.
			if(effectiveMainFile.equals(myFileToImport) || checkSymbol && ES6CreateImportUtil.checkSymbolInFile(myProject, effectiveMainFile, myElementToImport, myPlace))
			{
				boolean continueFlag = processor.process(createNodeModuleNameInfo(structure, structure.moduleDirectory, myFileToImport));

				if(!continueFlag)
				{
					return false;
				}
				// The bare package name is offered at most once, even if several candidates
				// contain the symbol.
				break;
			}
		}

		return processHierarchy(structure.moduleDirectory, (candidate, resolved) ->
		{
			// Each hierarchy entry may yield two names, the remapped one and the original.
			Collection<JSModuleNameInfo> infos = createAndRemap(structure, candidate, resolved, mainCandidates);

			for(JSModuleNameInfo info : infos)
			{
				if(!processor.process(info))
				{
					return false;
				}
			}

			return true;
		});
	}

	@NotNull
	private Collection<JSModuleNameInfo> createAndRemap(@NotNull NodeModuleUtil.NodeModuleStructure structure,
														@NotNull VirtualFile moduleOrFileToImport,
														@NotNull VirtualFile resolvedFile,
														@NotNull Collection<VirtualFile> mainCandidatesAndReExports)
	{
		JSModuleNameInfo result = createNodeModuleNameInfo(structure, moduleOrFileToImport, resolvedFile);

		// The original name is always part of the result, alone or after the remapped one.
		Collection<JSModuleNameInfo> infos = remapESDirectory(structure, moduleOrFileToImport, resolvedFile, mainCandidatesAndReExports, result);

		return infos;
	}

	/**
	 * Maps a module path inside an alternative entry directory (es, esnext, ...) to the main entry directory.
	 */
	@NotNull
	private Collection<JSModuleNameInfo> remapESDirectory(@NotNull NodeModuleUtil.NodeModuleStructure structure,
														  @NotNull VirtualFile moduleOrFileToImport,
														  @NotNull VirtualFile resolvedFile,
														  @NotNull Collection<VirtualFile> mainCandidates,
														  @NotNull JSModuleNameInfo result)
	{
		// With at most one main candidate there is no alternative entry directory to map from.
		if(mainCandidates.size() <= 1)
		{
			return Collections.singletonList(result);
		}

		VirtualFile file = getJSMainFile(structure);
		if(file == null)
		{
			return Collections.singletonList(result);
		}

		VirtualFile jsMainDirectory = file.getParent();
		// es, esnext, ecmanext etc dirs
		final List<String> esNextDirectories = getJSNextDirectories(mainCandidates, jsMainDirectory.getName());

		String moduleName = result.getModuleName();
		if(!esNextDirectories.isEmpty())
		{
			for(String esNextDirectory : esNextDirectories)
			{
				// Example: main lib/index.js and candidate es/index.js give target "/es/" with
				// replacement "/lib/", so /pkg/es/button.js becomes /pkg/lib/button.js.
				final String target = "/" + esNextDirectory + "/";

				// The test uses the module name, but the replacement below runs on the file's real
				// path; String.replace changes every occurrence of the target.
				if(moduleName.contains(target))
				{
					String path = moduleOrFileToImport.getPath();

					// When the main file sits directly in the package root, the segment collapses
					// to "/", so /pkg/es/button.js becomes /pkg/button.js.
					final String replacement = jsMainDirectory.equals(structure.moduleDirectory) ? "/" : "/" + jsMainDirectory.getName() + "/";

					String newPath = path.replace(target, replacement);
					// Nothing is remapped unless the rewritten path exists on the same file
					// system.
					VirtualFile candidate = moduleOrFileToImport.getFileSystem().findFileByPath(newPath);
					if(candidate != null)
					{
						// A directory candidate keeps the previously resolved file as its
						// resolution target.
						if(!candidate.isDirectory())
						{
							resolvedFile = candidate;
						}

						return ContainerUtil.newArrayList(createNodeModuleNameInfo(structure, candidate, resolvedFile), result);
					}
				}
			}
		}

		return Collections.singletonList(result);
	}

	@NotNull
	private static List<String> getJSNextDirectories(@NotNull Collection<VirtualFile> mainCandidates, @NotNull String indexDirectoryName)
	{
		// Yields the parent directory name of each main candidate, except candidates in the main
		// entry directory; results are not deduplicated.
		return StreamEx.of(mainCandidates).map(VirtualFile::getParent).nonNull().map(VirtualFile::getName).filter(el -> !el.equals(indexDirectoryName)).toList();
	}

	@Nullable
	private static VirtualFile getJSMainFile(@NotNull NodeModuleUtil.NodeModuleStructure structure)
	{
		VirtualFile moduleDirectory = structure.moduleDirectory;

		PackageJsonData data = getPackageJsonData(moduleDirectory);
		if(data == null)
		{
			return null;
		}

		String main = data.getMain();
		// Resolves the package.json "main" field against the module directory to the actual main
		// file.
		return NodeModuleSearchUtil.findMainModuleByPath(moduleDirectory, main);
	}

	@Nullable
	private static PackageJsonData getPackageJsonData(VirtualFile moduleDirectory)
	{
		VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(moduleDirectory);
		if(packageJson == null)
		{
			return null;
		}

		return PackageJsonData.getOrCreate(packageJson);
	}

	@Override
	protected boolean processHierarchy(@NotNull VirtualFile parentToStop, @NotNull PairFunction<? super VirtualFile, ? super VirtualFile, Boolean> parentFileProcessor)
	{
		// Offers the file's parent directory and then the file itself to the processor, without
		// climbing further up the tree.
		return processElements(ContainerUtil.newArrayList(myFileToImport.getParent(), myFileToImport), parentFileProcessor);
	}

	@NotNull
	private static Collection<VirtualFile> getCommonJSReExports(@NotNull PsiElement node, @NotNull Collection<VirtualFile> mainFiles)
	{
		// Collects every CommonJS re-export target of every main file into one list.
		return StreamEx.of(mainFiles).flatMap(el -> NodeModuleSearchUtil.getCommonJSReExportForModule(node.getProject(), el).stream()).toList();
	}

	@NotNull
	@Override
	protected Collection<VirtualFile> resolveFileAsNpmPackage(@NotNull VirtualFile moduleFileOrDirectory)
	{
		Collection<VirtualFile> simpleResolved = super.resolveFileAsNpmPackage(moduleFileOrDirectory);

		// For a directory, the main files found by the package lookup are merged with the base
		// resolution, and the set removes duplicates.
		if(moduleFileOrDirectory.isDirectory())
		{
			Collection<VirtualFile> files = new HashSet<>(simpleResolved);

			Pair<Boolean, NodeModuleSearchUtil.ModuleMainFiles> mainFilesPair = NodeModuleSearchUtil.findMainModuleInPackage(moduleFileOrDirectory);

			NodeModuleSearchUtil.ModuleMainFiles mainModuleFiles = mainFilesPair.second;

			files.addAll(mainModuleFiles.getFiles());

			return files;
		}

		return simpleResolved;
	}
}

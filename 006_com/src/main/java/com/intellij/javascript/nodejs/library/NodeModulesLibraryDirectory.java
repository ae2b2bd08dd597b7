/*
 * Computes and caches the synthetic library that decides which files under one node_modules
 * directory are indexed. getLibrary builds it lazily: roots are all visible children when no
 * package.json is found, otherwise the declared dependencies of the project package.json and any
 * child workspace package.json files, plus the @types folder and its packages' dependencies.
 * Packages with typings reached transitively are then added, per-root folders and alternate entry
 * files are excluded, and a condition filters files by indexable name. invalidateRoots drops the
 * cache, and the workspace links only affect a library computed after they are set.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.modules.NodeModulesIndexableFileNamesProvider.DependencyKind;
import com.intellij.lang.typescript.psi.TypeScriptExcludeUtil;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager.isNodeModulesDir;
import static com.intellij.lang.javascript.modules.NodeModulesIndexableFileNamesProvider.isIndexableFileName;

public final class NodeModulesLibraryDirectory {
    private static final Logger LOG = Logger.getInstance(NodeModulesLibraryDirectory.class);
    /**
     * Children with these names are excluded under every root, including nested node_modules
     * folders.
     */
    private static final Set<String> EXCLUDED_NAMES = ContainerUtil.newHashSet("test", "tests", "spec", "specs", "node_modules");
    /**
     * Build output folders are excluded unless main or jsnext:main points inside them, the package
     * has typings, or the package root has an index.d.ts.
     */
    private static final Set<String> BUILD_DIR_NAMES = ContainerUtil.newHashSet("dist", "build", "built");
    /**
     * These names are indexed only when isDependencyOfAnyTypeExcludeDev holds for at least one
     * package.json, and the transitive typings walk never follows them.
     */
    private static final Set<String> DEV_DEPENDENCIES_TO_EXCLUDE = ContainerUtil.immutableSet(
        "typescript",
        "@angular/language-service",
        "babel-cli",
        "prettier"
    );
    /**
     * When this registry flag is off, symlinked dependency roots go through the checks in
     * shouldIndexLinkedDependency.
     */
    private static final RegistryValue INDEX_DIRECT_DEPS_SYMLINKS = Registry.get("node_modules.index.direct.dependency.symlink");

    private final Project myProject;
    private final VirtualFile myNodeModulesDir;
    private final String myLibraryName;
    /**
     * Counts computations since the last invalidation; a value above one means several threads
     * computed roots before any result was cached.
     */
    private final AtomicInteger myLibraryCalcCount = new AtomicInteger(0);
    /**
     * Volatile with no lock, so racing threads may each compute a library and the last write wins.
     */
    private volatile SyntheticLibrary myLibrary;
    /**
     * Fallback node_modules searched for dependencies that are not found under this directory.
     */
    private @Nullable NodeModulesLibraryDirectory myWorkspaceRoot;
    /**
     * Workspace folders whose package.json dependencies are merged into this library; read only
     * while the library is being computed.
     */
    private final List<VirtualFile> myChildWorkspaceRoots = new ArrayList<>();
    private NodeModulesDirectoryManager myDirectoryManager;

    public NodeModulesLibraryDirectory(@NotNull Project project,
                                       @NotNull VirtualFile nodeModulesDir,
                                       @NotNull String libraryName) {
        myProject = project;
        myNodeModulesDir = nodeModulesDir;
        myLibraryName = libraryName;
    }

    public @NotNull VirtualFile getNodeModulesDir() {
        return myNodeModulesDir;
    }

    public boolean isForApplicationSourceCode() {
        return NodeModulesDirectoryManager.isForApplicationSourceCode(myNodeModulesDir);
    }

    void setWorkspaceRoot(@Nullable NodeModulesLibraryDirectory workspaceRoot) {
        myWorkspaceRoot = workspaceRoot;
    }

    public @NotNull String getLibraryName() {
        return myLibraryName;
    }

    /**
     * The next getLibrary call recomputes roots, and the counter restarts so concurrency logging
     * stays per computation.
     */
    public void invalidateRoots() {
        myLibrary = null;
        myLibraryCalcCount.set(0);
    }

    @NotNull
    public SyntheticLibrary getLibrary() {
        // The volatile field is read once into a local, so the null check and the returned value
        // see the same library.
        SyntheticLibrary library = myLibrary;
        if (library == null) {
            library = createLibrary();
            myLibrary = library;
        }
        return library;
    }

    private @NotNull SyntheticLibrary createLibrary() {
        // Only incremented and never decremented here, so a cached library is reused until
        // invalidateRoots runs.
        int calcCount = myLibraryCalcCount.incrementAndGet();
        if (calcCount > 1) {
            LOG.debug("Concurrent node_modules roots calculation: " + calcCount);
        }
        return doCreateLibrary();
    }

    private @NotNull SyntheticLibrary doCreateLibrary() {
        // An invalid directory still yields a non-null, empty library so callers need no null
        // handling.
        if (!myNodeModulesDir.isValid()) {
            LOG.warn("Invalid " + myNodeModulesDir.getPath());
            return SyntheticLibrary.newImmutableLibrary(Collections.emptyList());
        }
        Set<VirtualFile> roots;
        VirtualFile packageJson = NodeModuleUtil.findPackageJsonByNodeModules(myNodeModulesDir);
        // Without a usable package.json, every child whose name does not start with "." or "_" is
        // a root, so ".bin" or "_cache" is skipped while "@scope" becomes a root as a whole.
        if (packageJson == null || !packageJson.isValid()) {
            roots = new HashSet<>();
            //noinspection DataFlowIssue
            for (VirtualFile child : ObjectUtils.notNull(myNodeModulesDir.getChildren(), VirtualFile.EMPTY_ARRAY)) {
                String name = child.getName();
                if (!name.startsWith(".") && !name.startsWith("_")) {
                    roots.add(child);
                }
            }
        } else {
            // With a package.json, roots are the resolved dependency folders, and each parsed
            // package.json is handed to the directory manager.
            PackageJsonFiles packageJsonFiles = new PackageJsonFiles(myProject, packageJson, myChildWorkspaceRoots);
            roots = getIndexableModuleRoots(packageJsonFiles);
            for (Pair<VirtualFile, PackageJsonData> pair : packageJsonFiles.myList) {
                getDirectoryManager().setProvidedPackageJsonRoots(pair.first, pair.second);
            }
        }

        // Snapshot taken before typings-only roots are added; the exclude condition uses it to
        // choose DIRECT_TYPINGS or INDIRECT_TYPINGS.
        Set<VirtualFile> directRoots = new HashSet<>(roots);
        Set<VirtualFile> tsOnlyRoots = collectTsOnlyRoots(roots);
        roots.addAll(tsOnlyRoots);

        Set<VirtualFile> excludedRoots = new HashSet<>();
        // Excluded folders are collected for each root, including the typings-only roots added
        // just above.
        roots.forEach(root -> collectExcludedRoots(root, excludedRoots));
        SyntheticLibrary library = SyntheticLibrary.newImmutableLibrary(
          new ArrayList<>(roots),
          excludedRoots,
          getExcludeConditionForNonTsSources(roots, directRoots, tsOnlyRoots)
        );
        return library;
    }

    private @NotNull Set<@NotNull VirtualFile> getIndexableModuleRoots(@NotNull PackageJsonFiles packageJsonFiles) {
        Collection<String> indexableDependencies = ContainerUtil.filter(packageJsonFiles.getAllDependencies(), packageJsonFiles::isDependencyIndexed);
        VirtualFile types = myNodeModulesDir.findChild("@types");
        if (types != null && types.isDirectory() && types.isValid()) {
            Set<String> typesDependencies = StreamEx.of(types.getChildren())
                .filter(VirtualFile::isValid)
                .map((module) -> findPackageJsonForDependency(module))
                .map((file) -> getPackageJsonDataForDependency(file))
                .nonNull()
                .flatMap((x) -> x.getAllDependencies().stream())
                .toSet();

            Set<VirtualFile> result = new HashSet<>();
            result.addAll(toRootFiles(indexableDependencies));
            result.addAll(toRootFiles(typesDependencies));
            result.add(types);
            return result;
        } else {
            return toRootFiles(indexableDependencies);
        }
    }

    /**
     * Names that do not resolve, or resolve to an invalid entry or a plain file, are dropped.
     */
    private @NotNull Set<@NotNull VirtualFile> toRootFiles(@NotNull Collection<String> dependencies) {
        return StreamEx.of(dependencies)
            .map(this::getRootForDependency)
            .nonNull()
            .filter((el) -> el.isValid() && el.isDirectory())
            .toSet();
    }

    /**
     * Looks in this node_modules first and falls back to the workspace root's node_modules; the
     * symlink check runs against whichever directory owns the match, and a missing fallback entry
     * gives null.
     */
    private @Nullable VirtualFile getRootForDependency(@NotNull String dependency) {
        VirtualFile dir = findDescendantFileByRelativePath(myNodeModulesDir, dependency);
        if (dir != null && dir.isValid() && dir.isDirectory()) {
            return shouldIndexLinkedDependency(dir) ? dir : null;
        } else if (myWorkspaceRoot != null) {
            VirtualFile workspaceDir = myWorkspaceRoot.getNodeModulesDir().findFileByRelativePath(dependency);
            return workspaceDir == null || myWorkspaceRoot.shouldIndexLinkedDependency(workspaceDir) ? workspaceDir : null;
        } else {
            return null;
        }
    }

    /**
     * Returns false only when the flag is off, the root is a symlink, its target resolves, and
     * that target lies outside this node_modules but inside project content roots; a link pointing
     * inside this node_modules is kept and marked for symlink indexing, and an unresolvable link
     * is kept.
     */
    private boolean shouldIndexLinkedDependency(@NotNull VirtualFile dependencyRoot) {
        if (!INDEX_DIRECT_DEPS_SYMLINKS.asBoolean() && dependencyRoot.is(VFileProperty.SYMLINK)) {
            VirtualFile target = dependencyRoot.getCanonicalFile();
            if (target != null) {
                if (VfsUtilCore.isAncestor(myNodeModulesDir, target, true)) {
                    FileBasedIndex.getInstance().setSymlinkIndexingStatus(dependencyRoot, true);
                    return true;
                } else {
                    return !getDirectoryManager().isUnderContentRoots(target);
                }
            } else {
                return true;
            }
        }
        return true;
    }

    // Returns null if the path is empty, i.e. resolves to the root itself
    private static @Nullable VirtualFile findDescendantFileByRelativePath(@NotNull VirtualFile root, @NotNull String relPath) {
        // Walks "/"-separated segments; for "@scope/pkg" it looks up "@scope" (next separator at
        // 6, offset becomes 7), then "pkg", and a missing segment stops the loop with null.
        VirtualFile result = root;
        for (int offset = 0; result != null && offset < relPath.length(); ) {
            int separatorInd = relPath.indexOf('/', offset + 1);
            if (separatorInd < 0) {
                separatorInd = relPath.length();
            }
            String name = relPath.substring(offset, separatorInd);
            result = result.findChild(name);
            offset = separatorInd + 1;
        }

        if (root.equals(result)) {
            return null;
        } else {
            return result;
        }
    }

    private @NotNull Set<VirtualFile> collectTsOnlyRoots(@NotNull Set<VirtualFile> roots) {
        Set<VirtualFile> result = new HashSet<>();
        boolean isExcludingJSSourceEnabled = TypeScriptExcludeUtil.isExcludingJSSourcesEnabled();
        Set<String> directDependencies = new HashSet<>();
        Set<String> queuedDependencies = new HashSet<>();

        for (VirtualFile root : roots) {
            if (NodeModuleUtil.isTypesDir(root)) {
                continue;
            }

            PackageJsonData dependency = getPackageJsonDataForDependency(findPackageJsonForDependency(root));
            if (dependency == null) {
                continue;
            }

            directDependencies.add(dependency.getName());
            if (dependency.hasTypings()) {
                queuedDependencies.addAll(dependency.getAllDependencies());
            }
            if (isExcludingJSSourceEnabled && TypeScriptExcludeUtil.arePackageSourcesExcluded(myProject, dependency)) {
                result.add(root);
            }
        }
        Stack<String> stack = new Stack<>();
        for (String dependency : queuedDependencies) {
            if (!directDependencies.contains(dependency) && !DEV_DEPENDENCIES_TO_EXCLUDE.contains(dependency)) {
                stack.add(dependency);
            }
        }
        // queuedDependencies now doubles as the visited set, so direct and excluded dev packages
        // are never pushed during the walk.
        queuedDependencies.addAll(directDependencies);
        queuedDependencies.addAll(DEV_DEPENDENCIES_TO_EXCLUDE);
        while (!stack.isEmpty()) {
            String dependencyName = stack.pop();
            VirtualFile root = getRootForDependency(dependencyName);
            if (root == null || !root.isValid() || !root.isDirectory()) {
                continue;
            }
            PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(findPackageJsonForDependency(root));
            // A package without typings or a name ends its branch; its own dependencies are not
            // explored.
            if (dependencyPackageJsonData == null || !dependencyPackageJsonData.hasTypings() || dependencyPackageJsonData.getName() == null) {
                continue;
            }
            // @types packages are followed but not added as roots here.
            if (!dependencyPackageJsonData.getName().startsWith("@types/")) {
                result.add(root);
            }
            for (String name : dependencyPackageJsonData.getAllDependencies()) {
                if (queuedDependencies.add(name)) {
                    stack.add(name);
                }
            }
        }
        return result;
    }

    /**
     * Directories are excluded only when they are node_modules folders. A file is matched to its
     * nearest ancestor root and kept if none exists; under a typings-only root it is tested as
     * DIRECT_TYPINGS or INDIRECT_TYPINGS depending on whether that root was direct, otherwise as
     * DIRECT, and excluded when its name is not indexable for that kind.
     */
    private static @NotNull Condition<VirtualFile> getExcludeConditionForNonTsSources(@NotNull Set<VirtualFile> allRoots,
                                                                                      @NotNull Set<VirtualFile> directRoots,
                                                                                      @NotNull Set<VirtualFile> typingRoots) {
        return (file) -> {
            if (file.isDirectory()) return isNodeModulesDir(file);

            VirtualFile parent = file.getParent();
            while (parent != null && !allRoots.contains(parent)) parent = parent.getParent();
            if (parent == null) return false;

            if (typingRoots.contains(parent)) {
                DependencyKind dependencyKind = directRoots.contains(parent) ? DependencyKind.DIRECT_TYPINGS : DependencyKind.INDIRECT_TYPINGS;
                return !isIndexableFileName(file.getNameSequence(), dependencyKind);
            }

            return !isIndexableFileName(file.getNameSequence(), DependencyKind.DIRECT);
        };
    }

    /**
     * Only takes effect for roots computed afterwards, so a cached library needs invalidateRoots
     * to pick it up.
     */
    void addChildWorkspace(@NotNull VirtualFile childWorkspaceRoot) {
        myChildWorkspaceRoots.add(childWorkspaceRoot);
    }

    /**
     * Checks only the dependency's immediate children, keyed by name. For a package with main
     * "lib/index.js", no typings and no index.d.ts, its "dist" child is excluded; with main
     * "dist/index.js" it stays.
     */
    private void collectExcludedRoots(@NotNull VirtualFile dependency, @NotNull Set<? super VirtualFile> excludedRoots) {
        VirtualFile[] children = ObjectUtils.notNull(dependency.getChildren(), VirtualFile.EMPTY_ARRAY);
        PackageJsonData dependencyPackageJsonData = getPackageJsonDataForDependency(findPackageJsonForDependency(dependency));
        Map<String, VirtualFile> nameByFile = ContainerUtil.map2MapNotNull(children, file -> Pair.create(file.getName(), file));
        for (Map.Entry<String, VirtualFile> entry : nameByFile.entrySet()) {
            String name = entry.getKey();
            VirtualFile child = entry.getValue();
            if (EXCLUDED_NAMES.contains(name)) {
                excludedRoots.add(child);
            } else if (BUILD_DIR_NAMES.contains(name)) {
                boolean shouldIndexDist =
                    dependencyPackageJsonData != null &&
                    (isMainResolvedInsideFolder(dependencyPackageJsonData, name) ||
                     dependencyPackageJsonData.hasTypings() ||
                     nameByFile.containsKey("index.d.ts"));
                if (!shouldIndexDist) {
                    excludedRoots.add(child);
                }
            }
        }

        // Alternate entry files are pruned only when the package.json could be read.
        if (dependencyPackageJsonData != null) {
            collectExcludedAdditionalMainFiles(dependency, dependencyPackageJsonData, excludedRoots);
        }
    }

    /**
     * jsnext:main is tested first; main is tested only when it differs, since an equal value
     * already failed.
     */
    private static boolean isMainResolvedInsideFolder(@NotNull PackageJsonData packageJsonData, @NotNull String folderName) {
        String jsNextMain = packageJsonData.getJsNextMain();
        if (jsNextMain != null && startsWithFolder(jsNextMain, folderName)) {
            return true;
        }
        String main = packageJsonData.getMain();
        return
            main != null &&
            !main.equals(jsNextMain) &&
            startsWithFolder(main, folderName);
    }

    /**
     * Backslashes are normalized first. "./dist/index.js" with "dist" skips "./" and finds '/' at
     * index 6, so true; "dist" alone is true; "distribution/a.js" fails because the next character
     * is 'r'.
     */
    private static boolean startsWithFolder(@NotNull String path, @NotNull String folderName) {
        path = FileUtil.toSystemIndependentName(path);
        int startInd = 0;
        if (path.startsWith("./")) {
            startInd += 2;
        }
        if (StringUtil.startsWith(path, startInd, folderName)) {
            if (folderName.length() + startInd == path.length()) {
                return true;
            }
            return path.charAt(startInd + folderName.length()) == '/';
        }
        return false;
    }

    /**
     * A null file gives null. Try-with-resources closes the token, so the project preference
     * covers only this read.
     */
    private @Nullable PackageJsonData getPackageJsonDataForDependency(@Nullable VirtualFile dependencyPackageJson) {
        if (dependencyPackageJson == null) {
            return null;
        }
        try (AccessToken ignored = ProjectLocator.runWithPreferredProject(dependencyPackageJson, myProject)) {
            return PackageJsonUtil.getOrCreateData(dependencyPackageJson);
        }
    }

    private static @Nullable VirtualFile findPackageJsonForDependency(@NotNull VirtualFile dependency) {
        return PackageJsonUtil.findChildPackageJsonFile(dependency);
    }

    /**
     * The preferred entry is jsnext:main, else main; if neither exists or it does not resolve,
     * nothing is excluded. Otherwise main and each additional main that resolves to a different
     * non-directory file is excluded. Example: jsnext:main "es/index.js", main "lib/index.js" and
     * an additional "umd/x.js" exclude lib/index.js and umd/x.js when both resolve.
     */
    private static void collectExcludedAdditionalMainFiles(@NotNull VirtualFile dependency,
                                                           @NotNull PackageJsonData dependencyPackageJsonData,
                                                           @NotNull Set<? super VirtualFile> excludedRoots) {
        Collection<String> additionalMainPaths = dependencyPackageJsonData.getAdditionalMains();
        if (additionalMainPaths.isEmpty()) {
            return;
        }
        String preferableMainFile = dependencyPackageJsonData.getJsNextMain();
        if (preferableMainFile == null) {
            preferableMainFile = dependencyPackageJsonData.getMain();
        }
        if (preferableMainFile == null) {
            return;
        }

        VirtualFile defaultFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, preferableMainFile);
        if (defaultFile == null) {
            return;
        }

        List<String> modules = new ArrayList<>(additionalMainPaths.size() + 1);
        String main = dependencyPackageJsonData.getMain();
        if (main != null) {
            modules.add(main);
        }
        modules.addAll(additionalMainPaths);

        for (String mainToExclude : modules) {
            // Entries equal to the preferred string, and blank entries, are skipped without
            // resolving.
            if (!preferableMainFile.equals(mainToExclude) && !StringUtil.isEmptyOrSpaces(mainToExclude)) {
                VirtualFile candidateFile = NodeModuleSearchUtil.findMainModuleByPath(dependency, mainToExclude);
                if (candidateFile != null && !defaultFile.equals(candidateFile) && !candidateFile.isDirectory()) {
                    excludedRoots.add(candidateFile);
                }
            }
        }
    }

    /**
     * Fetched on first use and cached in the field without synchronization.
     */
    private @NotNull NodeModulesDirectoryManager getDirectoryManager() {
        NodeModulesDirectoryManager directoryManager = myDirectoryManager;
        if (directoryManager == null) {
            myDirectoryManager = directoryManager = NodeModulesDirectoryManager.getInstance(myProject);
        }
        return directoryManager;
    }

    /**
     * Holds the project package.json first, followed by the package.json of each valid child
     * workspace root that has one, each paired with its parsed data.
     */
    private static final class PackageJsonFiles {
        private final List<Pair<VirtualFile, PackageJsonData>> myList;

        private PackageJsonFiles(@NotNull Project project,
                                 @NotNull VirtualFile packageJson,
                                 @NotNull List<VirtualFile> childWorkspaceRoots) {
            List<VirtualFile> packageJsonFiles = new ArrayList<>(1 + childWorkspaceRoots.size());
            packageJsonFiles.add(packageJson);
            for (VirtualFile workspaceRoot : childWorkspaceRoots) {
                if (workspaceRoot.isValid()) {
                    ContainerUtil.addIfNotNull(packageJsonFiles, PackageJsonUtil.findChildPackageJsonFile(workspaceRoot));
                }
            }
            myList = ContainerUtil.map(packageJsonFiles, file -> {
                try (AccessToken ignored = ProjectLocator.runWithPreferredProject(file, project)) {
                    return Pair.create(file, PackageJsonUtil.getOrCreateData(file));
                }
            });
        }

        /**
         * With one file it returns that data's own set without building a new one; otherwise it
         * unions every file's dependencies.
         */
        public @NotNull Set<@NotNull String> getAllDependencies() {
            if (myList.size() == 1) {
                return myList.get(0).second.getAllDependencies();
            } else {
                Set<String> dependencies = new HashSet<>();
                for (Pair<VirtualFile, PackageJsonData> pair : myList) {
                    dependencies.addAll(pair.second.getAllDependencies());
                }
                return dependencies;
            }
        }

        /**
         * Names outside DEV_DEPENDENCIES_TO_EXCLUDE are always indexed.
         */
        public boolean isDependencyIndexed(@NotNull String dependencyName) {
            if (DEV_DEPENDENCIES_TO_EXCLUDE.contains(dependencyName)) {
                return ContainerUtil.exists(myList, pair -> pair.second.isDependencyOfAnyTypeExcludeDev(dependencyName));
            } else {
                return true;
            }
        }
    }
}

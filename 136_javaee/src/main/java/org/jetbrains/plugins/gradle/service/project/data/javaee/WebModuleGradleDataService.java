/*
 * Imports Gradle war configuration into IDE modules by rebuilding web facets, registering web
 * roots as content roots and building an exploded and an archive artifact for each war. importData
 * gathers the content roots of every module into a list kept in the models provider's user data,
 * then calls the base import. The list is cleared afterwards, and configureJavaeeModule asserts
 * that it is present. For each war, createOrReplaceWebFacet builds the facet and
 * createOrUpdateArtifact fills the exploded layout. The archive artifact only wraps the exploded
 * one. Library and module dependencies are added by a recursive walk of order entries, and war
 * classpath files that no dependency covers are copied in as plain jar files.
 */
package org.jetbrains.plugins.gradle.service.project.data.javaee;

import com.intellij.facet.ModifiableFacetModel;
import com.intellij.javaee.DeploymentDescriptorsConstants;
import com.intellij.javaee.artifact.JavaeeArtifactUtil;
import com.intellij.javaee.facet.JavaeeFacetType;
import com.intellij.javaee.web.WebRoot;
import com.intellij.javaee.web.artifact.WebArtifactUtil;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.javaee.web.facet.WebFacetConfiguration;
import com.intellij.javaee.web.facet.WebFacetType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ExternalSystemSourceType;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider;
import com.intellij.openapi.externalSystem.service.project.manage.AbstractModuleDataService;
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil;
import com.intellij.openapi.externalSystem.util.Order;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.DependencyScope;
import com.intellij.openapi.roots.ExportableOrderEntry;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.packaging.artifacts.ArtifactType;
import com.intellij.packaging.artifacts.ModifiableArtifact;
import com.intellij.packaging.elements.CompositePackagingElement;
import com.intellij.packaging.elements.PackagingElement;
import com.intellij.packaging.elements.PackagingElementFactory;
import com.intellij.packaging.impl.elements.DirectoryCopyPackagingElement;
import com.intellij.packaging.impl.elements.FileCopyPackagingElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.descriptors.ConfigFileInfoSet;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.model.data.War;
import org.jetbrains.plugins.gradle.model.data.WarDirectory;
import org.jetbrains.plugins.gradle.model.data.WebConfigurationModelData;
import org.jetbrains.plugins.gradle.model.data.WebResource;
import org.jetbrains.plugins.gradle.util.GradleConstants;

@Order(1000)
public class WebModuleGradleDataService extends JavaeeProjectDataService<WebConfigurationModelData, WebFacet, WebFacetConfiguration, WebFacetType> {
  private static final Logger LOG = Logger.getInstance(WebModuleGradleDataService.class);
  /**
   * Used only to build the default descriptor location, webAppDir/WEB-INF/web.xml, when the war
   * names no web.xml of its own.
   */
  private static final String WEB_INF_DIR_NAME = "WEB-INF";
  /**
   * Holds the content roots shared across all modules of one import. It is set only while
   * importData runs the base import and is reset to null right after.
   */
  private static final Key<List<VirtualFile>> CONTENT_ROOTS_KEY = Key.create("CONTENT_ROOTS");

  public WebModuleGradleDataService() {
    super((JavaeeFacetType)WebFacetType.getInstance());
  }

  @NotNull
  @Override
  public com.intellij.openapi.externalSystem.model.Key<WebConfigurationModelData> getTargetDataKey() {
    return WebConfigurationModelData.KEY;
  }

  @Override
  public void importData(@NotNull Collection<DataNode<WebConfigurationModelData>> toImport,
                        @Nullable ProjectData projectData,
                        @NotNull Project project,
                        @NotNull IdeModifiableModelsProvider modelsProvider) {
    // Explicit argument checks like this one throw IllegalArgumentException before any state is
    // touched; the same pattern guards every annotated method below.
    if (toImport == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "toImport", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "importData"));
    }
    if (project == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "importData"));
    }
    if (modelsProvider == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "modelsProvider", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "importData"));
    }
    // An empty batch returns before the key is set, so nothing is gathered or stored.
    if (toImport.isEmpty()) {
      return;
    }

    final SmartList<VirtualFile> contentRoots = new SmartList<VirtualFile>();
    // Without project data every module known to the provider is scanned; otherwise only the
    // modules of that project are scanned.
    final Module[] modules = projectData == null ? modelsProvider.getModules() : modelsProvider.getModules(projectData);
    for (Module module : modules) {
      ContainerUtil.addAll(contentRoots, modelsProvider.getContentRoots(module));
    }

    // The list is shared by all modules configured in this import. A web root added as a content
    // entry for one module is recorded here, so another module whose facet points to the same
    // directory does not add it again.
    modelsProvider.putUserData(CONTENT_ROOTS_KEY, contentRoots);

    super.importData(toImport, projectData, project, modelsProvider);

    // Clearing the key after the base import means a later lookup outside this window gets null,
    // which the assert in configureJavaeeModule would reject.
    modelsProvider.putUserData(CONTENT_ROOTS_KEY, null);
  }

  @Override
  protected void configureJavaeeModule(@NotNull ModuleData moduleData,
                                       @NotNull WebConfigurationModelData javaeeData,
                                       @NotNull IdeModifiableModelsProvider modelsProvider) {
    if (moduleData == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "moduleData", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "configureJavaeeModule"));
    }
    if (javaeeData == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "javaeeData", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "configureJavaeeModule"));
    }
    if (modelsProvider == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "modelsProvider", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "configureJavaeeModule"));
    }
    // Everything below runs only when the IDE module for this data exists; a missing module leaves
    // the models untouched.
    final WebFacetType webFacetType = getJavaeeFacetType();

    final Module module = modelsProvider.findIdeModule(moduleData);
    if (module != null) {
      final Set<String> set = ContainerUtil.newHashSet();
      // Holds at most one entry, the module's resource output path if Gradle reported one. It is
      // passed only to the exploded artifact, where it is copied next to the module output.
      ContainerUtil.addIfNotNull(set, moduleData.getCompileOutputPath(ExternalSystemSourceType.RESOURCE));

      final String facetNamePrefix = getFacetNamePrefix(webFacetType);

      final ModifiableFacetModel facetModel = modelsProvider.getModifiableFacetModel(module);
      final Collection<WebFacet> webFacets = facetModel.getFacetsByType(webFacetType.getId());
      // Every web facet whose name starts with the prefix is removed before wars are processed, so
      // facets for wars no longer in the Gradle model disappear. Facets with other names are kept.
      for (WebFacet webFacet : webFacets) {
        if (webFacet.getName().startsWith(facetNamePrefix)) {
          facetModel.removeFacet(webFacet);
        }
      }

      final List<VirtualFile> addedContentRoots = modelsProvider.getUserData(CONTENT_ROOTS_KEY);
      // Relies on importData having stored the shared list before the base import calls this
      // method.
      assert addedContentRoots != null;

      final ModifiableRootModel modifiableRootModel = modelsProvider.getModifiableRootModel(module);

      for (War war : javaeeData.getArtifacts()) {
        final String facetName = adjustName(facetNamePrefix, war.getName());
        WebFacet webFacet = createOrReplaceWebFacet(facetModel, module, facetName, webFacetType, war);
        // Web roots outside every content root of this module, and not yet added during this
        // import, become new content entries. Roots whose file cannot be resolved are skipped.
        for (WebRoot webRoot : webFacet.getWebRoots()) {
          VirtualFile webRootFile = webRoot.getFile();
          if (webRootFile != null) {
            if (!isInContent(modifiableRootModel, webRootFile)) {
              if (!addedContentRoots.contains(webRootFile)) {
                modifiableRootModel.addContentEntry(webRootFile);
                addedContentRoots.add(webRootFile);
              }
            }
          }
        }

        // The exploded artifact is built first because the archive artifact below takes it as a
        // child element.
        String explodedArtifactName = resolveArtifactName(moduleData, war.getName(), true);
        ModifiableArtifact explodedArtifact =
          createOrUpdateArtifact(modelsProvider, module, explodedArtifactName, webFacetType, webFacet, war,
                                 webFacetType.getExplodedArtifactType(), set);

        String artifactName = resolveArtifactName(moduleData, war.getName(), false);
        // The archive artifact is only prepared here and gets no content of its own. Its layout
        // comes from the exploded artifact element added to its root.
        ModifiableArtifact archiveArtifact = prepareArtifact(modelsProvider, module, artifactName, war, webFacetType.getArchiveArtifactType());

        final PackagingElement<?> artifactElement =
          PackagingElementFactory.getInstance().createArtifactElement(explodedArtifact, module.getProject());
        // addOrFindChild reuses a matching existing element, so reimporting does not nest the
        // exploded artifact twice.
        archiveArtifact.getRootElement().addOrFindChild(artifactElement);
      }
    }
  }

  /**
   * Checks the modifiable model, so content entries added earlier in this same loop already count.
   */
  private static boolean isInContent(ModifiableRootModel rootModel, VirtualFile file) {
    for (VirtualFile root : rootModel.getContentRoots()) {
      // With strict set to false, a file equal to a content root counts as inside it, not only
      // files below it.
      if (VfsUtilCore.isAncestor(root, file, false)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected ArtifactType getArtifactType(boolean exploded) {
    // Picks the war type for the archive and the exploded war type for the exploded layout.
    return exploded ? WebArtifactUtil.getInstance().getExplodedWarArtifactType() : WebArtifactUtil.getInstance().getWarArtifactType();
  }

  @Override
  protected Collection<String> resolveArtifactNames(@NotNull ModuleData moduleData, @NotNull WebConfigurationModelData data) {
    if (moduleData == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "moduleData", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "resolveArtifactNames"));
    }
    if (data == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "data", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "resolveArtifactNames"));
    }
    // Two names per war, archive first and exploded second. For example, wars a and b give four
    // names: a archive, a exploded, b archive and b exploded.
    List<String> names = ContainerUtil.newSmartList();
    for (War war : data.getArtifacts()) {
      names.add(resolveArtifactName(moduleData, war.getName(), false));
      names.add(resolveArtifactName(moduleData, war.getName(), true));
    }
    return names;
  }

  private static WebFacet createOrReplaceWebFacet(@NotNull ModifiableFacetModel facetModel,
                                           @NotNull Module module,
                                           @NotNull String facetName,
                                           @NotNull WebFacetType webFacetType,
                                           @NotNull War war) {
    if (facetModel == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "facetModel", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrReplaceWebFacet"));
    }
    if (module == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "module", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrReplaceWebFacet"));
    }
    if (facetName == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "facetName", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrReplaceWebFacet"));
    }
    if (webFacetType == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "webFacetType", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrReplaceWebFacet"));
    }
    if (war == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "war", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrReplaceWebFacet"));
    }
    // Only the first facet with exactly this name is removed, because of the break. The facet is
    // then recreated from the default configuration, so settings on the old facet are not carried
    // over.
    final Collection<WebFacet> webFacets = facetModel.getFacetsByType(webFacetType.getId());
    for (WebFacet webFacet : webFacets) {
      if (facetName.equals(webFacet.getName())) {
        facetModel.removeFacet(webFacet);
        break;
      }
    }

    WebFacet webFacet = webFacetType.createFacet(module, facetName, webFacetType.createDefaultConfiguration(), null);
    facetModel.addFacet(webFacet, ExternalSystemApiUtil.toExternalSource(GradleConstants.SYSTEM_ID));

    // The war's webAppDir always becomes the root mapped to "/". Later roots inside it are skipped
    // by addWebRoot.
    addWebRoot(webFacet, war.getWebAppDir().getAbsolutePath(), "/");

    Set<String> added = new HashSet<String>();
    for (WebResource webResource : war.getWebResources()) {
      WarDirectory warDirectory = webResource.getWarDirectory();
      // Only resources aimed at the war root, WEB-INF or a custom directory are mapped; other
      // targets are ignored.
      if (WarDirectory.WAR_ROOT.equals(warDirectory) || WarDirectory.WEB_INF.equals(warDirectory) || warDirectory.isCustomDirectory()) {
        String dir;
        String relativePath;
        // For a single file, its parent directory becomes the web root and the file name is
        // trimmed off the war-relative path. For example, a file /p/extra/conf.xml with a
        // war-relative path config/conf.xml, under a directory whose relative path is /WEB-INF,
        // gives the root /p/extra mapped to /WEB-INF/config.
        if (webResource.getFile().isFile()) {
          dir = FileUtil.toCanonicalPath(webResource.getFile().getParent());
          relativePath = normalizeRelativePath(warDirectory.getRelativePath(), StringUtil.trimEnd(webResource.getWarRelativePath(), webResource.getFile().getName()));
        }
        else {
          // For a directory, the directory itself is the root and its war-relative path is
          // appended whole.
          dir = FileUtil.toCanonicalPath(webResource.getFile().getPath());
          relativePath = normalizeRelativePath(warDirectory.getRelativePath(), webResource.getWarRelativePath());
        }
        // Each canonical directory is mapped only once per war; the first resource seen decides
        // its relative path.
        boolean isNew = added.add(dir);
        if (isNew) {
          // Directories inside webAppDir are already served through the "/" root and are not added
          // again.
          if (!FileUtil.isAncestor(war.getWebAppDir(), new File(dir), false)) {
            addWebRoot(webFacet, dir, relativePath);
          }
        }
      }
    }

    // All non-test source roots of the module become web source roots of the facet.
    Set<String> sourceRoots = ContainerUtil.newHashSet(ModuleRootManager.getInstance(module).getSourceRootUrls(false));
    for (String url : sourceRoots) {
      webFacet.addWebSourceRoot(url);
    }

    // An explicit web.xml from Gradle wins; otherwise the conventional location under webAppDir is
    // tried.
    File webXml = war.getWebXml() != null ? war.getWebXml() : new File(war.getWebAppDir(), WEB_INF_DIR_NAME + "/web.xml");
    // The descriptor is registered only if that path is an existing file, so a war without web.xml
    // gets no descriptor entry.
    if (webXml.isFile()) {
      ConfigFileInfoSet descriptors = webFacet.getDescriptorsContainer().getConfiguration();
      descriptors.addConfigFile(DeploymentDescriptorsConstants.WEB_XML_META_DATA,
                                VfsUtilCore.pathToUrl(FileUtil.toSystemIndependentName(webXml.getPath())));
    }

    return webFacet;
  }

  private static void addWebRoot(@NotNull WebFacet webFacet, @NotNull String dir, @NotNull String relativePath) {
    if (webFacet == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "webFacet", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "addWebRoot"));
    }
    if (dir == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "dir", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "addWebRoot"));
    }
    if (relativePath == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "relativePath", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "addWebRoot"));
    }
    // A directory at or below an existing web root is skipped, so nested resources do not create
    // overlapping roots.
    String url = VfsUtilCore.pathToUrl(dir);
    if (!isInsideWebRoots(dir, webFacet.getWebRoots())) {
      webFacet.addWebRootNoFire(url, relativePath);
    }
  }

  private static boolean isInsideWebRoots(String path, List<WebRoot> webRoots) {
    for (WebRoot webRoot : webRoots) {
      // check if the computed web resource is already provided in facet web roots
      final VirtualFile resDir = webRoot.getFile();
      // Roots whose file is missing or no longer valid are ignored and never block a new root.
      if (resDir != null && resDir.isValid() && FileUtil.isAncestor(resDir.getPath(), path, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Joins the parts with "/", normalizes separators and drops a trailing slash. For example,
   * "/WEB-INF" and "config/" give "/WEB-INF/config".
   */
  private static String normalizeRelativePath(String... paths) {
    String relativePath = StringUtil.trimEnd(FileUtil.normalize(FileUtil.toSystemIndependentName(StringUtil.join(paths, "/"))), "/");
    // A leading double slash, as from joining "/" with "/x", is cut to a single slash, giving
    // "/x".
    return relativePath.startsWith("//") ? relativePath.substring(1) : relativePath;
  }

  private ModifiableArtifact createOrUpdateArtifact(@NotNull IdeModifiableModelsProvider modelsProvider,
                                                    @NotNull Module module,
                                                    @NotNull String artifactName,
                                                    @NotNull WebFacetType webFacetType,
                                                    @NotNull WebFacet webFacet,
                                                    @NotNull War war,
                                                    @NotNull ArtifactType artifactType,
                                                    @NotNull Set<String> outputDirs) {
    if (modelsProvider == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "modelsProvider", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrUpdateArtifact"));
    }
    if (module == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "module", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrUpdateArtifact"));
    }
    if (artifactName == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "artifactName", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrUpdateArtifact"));
    }
    if (webFacetType == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "webFacetType", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrUpdateArtifact"));
    }
    if (webFacet == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "webFacet", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrUpdateArtifact"));
    }
    if (war == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "war", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrUpdateArtifact"));
    }
    if (artifactType == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "artifactType", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrUpdateArtifact"));
    }
    if (outputDirs == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "outputDirs", "org/jetbrains/plugins/gradle/service/project/data/javaee/WebModuleGradleDataService", "createOrUpdateArtifact"));
    }
    // The artifact is prepared by the base class. Every addition below uses addOrFind calls, so
    // running again on an existing artifact does not duplicate elements.
    ModifiableArtifact modifiableArtifact = prepareArtifact(modelsProvider, module, artifactName, war, artifactType);

    PackagingElementFactory packagingElementFactory = PackagingElementFactory.getInstance();
    final CompositePackagingElement<?> rootElement = modifiableArtifact.getRootElement();
    // The facet's resources are placed at the artifact root.
    rootElement.addOrFindChild(JavaeeArtifactUtil.getInstance().createFacetResourcesElement(webFacet));

    // The module's compile output and each resource output directory are placed together under the
    // facet type's default directory URI.
    CompositePackagingElement<?> moduleOutputPackagingElement =
      packagingElementFactory.getOrCreateDirectory(rootElement, webFacetType.getDefaultUriForDirectory());
    moduleOutputPackagingElement.addOrFindChild(packagingElementFactory.createModuleOutput(module));
    for (String s : outputDirs) {
      moduleOutputPackagingElement.addOrFindChild(packagingElementFactory.createDirectoryCopyWithParentDirectories(s, "/"));
    }
    // Only classpath entries that exist on disk are kept, as system-independent absolute paths, so
    // they can be compared with library file URLs.
    List<String> warClasspath = ContainerUtil.mapNotNull(war.getClasspath(), file -> {
      return !file.exists() ? null : FileUtil.toSystemIndependentName(file.getAbsolutePath());
    });
    // The copy starts as the whole war classpath. addModuleDependencies removes every entry
    // covered by a library or a dependent module's artifacts, and what is left is copied below as
    // individual jar files.
    List<String> additionalGradleWarClasspath = ContainerUtil.newArrayList(warClasspath);
    addModuleDependencies(module, warClasspath, additionalGradleWarClasspath, packagingElementFactory, modelsProvider, webFacetType,
                          modifiableArtifact, ContainerUtil.<Module>newHashSet());

    for (String path : additionalGradleWarClasspath) {
      // Directories and missing paths left over are not copied; only regular files go under the
      // default jar URI.
      if (!new File(path).isFile()) continue;
      FileCopyPackagingElement fileElement = new FileCopyPackagingElement(path);
      packagingElementFactory.getOrCreateDirectory(rootElement, webFacetType.getDefaultUriForJar())
        .addOrFindChildren(Collections.<PackagingElement<?>>singletonList(fileElement));
    }

    return modifiableArtifact;
  }

  private void addModuleDependencies(Module module,
                                     List<String> warClasspath,
                                     List<String> additionalGradleWarClasspath,
                                     PackagingElementFactory packagingElementFactory,
                                     IdeModifiableModelsProvider modelsProvider,
                                     WebFacetType webFacetType,
                                     ModifiableArtifact modifiableArtifact,
                                     HashSet<Module> processedModules) {
    // The shared set stops the walk from revisiting a module, which keeps cyclic module
    // dependencies from recursing without end.
    if (processedModules.contains(module)) return;

    processedModules.add(module);
    for (OrderEntry orderEntry : modelsProvider.getOrderEntries(module)) {
      // Only exportable entries with compile or runtime scope are packaged; entries of any other
      // scope are skipped.
      if (!(orderEntry instanceof ExportableOrderEntry)) continue;
      ExportableOrderEntry exportableOrderEntry = (ExportableOrderEntry)orderEntry;
      if (exportableOrderEntry.getScope() == DependencyScope.COMPILE || exportableOrderEntry.getScope() == DependencyScope.RUNTIME) {
        if (orderEntry instanceof LibraryOrderEntry) {
          LibraryOrderEntry libraryOrderEntry = (LibraryOrderEntry)orderEntry;
          boolean onGradleWarClasspathLibrary = false;
          // A library is packaged whole if any of its class files is on the war classpath. All of
          // its class files are removed from the leftovers either way, so none of them are copied
          // again as loose jars.
          for (VirtualFile virtualFile : libraryOrderEntry.getFiles(OrderRootType.CLASSES)) {
            String systemIndependentName = FileUtil.toSystemIndependentName(virtualFile.getPresentableUrl());
            onGradleWarClasspathLibrary = onGradleWarClasspathLibrary || warClasspath.contains(systemIndependentName);
            additionalGradleWarClasspath.remove(systemIndependentName);
          }

          if (onGradleWarClasspathLibrary) {
            // A library entry that no longer resolves to a library is skipped even when its files
            // matched.
            if (libraryOrderEntry.getLibrary() == null) continue;
            List<? extends PackagingElement<?>> elements = packagingElementFactory.createLibraryElements(libraryOrderEntry.getLibrary());
            for (PackagingElement<?> element : elements) {
              // Each library element is placed by its kind: directory copies and non-jar content
              // go under the directory URI, and jars go under the jar URI.
              String relativePath = getRelativePath(modelsProvider, webFacetType, element);
              packagingElementFactory
                .getOrCreateDirectory(modifiableArtifact.getRootElement(), relativePath)
                .addOrFindChildren(Collections.singletonList(element));
            }
          }
        }
        else if (orderEntry instanceof ModuleOrderEntry) {
          ModuleOrderEntry moduleOrderEntry = (ModuleOrderEntry)orderEntry;
          Module moduleOrderEntryModule = moduleOrderEntry.getModule();
          Set<String> moduleResourceOutputDirs = ContainerUtil.newHashSet();
          if (moduleOrderEntryModule == null) continue;

          // Gradle module data attached to the module decides the archive name and lets its
          // artifact files and resource output be covered. Without it, the module name is used as
          // the archive name and no resource directory is added.
          ModuleData moduleData = moduleOrderEntryModule.getUserData(AbstractModuleDataService.MODULE_DATA_KEY);
          String moduleArchiveName;
          if (moduleData != null) {
            moduleArchiveName = formatModuleArchiveFileName(moduleData);
            for (File artifact : moduleData.getArtifacts()) {
              additionalGradleWarClasspath.remove(FileUtil.toSystemIndependentName(artifact.getAbsolutePath()));
            }
            ContainerUtil.addIfNotNull(moduleResourceOutputDirs, moduleData.getCompileOutputPath(ExternalSystemSourceType.RESOURCE));
          }
          else {
            moduleArchiveName = moduleOrderEntry.getModuleName();
          }

          // Each dependent module is packaged as its own archive, holding its compile output plus
          // any resource output, under the jar URI. Unlike libraries, this does not depend on the
          // war classpath.
          CompositePackagingElement<?> moduleArchive = packagingElementFactory.createArchive(moduleArchiveName);
          moduleArchive.addOrFindChild(packagingElementFactory.createModuleOutput(moduleOrderEntryModule));
          for (String s : moduleResourceOutputDirs) {
            moduleArchive.addOrFindChild(packagingElementFactory.createDirectoryCopyWithParentDirectories(s, "/"));
          }

          packagingElementFactory
            .getOrCreateDirectory(modifiableArtifact.getRootElement(), webFacetType.getDefaultUriForJar())
            .addOrFindChild(moduleArchive);

          // Recursing packages transitive module dependencies and their libraries into the same
          // artifact, with the same leftover list and visited set.
          addModuleDependencies(moduleOrderEntryModule, warClasspath, additionalGradleWarClasspath, packagingElementFactory, modelsProvider, webFacetType, modifiableArtifact, processedModules);
        }
      }
    }
  }

  /**
   * Directory copies always map to the directory URI. Any other element maps to the jar URI only
   * when the resolving context reports that it contains jar files.
   */
  private static String getRelativePath(IdeModifiableModelsProvider modelsProvider, WebFacetType webFacetType, PackagingElement<?> element) {
    if (element instanceof DirectoryCopyPackagingElement) {
      return webFacetType.getDefaultUriForDirectory();
    }
    return element.getFilesKind(modelsProvider.getPackagingElementResolvingContext()).containsJarFiles() ? webFacetType.getDefaultUriForJar() : webFacetType.getDefaultUriForDirectory();
  }
}

/*
 * Deploys a web application to Jetty by generating a context XML file that points at the
 * application and handing that file to the server. deploy resolves the source path, which remote
 * models may remap. It looks in the artifact for a web facet's Jetty descriptor to use as a
 * template, then writes a WebAppContext config with the context path and a war or resourceBase
 * setting. Each file is recorded by source path, and undeploy uses that record to remove the same
 * file. HomeOrTemporalProcessor decides where files go and where they are removed from.
 */
package com.intellij.javaee.oss.jetty.server;

import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.facet.JavaeeFacet;
import com.intellij.javaee.oss.descriptor.JavaeeDescriptor;
import com.intellij.javaee.oss.descriptor.JavaeeDescriptorsManager;
import com.intellij.javaee.oss.jetty.JettyBundle;
import com.intellij.javaee.oss.jetty.JettyUtil;
import com.intellij.javaee.oss.jetty.model.JettyConfigSetElement;
import com.intellij.javaee.oss.jetty.model.JettyWebRootElement;
import com.intellij.javaee.oss.jetty.version.JettyVersionHandler;
import com.intellij.javaee.ui.packaging.JavaeeFacetResourcesElementType;
import com.intellij.javaee.ui.packaging.JavaeeFacetResourcesPackagingElement;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.packaging.artifacts.Artifact;
import com.intellij.packaging.artifacts.ArtifactManager;
import com.intellij.packaging.elements.PackagingElementResolvingContext;
import com.intellij.packaging.impl.artifacts.ArtifactUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.Processor;
import com.intellij.util.descriptors.ConfigFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JettyContextDeploymentMethod extends JettyDeploymentMethod {
  @NonNls
  private static String WAR_ATTR_NAME = "war";
  @NonNls
  private static String RESOURCE_BASE_ATTR_NAME = "resourceBase";
  /**
   * Maps each deployed source's absolute local path to its generated context file, even when a
   * remote model remaps the path written into the file; a later deploy of the same path replaces
   * the entry.
   */
  private final Map<String, File> mySourcePath2ContextFile = new HashMap<String, File>();

  public JettyContextDeploymentMethod() {
    super(JettyBundle.getText("JettyContextDeploymentMethod.name"));
  }

  public boolean deploy(DeploymentModel deploymentModel, File source, JettyServerModel serverModel) throws IOException, RuntimeConfigurationException {
    String sourcePath = source.getAbsolutePath();
    // Remote models may turn the local path into the path the server sees; that returned path, not
    // the local one, is written into the context file.
    if (serverModel instanceof JettyRemoteModel) {
      sourcePath = ((JettyRemoteModel)serverModel).prepareDeployment(sourcePath);
    }
    final String finalSourcePath = sourcePath;

    // Each deploy gets a new temporary directory named after the source, so generated files from
    // different deploys do not collide.
    final File contextDir = FileUtil.createTempDirectory(source.getName(), "context");
    contextDir.deleteOnExit();
    final Project project = deploymentModel.getCommonModel().getProject();
    final Ref<XmlFile> descriptorFileRef = new Ref<XmlFile>();
    final Artifact artifact = deploymentModel.getArtifact();
    // Without an artifact no template is looked up, and the context file holds only what
    // createContent adds.
    if (artifact != null) {
      final PackagingElementResolvingContext resolvingContext = ArtifactManager.getInstance(project).getResolvingContext();
      final JavaeeDescriptorsManager descriptorsManager = JettyIntegration.getInstance().getDescriptorsManager();
      final JavaeeDescriptor jettyDescriptor = descriptorsManager.getItem(JettyWebRootElement.class);
      // Returning false stops the traversal at the first element whose facet is a web facet,
      // whether or not that facet has a Jetty descriptor; any other facet returns true to
      // continue, so only the first web facet found is consulted.
      final Processor<JavaeeFacetResourcesPackagingElement> webFacetProcessor = element -> {
        final JavaeeFacet javaeeFacet = element.findFacet(resolvingContext);
        if (javaeeFacet instanceof WebFacet) {
          final ConfigFile configFile = ((WebFacet)javaeeFacet).getDescriptorsContainer().getConfigFile(jettyDescriptor.getMetaData());
          if (configFile != null) {
            descriptorFileRef.set(configFile.getXmlFile());
          }
          return false;
        }
        return true;
      };

      // The packaging traversal reads the project model and PSI, so it runs in a read action;
      // descriptorFileRef is filled as a side effect and stays null if nothing is found.
      new ReadAction() {
        protected void run(@NotNull final Result result) throws Throwable {
          ArtifactUtil.processPackagingElements(artifact, JavaeeFacetResourcesElementType.getInstance(), webFacetProcessor, resolvingContext, true);
        }
      }.execute();
    }
    final JettyVersionHandler versionHandler = serverModel.getVersionHandler();
    // The config file is named after the source without its extension plus ".xml", e.g. a source
    // "shop.war" yields "shop.xml", and configures the version handler's web app class name with
    // ".WebAppContext" appended.
    final File contextFile = new JettyConfigFileWriter() {
      @Override
      protected void createContent(final JettyWebRootElement rootElement) {
        final JettyConfigSetElement contextPathElement = JettyUtil.getOrCreateContextRoot(rootElement);
        // This cast holds for models made by JettyIntegration.createNewDeploymentModel, which
        // builds JettyDeploymentModel instances.
        final JettyDeploymentModel jettyDeploymentModel = (JettyDeploymentModel)deploymentModel;
        contextPathElement.setValue(jettyDeploymentModel.getFinalContextRoot(source));
        
        // Archive sources are set through "war" and exploded ones through "resourceBase". An
        // existing Set with that name, such as one copied from the template, is reused so the file
        // carries a single entry; otherwise a new Set is added.
        final String sourceElementName = deploymentModel.getDeploymentSource().isArchive() ? WAR_ATTR_NAME : RESOURCE_BASE_ATTR_NAME;
        JettyConfigSetElement sourceElement = null;
        for (JettyConfigSetElement setElement : rootElement.getSets()) {
          if (sourceElementName.equals(setElement.getName().getValue())) {
            sourceElement = setElement;
            break;
          }
        }
        if (sourceElement == null) {
          sourceElement = rootElement.addSet();
          sourceElement.getName().setValue(sourceElementName);
        }
        sourceElement.setValue(finalSourcePath);
      }
    }.writeConfigFile(project, versionHandler, (FileUtil.getNameWithoutExtension(source) + ".xml"), versionHandler.getWebAppClassName() + ".WebAppContext", contextDir, descriptorFileRef.get());

    mySourcePath2ContextFile.put(source.getAbsolutePath(), contextFile);

    // deploy reports whether moving the context file to its target location succeeded.
    return new HomeOrTemporalProcessor() {
      protected boolean processInHome(JettyServerModel serverModel, File contextFile) {
        return serverModel.transferFile(contextFile, JettyDeployTarget.TARGET_CONTEXT);
      }

      protected boolean processInTemporal(File contextFile, File sessionTemporalContextsFolder) {
        return JettyLocalModel.transferFile(contextFile, sessionTemporalContextsFolder);
      }
    }.process(serverModel, contextFile);
  }

  public boolean undeploy(DeploymentModel deploymentModel, File source, final JettyServerModel serverModel) {
    final File contextFile = mySourcePath2ContextFile.get(source.getAbsolutePath());
    // A source with no recorded context file reports false without touching the server.
    if (contextFile == null) {
      return false;
    }

    return new HomeOrTemporalProcessor() {
      protected boolean processInHome(JettyServerModel serverModel, File contextFile) {
        return serverModel.deleteFile(contextFile, JettyDeployTarget.TARGET_CONTEXT);
      }

      protected boolean processInTemporal(File contextFile, File sessionTemporalContextsFolder) {
        return JettyLocalModel.deleteFile(contextFile, sessionTemporalContextsFolder);
      }
    }.process(serverModel, contextFile);
  }

  public Collection<String> getRequiredRemoteTargetNames() {
    return Arrays.asList("CONTEXT", "STAGING");
  }

  /**
   * Picks the file operation by model type: a JettyLocalModel works in the session's temporary
   * contexts folder, and any other model works in the server's context deploy target.
   */
  private abstract static class HomeOrTemporalProcessor {
    public boolean process(JettyServerModel serverModel, File file) {
      if (serverModel instanceof JettyLocalModel) {
        JettyLocalModel localModel = (JettyLocalModel)serverModel;
        return processInTemporal(file, localModel.getSessionTemporalContextsFolder());
      }
      else {
        return processInHome(serverModel, file);
      }
    }

    protected abstract boolean processInHome(JettyServerModel serverModel, File file);

    protected abstract boolean processInTemporal(File file, File sessionTemporalFolder);
  }
}

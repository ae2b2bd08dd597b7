/*
 * Collects the Spring Web Flow flow definitions of a module, each pairing a flow XML file with a
 * navigation target and a flow name. The static entry point builds a fresh collector, and collect
 * first checks availability and the detected version. Modules below 2.0 take the 1.0 path; others
 * read XML flow registries (explicit locations and location patterns) and then Java-configured
 * registries, found by scanning string literals in bean code. Every non-empty result is gathered
 * in the shared myDefinitions list, which is returned as is. Names come from an explicit id, a
 * path relative to the registry base path, or the file name without extension.
 */
package com.intellij.spring.webflow.model.impl;

import com.intellij.codeInspection.dataFlow.StringExpressionHelper;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.PomTarget;
import com.intellij.psi.DelegatePsiTarget;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.model.jam.JamSpringBeanPointer;
import com.intellij.spring.model.utils.SpringPropertyUtils;
import com.intellij.spring.model.utils.resources.SpringResourcesUtil;
import com.intellij.spring.model.xml.beans.SpringProperty;
import com.intellij.spring.webflow.config.model.xml.version1_0.Location;
import com.intellij.spring.webflow.config.model.xml.version1_0.Registry;
import com.intellij.spring.webflow.config.model.xml.version2_0.FlowLocation;
import com.intellij.spring.webflow.config.model.xml.version2_0.FlowLocationPattern;
import com.intellij.spring.webflow.config.model.xml.version2_0.FlowRegistry;
import com.intellij.spring.webflow.model.WebflowDomModelManager;
import com.intellij.spring.webflow.model.WebflowVersion;
import com.intellij.spring.webflow.references.CodeSetupPsiReferenceContributor;
import com.intellij.spring.webflow.util.WebflowConfigUtil;
import com.intellij.spring.webflow.util.WebflowUtil;
import com.intellij.spring.webflow.util.WebflowVersionDetector;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairProcessor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomTarget;
import com.intellij.util.xml.DomUtil;
import com.intellij.util.xml.GenericDomValue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single-use helper: definitions accumulate in instance state, so each collection run needs its
 * own instance, as forModule creates.
 */
class FlowDefinitionCollector {

  private final Module module;
  /**
   * Appended to by collect, collectWebflow10Definitions, addDomFlowDefinition and the 1.0 property
   * processor, then returned directly to the caller.
   */
  private final List<FlowDefinition> myDefinitions = new SmartList<>();

  private FlowDefinitionCollector(Module module) {
    this.module = module;
  }

  /**
   * A new collector per call keeps definitions from earlier runs out of the result.
   */
  static List<FlowDefinition> forModule(Module module) {
    return new FlowDefinitionCollector(module).collect();
  }

  private List<FlowDefinition> collect() {
    if (!WebflowUtil.isWebFlowAvailable(module)) {
      return Collections.emptyList();
    }

    WebflowVersion webflowVersion = WebflowVersionDetector.detect(module);
    // Pre-2.0 modules use the 1.0 config model and return early, so 2.0 registries and code-based
    // configs are never scanned for them.
    if (!webflowVersion.isAtLeast(WebflowVersion.Webflow_2_0)) {
      return collectWebflow10Definitions();
    }

    List<FlowRegistry> flowRegistries = WebflowConfigUtil.getFlowRegistries(module);
    for (FlowRegistry registry : flowRegistries) {
      for (FlowLocation flowLocation : registry.getFlowLocations()) {
        // The resolved value may be null or a directory; addDomFlowDefinition skips both cases.
        PsiFileSystemItem file = flowLocation.getPath().getValue();

        addDomFlowDefinition(registry, flowLocation, flowLocation.getPath(), file);
      }

      // A pattern can resolve to many files; each file resolved by a file reference in the
      // attribute becomes its own definition, all sharing the pattern element as target.
      for (FlowLocationPattern pattern : registry.getFlowLocationPatterns()) {
        XmlElement element = pattern.getValue().getXmlAttributeValue();
        // Without an XML attribute value there are no references to resolve.
        if (element == null) continue;

        PsiReference[] references = element.getReferences();

        for (PsiReference reference : references) {
          if (reference instanceof FileReference) {
            ResolveResult[] results = ((FileReference)reference).multiResolve(false);

            for (ResolveResult result : results) {
              PsiElement resolve = result.getElement();

              if (resolve instanceof PsiFileSystemItem) {
                PsiFileSystemItem file = (PsiFileSystemItem)resolve;

                addDomFlowDefinition(registry, pattern, pattern.getValue(), file);
              }
            }
          }
        }
      }
    }

    // Java-configured registries: flow locations are recovered from string literals inside each
    // registry bean's PSI, recognised by patterns from the reference contributor.
    final List<JamSpringBeanPointer> codeConfigs = WebflowConfigUtil.getCodeFlowRegistries(module);
    for (JamSpringBeanPointer config : codeConfigs) {
      PsiElement configPsiElement = config.getPsiElement();
      if (configPsiElement == null) {
        continue;
      }

      // Holds the directory of the first base-path literal found; stays null if there is none or
      // it resolves nothing, and flow names then fall back to file names.
      VirtualFile basePathFile = null;
      for (PsiLiteral literal : SyntaxTraverser.psiTraverser(configPsiElement).filter(PsiLiteral.class)) {
        if (CodeSetupPsiReferenceContributor.BASE_PATH.accepts(literal)) {
          PsiFileSystemItem basePathFileItem = ContainerUtil.getFirstItem(getFilesFromLiteral(literal));
          basePathFile = basePathFileItem != null ? basePathFileItem.getVirtualFile() : null;
          break;
        }
      }

      // A second traversal runs after the base path is known, so flows are named against it
      // whatever order the literals appear in.
      for (PsiLiteral literal : SyntaxTraverser.psiTraverser(configPsiElement).filter(PsiLiteral.class)) {
        if (CodeSetupPsiReferenceContributor.ADD_FLOW_LOCATION.accepts(literal)) {
          Collection<PsiFileSystemItem> files = getFilesFromLiteral(literal);
          PsiFileSystemItem fileSystemItem = ContainerUtil.getFirstItem(files);
          // A location literal resolving to no file or to several files is skipped, unlike pattern
          // literals, which add one definition per file.
          if (fileSystemItem == null || files.size() != 1) {
            continue;
          }

          VirtualFile flowXml = fileSystemItem.getVirtualFile();
          PomTarget definition = new DelegatePsiTarget(literal);

          // An explicit id passed as the second call argument wins over the name derived from the
          // path.
          String flowName = ObjectUtils.chooseNotNull(
            getCodeCustomFlowName(literal),
            getCodeFlowName(flowXml, basePathFile)
          );

          myDefinitions.add(new FlowDefinition(flowXml, definition, flowName));
        }
        else if (CodeSetupPsiReferenceContributor.ADD_FLOW_LOCATION_PATTERN.accepts(literal)) {
          // Every file matched by one pattern literal shares the same navigation target, the
          // literal itself.
          PomTarget definition = new DelegatePsiTarget(literal);
          Collection<PsiFileSystemItem> files = getFilesFromLiteral(literal);
          for (PsiFileSystemItem file : files) {
            VirtualFile flowXml = file.getVirtualFile();
            myDefinitions.add(new FlowDefinition(flowXml, definition, getCodeFlowName(flowXml, basePathFile)));
          }
        }
      }
    }

    return myDefinitions;
  }

  /**
   * Returns the constant value of the second call argument (the custom flow id), if present.
   */
  private static @Nullable String getCodeCustomFlowName(PsiLiteral literal) {
    // Looks for the argument list enclosing the literal; a literal outside any call yields no
    // custom id.
    PsiExpressionList expressionList = PsiTreeUtil.getParentOfType(literal, PsiExpressionList.class);
    if (expressionList == null) {
      return null;
    }

    PsiExpression[] expressions = expressionList.getExpressions();
    // A single argument means only the location was given, with no custom id.
    if (expressions.length == 1) {
      return null;
    }

    // Only a compile-time constant string can serve as the id; a non-constant expression gives
    // null, so the derived name is used.
    Pair<PsiElement, String> customIdExpression = StringExpressionHelper.evaluateConstantExpression(expressions[1]);
    return customIdExpression != null ? customIdExpression.second : null;
  }

  private static Collection<PsiFileSystemItem> getFilesFromLiteral(PsiLiteral literal) {
    // All resolved resource items are accepted, files and directories alike.
    return SpringResourcesUtil.getInstance().getResourceItems(literal.getReferences(), Conditions.alwaysTrue());
  }

  /**
   * Example: with base path /flows, /flows/booking/booking-flow.xml yields "booking"; a file
   * outside the base path or with no base path yields "booking-flow".
   */
  private static String getCodeFlowName(VirtualFile flowXml, @Nullable VirtualFile basePathFile) {
    return ObjectUtils.chooseNotNull(
      determineBasePathRelativeName(flowXml, basePathFile),
      flowXml.getNameWithoutExtension()
    );
  }

  /**
   * Web Flow 1.0 model: names are always the file name without extension, with no base-path or id
   * handling.
   */
  private List<FlowDefinition> collectWebflow10Definitions() {
    List<Registry> flowRegistries = WebflowConfigUtil.getFlowRegistries10(module);
    for (Registry registry : flowRegistries) {
      for (Location location : registry.getLocations()) {
        PsiFileSystemItem file = location.getPath().getValue();
        // Unresolved paths are skipped rather than producing a definition without a file.
        if (file == null) continue;

        VirtualFile flowVirtualFile = file.getVirtualFile();
        if (flowVirtualFile == null) continue;

        PomTarget locationTarget = DomTarget.getTarget(location, location.getPath());

        myDefinitions.add(new FlowDefinition(flowVirtualFile, locationTarget, flowVirtualFile.getNameWithoutExtension()));
      }
    }

    // Extra flow files may be set through bean properties; only values that evaluate to a set are
    // inspected.
    List<SpringProperty> properties = WebflowConfigUtil.getAdditionalConfigProperties(module);
    if (properties.isEmpty()) {
      return myDefinitions;
    }

    WebflowDomModelManager webflowDomModelManager = WebflowDomModelManager.getInstance(module.getProject());

    PairProcessor<GenericDomValue, String> processor = (domValue, text) -> {
      Object value = domValue.getValue();
      // Returning true tells the processor to continue with the next value instead of stopping.
      if (!(value instanceof Set)) {
        return true;
      }

      Set set = (Set)value;
      for (Object o : set) {
        if (!(o instanceof XmlFile)) {
          continue;
        }

        XmlFile xmlFile = (XmlFile)o;
        // Sets can hold arbitrary XML files; only those recognised as Web Flow definitions are
        // kept.
        if (!webflowDomModelManager.isWebflow(xmlFile)) {
          continue;
        }

        VirtualFile virtualFile = xmlFile.getVirtualFile();
        if (virtualFile == null) {
          continue;
        }

        // Navigation goes to the property value element itself, since no location element exists
        // here.
        PomTarget target = DomTarget.getTarget(domValue, domValue);

        myDefinitions.add(new FlowDefinition(virtualFile, target, virtualFile.getNameWithoutExtension()));
      }

      return true;
    };
    for (SpringProperty property : properties) {
      SpringPropertyUtils.processSpringValues(property, processor);
    }

    return myDefinitions;
  }

  private void addDomFlowDefinition(@NotNull FlowRegistry flowRegistry,
                                    @NotNull DomElement definitionElement,
                                    @NotNull GenericDomValue definitionNavigationAttribute,
                                    @Nullable PsiFileSystemItem file) {
    // Directories can be matched by locations or patterns but cannot be flow files, so they are
    // ignored.
    if (file != null && !file.isDirectory()) {
      VirtualFile flowVirtualFile = file.getVirtualFile();
      if (flowVirtualFile == null) return;

      PomTarget definitionTarget = DomTarget.getTarget(definitionElement, definitionNavigationAttribute);

      FlowDefinition flowDefinition = new FlowDefinition(
        flowVirtualFile,
        definitionTarget,
        getFlowName(flowRegistry, definitionElement, flowVirtualFile)
      );

      myDefinitions.add(flowDefinition);
    }
  }

  @NotNull
  private static String getFlowName(@NotNull FlowRegistry flowRegistry,
                                    @NotNull DomElement definition,
                                    @NotNull VirtualFile virtualFile) {
    // An id attribute written in the XML takes priority over any derived name.
    if (definition instanceof FlowLocation) {
      FlowLocation flowLocation = (FlowLocation)definition;
      if (DomUtil.hasXml(flowLocation.getId())) {
        return flowLocation.getId().getStringValue();
      }

      // Falls back to the base-path-relative directory name, then to the bare file name.
      String basePathId = determineFlowId(flowRegistry, virtualFile);
      if (basePathId != null) {
        return basePathId;
      }

      return virtualFile.getNameWithoutExtension();
    }

    if (definition instanceof FlowLocationPattern) {
      String basePathId = determineFlowId(flowRegistry, virtualFile);
      if (basePathId != null) {
        return basePathId;
      }

      return virtualFile.getNameWithoutExtension();
    }

    // collect only passes FlowLocation and FlowLocationPattern elements, so this is reached only
    // with another element type.
    throw new IllegalArgumentException("unknown definition type " + definition);
  }

  @Nullable
  private static String determineFlowId(FlowRegistry flowRegistry, VirtualFile flowXml) {
    // Without a base-path attribute in the XML, ids are not derived from paths.
    if (!DomUtil.hasXml(flowRegistry.getBasePath())) return null;

    PsiFileSystemItem basePath = flowRegistry.getBasePath().getValue();
    if (basePath == null) {
      return null;
    }

    // This may be null; determineBasePathRelativeName then returns null.
    VirtualFile baseVirtualFile = basePath.getVirtualFile();

    return determineBasePathRelativeName(flowXml, baseVirtualFile);
  }

  /**
   * Returns the directory part of the flow file path relative to the base path,
   * or the whole relative path if it contains no slash.
   */
  private static @Nullable String determineBasePathRelativeName(@NotNull VirtualFile flowXml, @Nullable VirtualFile baseVirtualFile) {
    if (baseVirtualFile == null) return null;

    // Returns null when the flow file does not lie under the base directory.
    String relativeFlowXmlPath = VfsUtilCore.getRelativePath(flowXml, baseVirtualFile, '/');
    if (relativeFlowXmlPath == null) return null;

    // Example: "hotels/booking/booking.xml" gives "hotels/booking", while a file directly in the
    // base, "booking.xml", gives "booking.xml" with its extension kept.
    int lastSlashIdx = relativeFlowXmlPath.lastIndexOf('/');

    return lastSlashIdx == -1
           ? relativeFlowXmlPath
           : relativeFlowXmlPath.substring(0, lastSlashIdx);
  }
}

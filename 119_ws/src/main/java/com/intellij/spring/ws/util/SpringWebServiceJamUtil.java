/*
 * Static helpers for Spring Web Services support in a module: detecting endpoint classes through
 * JAM, mapping XML Schema namespaces to their files, and collecting XPath namespace prefixes from
 * Spring configuration. The schema map is computed once per module and cached until a project
 * root, a file, or one of the found schema files changes. The prefix map is rebuilt on every call
 * by searching all Spring models of the module, so callers that use it often pay for a full bean
 * search each time.
 */
package com.intellij.spring.ws.util;

import com.intellij.jam.JamService;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.spring.SpringManager;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.SpringModelSearchParameters;
import com.intellij.spring.model.utils.SpringCommonUtils;
import com.intellij.spring.model.utils.SpringModelSearchers;
import com.intellij.spring.model.utils.SpringPropertyUtils;
import com.intellij.spring.model.xml.beans.Prop;
import com.intellij.spring.model.xml.beans.SpringBean;
import com.intellij.spring.model.xml.beans.SpringProperty;
import com.intellij.spring.model.xml.beans.SpringPropertyDefinition;
import com.intellij.spring.ws.jam.SpringWebServiceEndpoint;
import com.intellij.spring.ws.model.ws.Namespace;
import com.intellij.spring.ws.model.ws.XpathEndpoints;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.xml.index.IndexedRelevantResource;
import com.intellij.xml.index.XmlNamespaceIndex;
import com.intellij.xml.index.XsdNamespaceBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringWebServiceJamUtil {
  /**
   * Key under which each module stores its cached schema map.
   */
  private static final Key<CachedValue<Map<String, VirtualFile>>> SCHEMAS_KEY = Key.create("spring ws schemas");
  private static final CachedValueProvider.Result<Map<String, VirtualFile>> EMPTY_MAP_RESULT = new CachedValueProvider.Result<Map<String, VirtualFile>>(Collections
                                                                                                                                                      .emptyMap(), PsiModificationTracker.MODIFICATION_COUNT);
  private SpringWebServiceJamUtil() {
  }

  @Nullable
  public static SpringWebServiceEndpoint getEndpoint(@NotNull PsiClass aClass) {
    // A class counts as an endpoint only if JAM has an element of the endpoint kind attached to
    // it.
    return JamService.getJamService(aClass.getProject()).getJamElement(aClass, SpringWebServiceEndpoint.META);
  }

  public static boolean isEndpoint(@NotNull PsiClass aClass) {
    return getEndpoint(aClass) != null;
  }

  @NotNull
  public static Map<String, VirtualFile> getSchemas(@NotNull Module module) {
    Project project = module.getProject();
    CachedValuesManager cacheManager = CachedValuesManager.getManager(project);
    // The cached value is held on the module itself, so each module has its own map; the false
    // argument asks the manager not to track the value itself for changes.
    Map<String, VirtualFile> bundle = cacheManager.getCachedValue(module, SCHEMAS_KEY, () -> computeSchemas(module), false);

    return bundle == null ? Collections.emptyMap() : bundle;
  }

  @NotNull
  private static CachedValueProvider.Result<Map<String, VirtualFile>> computeSchemas(@NotNull Module module) {
    final Map<String, VirtualFile> map = new HashMap<String, VirtualFile>();
    final ArrayList<Object> dependencies = new ArrayList<Object>();

    // Root and virtual file changes are listed as dependencies so that adding or removing schema
    // files forces a recompute.
    dependencies.add(ProjectRootManager.getInstance(module.getProject()));
    dependencies.add(VirtualFileManager.getInstance());

    // The index covers every XSD visible to the module; entries without a file or with a blank
    // target namespace are skipped.
    final List<IndexedRelevantResource<String, XsdNamespaceBuilder>> resources = XmlNamespaceIndex.getAllResources(module, module.getProject(), null);
    for (IndexedRelevantResource<String, XsdNamespaceBuilder> resource : resources) {
      VirtualFile file = resource.getFile();
      String namespace = resource.getValue().getNamespace();
      if (file != null && !StringUtil.isEmptyOrSpaces(namespace)) {
        // If two schemas declare the same namespace, the one seen later replaces the earlier.
        map.put(namespace, file);
        PsiFile psiFile = PsiManager.getInstance(module.getProject()).findFile(file);
        // Each schema's PSI file is added as a dependency, so editing a schema drops the cache.
        if (psiFile != null) dependencies.add(psiFile);
      }
    }

    return new CachedValueProvider.Result<Map<String, VirtualFile>>(map, dependencies.toArray());
  }

  /**
   * Builds a map from namespace URI to the attribute value that holds its prefix, gathered from
   * beans of the XPath parameter endpoint adapter type and its subclasses, and from XPath endpoint
   * elements.
   */
  public static Map<String, GenericAttributeValue<String>> getXPathNamespacePrefixes(@NotNull Module module) {
    Map<String, GenericAttributeValue<String>> prefixes = new com.intellij.util.containers.hash.HashMap<String, GenericAttributeValue<String>>();

    PsiClass xPathParamEndPointAdapter =
      SpringCommonUtils.findLibraryClass(module, "org.springframework.ws.server.endpoint.adapter.XPathParamAnnotationMethodEndpointAdapter");
    // Without the adapter class on the module's classpath there can be no such beans, so the map
    // is left empty.
    if (xPathParamEndPointAdapter == null) return prefixes;

    SpringModelSearchParameters.BeanClass searchParameters =
      SpringModelSearchParameters.byClass(xPathParamEndPointAdapter).withInheritors();
    Set<SpringModel> models = SpringManager.getInstance(module.getProject()).getAllModels(module);
    for (SpringModel model : models) {
      List<SpringBeanPointer> pointers = SpringModelSearchers.findBeans(model, searchParameters);
      for (SpringBeanPointer pointer : pointers) {
        final CommonSpringBean bean = pointer.getSpringBean();
        if (bean instanceof SpringBean) {
          final SpringPropertyDefinition springProperty = SpringPropertyUtils.findPropertyByName(bean, "namespaces");
          if (springProperty instanceof SpringProperty) {
            for (Prop prop : ((SpringProperty)springProperty).getProps().getProps()) {
              String prefix = prop.getKey().getStringValue();
              String uri = prop.getStringValue();
              if (!StringUtil.isEmptyOrSpaces(prefix) && !StringUtil.isEmptyOrSpaces(uri)) {
                // A prop with key "tns" and value "urn:orders" gives the entry "urn:orders" mapped
                // to the key attribute; entries with a blank prefix or blank URI are ignored.
                prefixes.put(uri, prop.getKey());
              }
            }
          }
        } else if (bean instanceof XpathEndpoints) {
          // XPath endpoint elements declare their namespaces as child elements rather than through
          // a bean property, so prefix and URI are read from separate attributes.
          for (Namespace namespace : ((XpathEndpoints) bean).getNamespaces()) {
            String prefix = namespace.getPrefix().getStringValue();
            String uri = namespace.getUri().getStringValue();
            if (!StringUtil.isEmptyOrSpaces(prefix) && !StringUtil.isEmptyOrSpaces(uri)) {
              // As with props, a URI bound again in a later bean or model replaces the earlier
              // prefix.
              prefixes.put(uri, namespace.getPrefix());
            }
          }
        }
      }
    }
    return prefixes;
  }
}

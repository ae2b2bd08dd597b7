/*
 * Finds messaging gateways visible to a module and caches them on the module. getMessagingGateways
 * runs one JAM query per gateway annotation name over the module with its dependencies and
 * libraries, with test sources optional. getAllMessagingGateways chooses the test or non-test
 * variant by where the calling scan's file lives and stores it under one of two keys. The cached
 * list is recomputed after any out-of-code-block PSI change.
 */
package com.intellij.spring.integration.model.jam;

import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.jam.JamService;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MessagingGatewaysSearchUtil {

  /**
   * Main and test scans use separate keys because the test variant's search scope also covers test
   * sources.
   */
  private static final Key<CachedValue<List<CommonSpringBean>>> ALL_INTEGRATION_COMPONENT_SCANS_KEY =
    Key.create("ALL_INTEGRATION_COMPONENT_SCANS_KEY");
  private static final Key<CachedValue<List<CommonSpringBean>>> ALL_INTEGRATION_COMPONENT_SCANS_INCLUDING_TESTS_KEY =
    Key.create("ALL_INTEGRATION_COMPONENT_SCANS_INCLUDING_TESTS_KEY");

  public static List<CommonSpringBean> getAllMessagingGateways(@NotNull final Module module, final IntegrationComponentScan current) {
    final PsiFile file = current.getContainingFile();
    // The scan must have a containing file; whether it is in test sources decides both the cache
    // key and the scope.
    assert file != null;
    boolean isInTestSources = ProjectRootsUtil.isInTestSource(file);
    final Key<CachedValue<List<CommonSpringBean>>> cachedValueKey = isInTestSources
                                                                    ? ALL_INTEGRATION_COMPONENT_SCANS_INCLUDING_TESTS_KEY
                                                                    : ALL_INTEGRATION_COMPONENT_SCANS_KEY;

    // The cache is per module and source kind, not per scan, so all scans in one module and kind
    // share one list.
    return CachedValuesManager.getManager(module.getProject()).getCachedValue(module, cachedValueKey, () -> {
      // The raw Collection cast lets the MessagingGateway list be added to this CommonSpringBean
      // list.
      final List<CommonSpringBean> result = new SmartList<>();
      //noinspection unchecked
      result.addAll((Collection)getMessagingGateways(module, isInTestSources));
      return CachedValueProvider.Result.create(result, PsiModificationTracker.OUT_OF_CODE_BLOCK_MODIFICATION_COUNT);
    }, false);
  }

  @NotNull
  public static List<MessagingGateway> getMessagingGateways(@NotNull final Module module, boolean withTests) {
    final GlobalSearchScope scope = GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module, withTests);
    final JamService jamService = JamService.getJamService(module.getProject());
    final List<MessagingGateway> messagingGateways = ContainerUtil.newSmartList();

    // Results for each annotation name are appended in turn, with nothing merged.
    for (String anno : MessagingGateway.getMessagingGatewayAnnotations(module)) {
      messagingGateways.addAll(jamService.getJamClassElements(MessagingGateway.META, anno, scope));
    }
    return messagingGateways;
  }

}

/*
 * Links a namespace string to the schema file registered for it in the element's module, and
 * offers every known namespace for completion. Both resolution and completion rebuild the
 * namespace-to-file map from SpringWebServiceJamUtil.getSchemas on each call. An element outside
 * any module sees an empty map, so it resolves to null and offers no variants.
 */
package com.intellij.spring.ws.converters;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.spring.ws.util.SpringWebServiceJamUtil;
import com.intellij.spring.ws.util.SpringWebServicesUtil;
import com.intellij.util.containers.hash.HashSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NamespaceReference extends PsiReferenceBase<PsiElement> {

  public NamespaceReference(@NotNull PsiElement element) {
    super(element);
  }

  public NamespaceReference(PsiElement element, TextRange rangeInElement) {
    super(element, rangeInElement);
  }

  public PsiElement resolve() {
    // The whole reference text is the lookup key, untrimmed, so surrounding whitespace makes the
    // match fail.
    final VirtualFile virtualFile = getSchemas().get(getValue());
    return virtualFile == null ? null : getElement().getManager().findFile(virtualFile);
  }

  private Map<String, VirtualFile> getSchemas() {
    final Module module = ModuleUtilCore.findModuleForPsiElement(getElement());
    if (module != null) {
      return SpringWebServiceJamUtil.getSchemas(module);
    }
    return Collections.emptyMap();
  }

  @NotNull
  public Object[] getVariants() {
    // A set is used so that equal lookup elements appear only once.
    Set<LookupElement> variants = new HashSet<LookupElement>();

    for (Map.Entry<String, VirtualFile> entry : getSchemas().entrySet()) {
      final LookupElement lookupItem = SpringWebServicesUtil.createLookupElementFor(entry.getKey(),
                                                                                    getElement().getManager().findFile(entry.getValue()));
      variants.add(lookupItem);
    }

    final Object[] os = variants.toArray(new LookupElement[variants.size()]);
    return os;
  }
}

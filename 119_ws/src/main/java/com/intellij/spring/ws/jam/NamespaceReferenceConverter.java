/*
 * Converts the namespace attribute of a payload-root annotation into the schema file registered
 * for that namespace in the annotation's module. getSchemas supplies a map from namespace to
 * virtual file, taken from SpringWebServiceJamUtil. fromString looks the attribute text up in that
 * map and turns a hit into a PSI file. getLookupVariants offers each map entry as a completion
 * item.
 */
package com.intellij.spring.ws.jam;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.jam.JamSimpleReference;
import com.intellij.jam.JamSimpleReferenceConverter;
import com.intellij.jam.JamStringAttributeElement;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiFile;
import com.intellij.spring.ws.util.SpringWebServiceJamUtil;
import com.intellij.spring.ws.util.SpringWebServicesUtil;
import com.intellij.util.containers.hash.HashSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NamespaceReferenceConverter extends JamSimpleReferenceConverter<PsiFile> {

  @Override
  public PsiFile fromString(@Nullable final String namespace, JamStringAttributeElement<PsiFile> context) {
    // A namespace with no map entry gives a null file instead of a lookup failure.
    final VirtualFile schema = getSchemas(context).get(namespace);
    return schema == null ? null : context.getPsiManager().findFile(schema);
  }

  @NotNull
  @Override
  public JamSimpleReference<PsiFile> createReference(JamStringAttributeElement<PsiFile> context) {
    final JamSimpleReference<PsiFile> jamSimpleReference = super.createReference(context);

    assert jamSimpleReference != null;
    return jamSimpleReference;
  }

  public LookupElement[] getLookupVariants(JamStringAttributeElement<PsiFile> context) {
    // Items are collected in a set, so items that compare equal are offered once, and the array
    // order follows the set, not the map.
    final Set<LookupElement> variants = new HashSet<LookupElement>();
    for (Map.Entry<String, VirtualFile> entry : getSchemas(context).entrySet()) {
      variants.add(SpringWebServicesUtil.createLookupElementFor(entry.getKey(), context.getPsiManager().findFile(entry.getValue())));
    }

    return variants.toArray(new LookupElement[variants.size()]);
  }

  /**
   * An annotation value with no PSI element, or one that lies outside any module, sees an empty
   * map, so fromString returns null and completion offers nothing.
   */
  private Map<String, VirtualFile> getSchemas(JamStringAttributeElement<PsiFile> context) {
    PsiAnnotationMemberValue psiElement = context.getPsiElement();
    if (psiElement != null) {
      final Module module = ModuleUtilCore.findModuleForPsiElement(psiElement);
      if (module != null) {
        return SpringWebServiceJamUtil.getSchemas(module);
      }
    }
    return Collections.emptyMap();
  }
}

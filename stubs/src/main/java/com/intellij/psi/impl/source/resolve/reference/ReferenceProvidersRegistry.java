// Stand-in for the host: the registry of reference contributors (psi.referenceContributor in the descriptor).
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.ide.plugins.PluginDescriptorRegistry.Registration;
import com.intellij.lang.Language;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ReferenceProvidersRegistry {
  /** The references that the providers of the contributors registered for the element's language (or a base of it) make. */
  public static PsiReference @NotNull [] getReferencesFromProviders(@NotNull PsiElement context) {
    List<Object[]> providers = new ArrayList<>();
    PsiReferenceRegistrar registrar = new PsiReferenceRegistrar() {
      @Override
      public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern, @NotNull PsiReferenceProvider provider, double priority) {
        providers.add(new Object[]{pattern, provider});
      }
    };
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    for (Registration registration : registry.getExtensions("com.intellij.psi.referenceContributor")) {
      if (isKindOf(context.getLanguage(), registration.attributes.get("language"))) {
        ((PsiReferenceContributor)registry.getInstance(registration)).registerReferenceProviders(registrar);
      }
    }
    List<PsiReference> result = new ArrayList<>();
    for (Object[] entry : providers) {
      ProcessingContext processingContext = new ProcessingContext();
      if (((ElementPattern<?>)entry[0]).accepts(context, processingContext)) {
        result.addAll(List.of(((PsiReferenceProvider)entry[1]).getReferencesByElement(context, processingContext)));
      }
    }
    return result.toArray(PsiReference.EMPTY_ARRAY);
  }

  /** Whether the language or a base of it has the id (two languages may share one, e.g. the host's JSON and a JSON dialect). */
  private static boolean isKindOf(@NotNull Language language, String id) {
    for (Language l = language; l != null; l = l.getBaseLanguage()) {
      if (l.getID().equals(id)) return true;
    }
    return false;
  }
}

// Stand-in for the host: a converter whose attribute holds one reference to the converted value.
package com.intellij.jam;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JamSimpleReferenceConverter<T> extends JamConverter<T> {
  @Override
  public PsiReference @NotNull [] createReferences(@NotNull JamStringAttributeElement<T> context) {
    JamSimpleReference<T> reference = createReference(context);
    return reference == null ? PsiReference.EMPTY_ARRAY : new PsiReference[]{reference};
  }

  public @Nullable JamSimpleReference<T> createReference(JamStringAttributeElement<T> context) {
    return context.getPsiLiteral() == null ? null : new JamSimpleReference<>(context);
  }

  public @Nullable PsiElement getPsiElementFor(@NotNull T target) {
    return target instanceof PsiElement ? (PsiElement)target : null;
  }

  public LookupElement @NotNull [] getLookupVariants(JamStringAttributeElement<T> context) {
    return new LookupElement[0];
  }
}

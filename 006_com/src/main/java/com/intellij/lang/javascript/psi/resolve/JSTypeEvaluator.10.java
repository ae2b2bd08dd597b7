package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;

public class JSTypeEvaluator {

  /**
   * Forwards every callback to the delegate, first noting that at least one result reached it. The
   * flag is set before delegating, so it stays set even if the delegate throws.
   */
  public static class JSTypeProcessorWrapper implements JSTypeProcessor {
    @NotNull private final JSTypeProcessor myDelegate;
    private boolean mySomeResultAddedForCurrentResolveResult;

    public JSTypeProcessorWrapper(@NotNull JSTypeProcessor delegate) {
      myDelegate = delegate;
    }

    @Override
    public void setUnknownElement(@NotNull PsiElement element) {
      mySomeResultAddedForCurrentResolveResult = true;
      myDelegate.setUnknownElement(element);
    }

    @Override
    public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
      mySomeResultAddedForCurrentResolveResult = true;
      myDelegate.process(type, evaluateContext, source);
    }

    @Override
    public void processResolvedElement(@NotNull PsiElement element, @NotNull final JSEvaluationResultContext evaluateContext) {
      mySomeResultAddedForCurrentResolveResult = true;
      myDelegate.processResolvedElement(element, evaluateContext);
    }

    @Override
    public void processNamespace(@NotNull JSNamespace namespace, @NotNull final JSEvaluateContext evaluateContext, PsiElement source) {
      mySomeResultAddedForCurrentResolveResult = true;
      myDelegate.processNamespace(namespace, evaluateContext, source);
    }
  }

  /**
   * Two keys match only when element, overload mode and provider class are all equal. The same
   * element evaluated in contextual-overload mode, or by another provider, is a separate key.
   */
  public static class JSEvaluationKey {
    public final PsiElement myElement;
    public final boolean myIsContextualOverloadEvaluation;
    public final Class myProviderClass;

    public JSEvaluationKey(@NotNull PsiElement psiElement, boolean contextualOverloadEvaluation, @NotNull Class providerClass) {
      myElement = psiElement;
      myIsContextualOverloadEvaluation = contextualOverloadEvaluation;
      myProviderClass = providerClass;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      // Uses an exact class check rather than instanceof, so a subclass key never equals a base
      // key.
      if (o == null || getClass() != o.getClass()) return false;

      final JSEvaluationKey that = (JSEvaluationKey)o;

      return myElement.equals(that.myElement) && myIsContextualOverloadEvaluation == that.myIsContextualOverloadEvaluation &&
             myProviderClass.equals(that.myProviderClass);
    }

    /**
     * Hashes the same three fields that equals compares, so equal keys get equal hashes.
     */
    @Override
    public int hashCode() {
      return Objects.hash(myElement, myIsContextualOverloadEvaluation, myProviderClass);
    }
  }
}

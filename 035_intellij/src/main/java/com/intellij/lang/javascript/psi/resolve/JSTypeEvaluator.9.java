package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;

public class JSTypeEvaluator {

    /**
     * Forwards types and resolved elements to a delegate and remembers whether anything was processed.
     * While {@link #evaluateAdditionalType(Runnable)} runs, plain types are passed on as additional types.
     */
    public static class JSTypeProcessorWrapper
    implements JSTypeProcessor {
        @NotNull
        private final JSTypeProcessor myDelegate;
        private boolean myTypeOrElementProcessed;
        private boolean myTypeProcessed;
        private boolean myEvaluatingAdditionalType;

        public JSTypeProcessorWrapper(@NotNull JSTypeProcessor delegate) {
            this.myDelegate = delegate;
        }

        @Override
        public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
            // In additional-type mode a plain type is handed on as an additional type and leaves
            // both flags unset, so it never counts as processed.
            if (this.myEvaluatingAdditionalType) {
                this.myDelegate.processAdditionalType(type, evaluateContext, source);
            } else {
                this.myTypeOrElementProcessed = true;
                // Only plain types set this flag; resolved and unknown elements set just the
                // combined one.
                this.myTypeProcessed = true;
                this.myDelegate.process(type, evaluateContext, source);
            }
        }

        @Override
        public void processAdditionalType(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
            // Additional types never mark anything as processed.
            this.myDelegate.processAdditionalType(type, evaluateContext, source);
        }

        @Override
        public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
            this.myTypeOrElementProcessed = true;
            this.myDelegate.processResolvedElement(element, evaluateContext);
        }

        @Override
        public void setUnknownElement(@NotNull PsiElement element) {
            this.myTypeOrElementProcessed = true;
            this.myDelegate.setUnknownElement(element);
        }

        public void evaluateAdditionalType(@NotNull Runnable runnable) {
            boolean wasEvaluatingAdditionalType = this.myEvaluatingAdditionalType;
            this.myEvaluatingAdditionalType = true;
            try {
                runnable.run();
            }
            finally {
                // Restores the earlier mode instead of clearing it, so a nested call leaves the
                // outer one still redirecting, and the finally block resets it even when the
                // runnable throws.
                this.myEvaluatingAdditionalType = wasEvaluatingAdditionalType;
            }
        }
    }

    /**
     * Identifies one evaluation by its element or resolved type id, the overload mode and the provider class.
     */
    public static class JSEvaluationKey {
        @NotNull
        private final Object myElement;
        public final boolean myIsContextualOverloadEvaluation;
        public final Class myProviderClass;

        public JSEvaluationKey(@NotNull PsiElement element, boolean isContextualOverloadEvaluation, @NotNull Class providerClass) {
            this.myElement = element;
            this.myIsContextualOverloadEvaluation = isContextualOverloadEvaluation;
            this.myProviderClass = providerClass;
        }

        public JSEvaluationKey(@NotNull JSResolvedTypeId typeId, boolean isContextualOverloadEvaluation, @NotNull Class<?> providerClass) {
            this.myElement = typeId;
            this.myIsContextualOverloadEvaluation = isContextualOverloadEvaluation;
            this.myProviderClass = providerClass;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Uses an exact class match, so a subclass key never equals a base key.
            if (o == null || this.getClass() != o.getClass()) {
                return false;
            }
            JSEvaluationKey key = (JSEvaluationKey)o;
            return this.myElement.equals(key.myElement) && this.myIsContextualOverloadEvaluation == key.myIsContextualOverloadEvaluation && this.myProviderClass.equals(key.myProviderClass);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, keeping equal keys in the same
            // bucket.
            return Objects.hash(this.myElement, this.myIsContextualOverloadEvaluation, this.myProviderClass);
        }
    }
}

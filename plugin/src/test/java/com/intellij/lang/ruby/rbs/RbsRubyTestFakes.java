/*
 * Test helpers for RBS code. fake builds a dynamic proxy over one or more interfaces whose
 * behaviour is driven by a map from method name to value or Answer. RecordingHolder is an
 * AnnotationHolder whose builders record severity, message, range element, text attributes and fix
 * count into a public list when create is called. A test passes a RecordingHolder to an annotator
 * and reads its annotations list afterwards.
 */
package com.intellij.lang.ruby.rbs;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** PSI fakes made from the interfaces alone, and an annotation holder that keeps what it is given. */
public final class RbsRubyTestFakes {
  private RbsRubyTestFakes() {
  }

  /** An answer computed from the fake itself and the call's arguments. */
  public interface Answer {
    Object answer(Object self, Object[] args);
  }

  /**
   * A fake of the interfaces: a method named in the answers returns the value (an {@link Answer} is called),
   * a default method runs, any other returns null, false or 0.
   */
  @SuppressWarnings("unchecked")
  public static <T> T fake(@NotNull Class<T> type, @NotNull Map<String, Object> answers, Class<?> @NotNull ... more) {
    // The main interface goes first in the proxy's interface array, then the extra ones; e.g.
    // fake(A, map, B, C) gives {A, B, C}.
    Class<?>[] types = new Class<?>[more.length + 1];
    types[0] = type;
    System.arraycopy(more, 0, types, 1, more.length);
    InvocationHandler handler = (proxy, method, args) -> {
      // Proxy passes null args for methods without parameters; the empty array means an Answer
      // always receives an array.
      Object[] arguments = args == null ? new Object[0] : args;
      switch (method.getName()) {
        // The three Object methods are answered before the map, so a map entry cannot change them;
        // equality is identity and the hash is the identity hash, which keeps fakes consistent as
        // map keys and set members.
        case "equals" -> {
          return proxy == arguments[0];
        }
        case "hashCode" -> {
          return System.identityHashCode(proxy);
        }
        case "toString" -> {
          // Prints the interface's simple name followed by the answers map.
          return type.getSimpleName() + answers;
        }
      }
      // Matching is by name only, so every overload of a method gets the same answer.
      if (answers.containsKey(method.getName())) {
        Object value = answers.get(method.getName());
        // An Answer is called with the proxy itself and the arguments, so it can pass the fake on,
        // e.g. to a visitor; any other value is returned as it is.
        return value instanceof Answer answer ? answer.answer(proxy, arguments) : value;
      }
      // A default interface method runs its own body on the proxy, so it can call back into
      // answered methods; invokeDefault gets the original args, which may be null.
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      // Unanswered abstract methods fall through to zero-like results by return type: false, 0 or
      // 0L, and null for object types.
      Class<?> r = method.getReturnType();
      if (r == boolean.class) return false;
      if (r == int.class) return 0;
      if (r == long.class) return 0L;
      return null;
    };
    // The proxy is defined in this class's class loader, so each interface given must be visible
    // from it.
    return (T)Proxy.newProxyInstance(RbsRubyTestFakes.class.getClassLoader(), types, handler);
  }

  /** One annotation: severity, message (null for a silent one), range element, text attributes and number of fixes. */
  public record Recorded(HighlightSeverity severity, String message, PsiElement rangeElement, TextAttributesKey attributes, int fixes) {
  }

  /** Keeps every annotation created through it. */
  public static final class RecordingHolder implements AnnotationHolder {
    /**
     * Filled in the order create is called; a builder that never calls create leaves no entry.
     */
    public final List<Recorded> annotations = new ArrayList<>();

    @Override
    public @NotNull AnnotationBuilder newAnnotation(@NotNull HighlightSeverity severity, @NotNull String message) {
      return new Builder(severity, message);
    }

    @Override
    public @NotNull AnnotationBuilder newSilentAnnotation(@NotNull HighlightSeverity severity) {
      return new Builder(severity, null);
    }

    private final class Builder implements AnnotationBuilder {
      private final HighlightSeverity mySeverity;
      private final String myMessage;
      private PsiElement myRangeElement;
      private TextAttributesKey myAttributes;
      private int myFixes;

      private Builder(HighlightSeverity severity, String message) {
        mySeverity = severity;
        myMessage = message;
      }

      @Override
      public @NotNull AnnotationBuilder range(@NotNull TextRange range) {
        return this;
      }

      @Override
      public @NotNull AnnotationBuilder range(@NotNull PsiElement element) {
        myRangeElement = element;
        return this;
      }

      @Override
      public @NotNull AnnotationBuilder textAttributes(@NotNull TextAttributesKey enforcedAttributes) {
        myAttributes = enforcedAttributes;
        return this;
      }

      @Override
      public @NotNull AnnotationBuilder withFix(@NotNull IntentionAction fix) {
        // Only the count of fixes is recorded, not the fixes themselves.
        myFixes++;
        return this;
      }

      @Override
      public @NotNull FixBuilder newLocalQuickFix(@NotNull LocalQuickFix fix, @NotNull ProblemDescriptor problemDescriptor) {
        // The fix is counted when the returned FixBuilder's single method runs, not when
        // newLocalQuickFix is called, and that method returns this builder for further chaining.
        return () -> {
          myFixes++;
          return this;
        };
      }

      @Override
      public void create() {
        // Takes the builder's current values; calling create twice records two entries.
        annotations.add(new Recorded(mySeverity, myMessage, myRangeElement, myAttributes, myFixes));
      }
    }
  }
}

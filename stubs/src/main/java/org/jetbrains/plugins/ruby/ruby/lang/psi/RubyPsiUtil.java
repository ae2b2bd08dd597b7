// Stand-in for the host: the Ruby engine's PSI helpers.
package org.jetbrains.plugins.ruby.ruby.lang.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallType;

import java.util.function.Predicate;

public final class RubyPsiUtil {
  private RubyPsiUtil() {
  }

  public static @Nullable String getElementText(@Nullable PsiElement element) {
    return element == null ? null : element.getText();
  }

  /** True when the call has a call type that the condition accepts. */
  public static boolean isCallOfType(@Nullable RCall call, @NotNull Predicate<? super RubyCallType> condition) {
    RubyCallType type = call == null ? null : call.getCallType();
    return type != null && condition.test(type);
  }

  public static boolean isCallOfType(@Nullable PsiElement element, @NotNull Predicate<? super RubyCallType> condition) {
    return element instanceof RCall && isCallOfType((RCall)element, condition);
  }

  /** True when the element is a call of the named command. */
  public static boolean isCallWithCommand(@Nullable PsiElement element, @NotNull String command) {
    return element instanceof RCall && command.equals(((RCall)element).getCommand());
  }

  /** True when the element is the place where its variable or constant is first assigned (none of the stand-in PSI is). */
  public static boolean isDeclaration(@Nullable PsiElement element) {
    return false;
  }

  /** True when the element is the keyword self. */
  public static boolean isSelfObject(@Nullable PsiElement element) {
    return element != null && "self".equals(element.getText());
  }

  /** True when the element is a call of super. */
  public static boolean isSuperCall(@Nullable PsiElement element) {
    return isCallWithCommand(element, "super");
  }

  /** The name of the called method; null when the element is not a call. */
  public static @Nullable String getCallCommand(@Nullable PsiElement element) {
    return element instanceof RCall call ? call.getCommand() : null;
  }

  public static @Nullable org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod getContainingRMethod(@Nullable PsiElement element) {
    return com.intellij.psi.util.PsiTreeUtil.getParentOfType(element, org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod.class);
  }

  /** True when a block is passed to the call as an argument (&amp;block); the stand-in PSI passes none. */
  public static boolean isBlockGivenToPsiElement(@Nullable PsiElement element) {
    return false;
  }
}

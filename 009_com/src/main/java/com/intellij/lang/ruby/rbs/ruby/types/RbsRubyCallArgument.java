package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.ArgMapping;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.SymbolicExecutionContext;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.TypeInferenceComponent;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.symbolicExpression.SymbolicCall;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.assoc.RAssoc;

/**
 * One argument of a Ruby call as overload matching sees it: how it is passed, its key for
 * {@code key: value}, and its type when that is wanted (null: not checked).
 */
final class RbsRubyCallArgument {
  private final @NotNull ArgMapping.IncomingType myIncomingType;
  private final @Nullable String myKeyName;
  private final @Nullable RType myType;

  private RbsRubyCallArgument(@NotNull ArgMapping.IncomingType incomingType, @Nullable String keyName, @Nullable RType type) {
    myIncomingType = incomingType;
    myKeyName = keyName;
    myType = type;
  }

  /**
   * @param inferType whether the argument's type is inferred; the argument being asked about is
   *                  not, so that its own type does not decide the overload chosen for it
   */
  static @NotNull RbsRubyCallArgument fromPsiElement(@NotNull PsiElement element, boolean inferType) {
    return new RbsRubyCallArgument(ArgMapping.getIncomingType(element),
                                   ObjectUtils.doIfCast(element, RAssoc.class, RAssoc::getKeyText),
                                   inferType ? RTypeUtil.getType(element) : null);
  }

  static @NotNull RbsRubyCallArgument fromSymbolicArgumentInfo(@NotNull SymbolicCall.SymbolicArgumentInfo argumentInfo) {
    return new RbsRubyCallArgument(argumentInfo.getIncomingType(), argumentInfo.getKeyName(), null);
  }

  static @NotNull RbsRubyCallArgument fromSymbolicArgumentInfo(@NotNull SymbolicExecutionContext context,
                                                               @NotNull SymbolicCall.SymbolicArgumentInfo argumentInfo) {
    RType type = context.getComponent(TypeInferenceComponent.class).getArgumentType(argumentInfo);
    return new RbsRubyCallArgument(argumentInfo.getIncomingType(), argumentInfo.getKeyName(), type);
  }

  @NotNull ArgMapping.IncomingType getIncomingType() {
    return myIncomingType;
  }

  @Nullable String getKeyName() {
    return myKeyName;
  }

  @Nullable RType getType() {
    return myType;
  }
}

package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * One reason why a type is not assignable to another: a message key with its arguments and, optionally,
 * the part of the checked element to highlight. Reasons are collected in a processing context only once
 * {@link #startTracking} has been called on it.
 */
public final class JSTypeAssignableErrorMessage {
  public static final Key<List<JSTypeAssignableErrorMessage>> NOT_ASSIGNABLE_CHAIN_KEY = Key.create("js.type.not.assignable.chain");

  private final String myKey;
  private final String[] myArgs;
  private final @Nullable Function<? super PsiElement, ? extends TextRange> myRangeProvider;

  private JSTypeAssignableErrorMessage(@NotNull String key,
                                       String @NotNull [] args,
                                       @Nullable Function<? super PsiElement, ? extends TextRange> rangeProvider) {
    myKey = key;
    myArgs = args;
    myRangeProvider = rangeProvider;
  }

  public static void startTracking(@NotNull ProcessingContext context) {
    context.put(NOT_ASSIGNABLE_CHAIN_KEY, new ArrayList<>());
  }

  public static void addMessageToContext(@Nullable ProcessingContext context, @NotNull String key, String @NotNull ... args) {
    addMessageToContext(context, null, key, args);
  }

  /** {@code rangeProvider} gives the range to highlight, relative to the checked element, or null. */
  public static void addMessageToContext(@Nullable ProcessingContext context,
                                         @Nullable Function<? super PsiElement, ? extends TextRange> rangeProvider,
                                         @NotNull String key,
                                         String @NotNull ... args) {
    if (context == null) return;
    List<JSTypeAssignableErrorMessage> chain = context.get(NOT_ASSIGNABLE_CHAIN_KEY);
    if (chain != null) chain.add(new JSTypeAssignableErrorMessage(key, args, rangeProvider));
  }

  public @NotNull String getText() {
    return JavaScriptBundle.message(myKey, (Object[])myArgs);
  }

  public @Nullable Pair<String, String[]> getProblemKeyAndArgs() {
    return Pair.create(myKey, myArgs);
  }

  public @Nullable TextRange getCustomErrorRange(@NotNull PsiElement element) {
    return myRangeProvider == null ? null : myRangeProvider.apply(element);
  }
}

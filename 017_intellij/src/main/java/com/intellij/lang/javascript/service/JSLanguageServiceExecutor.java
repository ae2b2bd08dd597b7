/*
 * Defines a disposable executor that reports its start state, validity and start error, and runs
 * submitted tasks as futures with an optional message.
 */
package com.intellij.lang.javascript.service;

import com.intellij.openapi.Disposable;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSLanguageServiceExecutor extends Disposable {

  enum State {
    STARTING,
    STARTED,
    ERROR_OR_TIMEOUT,
    DISPOSED
  }

  String getStartErrorMessage();

  @NotNull
  State getState();

  boolean isValid();

  <T> Future<T> submit(@Nullable String message, Callable<? extends T> task);
}

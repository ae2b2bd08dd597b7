package com.intellij.lang.javascript.flow;

import com.intellij.openapi.diagnostic.Logger;

/** The service that runs the Flow command line; here only its log, which the output parser writes to. */
public final class FlowJSCliService {
  public static final Logger LOGGER = Logger.getInstance(FlowJSCliService.class);

  private FlowJSCliService() {
  }
}

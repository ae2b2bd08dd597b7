package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.psi.resolve.JSImportHandler;

/**
 * The import handler of the ES6 dialects: one shared, stateless instance.
 */
public class ES6ImportHandlerImpl extends JSImportHandler {
  private static final ES6ImportHandlerImpl INSTANCE = new ES6ImportHandlerImpl();

  protected ES6ImportHandlerImpl() {}

  public static ES6ImportHandlerImpl getInstance() {
    return INSTANCE;
  }
}

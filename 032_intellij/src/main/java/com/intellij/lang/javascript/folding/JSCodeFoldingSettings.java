/*
 * Declares one getter and setter pair for each JavaScript folding option, each saying whether that
 * kind of region starts collapsed. Callers reach the values only through getInstance, which asks
 * the application for the service registered under this abstract class. The IDE therefore holds
 * one set of values, shared by every project, and a value changed through a setter is what any
 * later getter returns.
 */
package com.intellij.lang.javascript.folding;

import com.intellij.openapi.application.ApplicationManager;

/**
 * The JavaScript folding options; the IDE's service (JSCodeFoldingSettingsImpl) holds them.
 */
public abstract class JSCodeFoldingSettings {
  /**
   * The lookup goes through the application's service container on every call, so nothing here
   * caches the instance.
   */
  public static JSCodeFoldingSettings getInstance() {
    return ApplicationManager.getApplication().getService(JSCodeFoldingSettings.class);
  }

  public abstract boolean isCollapseFileHeaders();

  public abstract void setCollapseFileHeaders(boolean value);

  public abstract boolean isCollapseImports();

  public abstract void setCollapseImports(boolean value);

  public abstract boolean isCollapseMethods();

  public abstract void setCollapseMethods(boolean value);

  public abstract boolean isCollapseDocComments();

  public abstract void setCollapseDocComments(boolean value);

  public abstract boolean isCollapseJSImports();

  public abstract void setCollapseJSImports(boolean value);

  public abstract boolean isCollapseTSImports();

  public abstract void setCollapseTSImports(boolean value);

  public abstract boolean isCollapseObjectLiterals();

  public abstract void setCollapseObjectLiterals(boolean value);

  public abstract boolean isCollapseArrayLiterals();

  public abstract void setCollapseArrayLiterals(boolean value);

  public abstract boolean isCollapseXmlLiterals();

  public abstract void setCollapseXmlLiterals(boolean value);
}

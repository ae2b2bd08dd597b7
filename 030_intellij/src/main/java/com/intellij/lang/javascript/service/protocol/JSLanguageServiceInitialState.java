package com.intellij.lang.javascript.service.protocol;

/** The state sent to a language service process when it starts: which plug-in it runs and from where. */
public class JSLanguageServiceInitialState {
  public String pluginName;
  public String pluginPath;
}

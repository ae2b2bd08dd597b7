// Stand-in for the host: a module of that name exists already.
package com.intellij.openapi.module;

public class ModuleWithNameAlreadyExists extends Exception {
  public ModuleWithNameAlreadyExists(String message) {
    super(message);
  }
}

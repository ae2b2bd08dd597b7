package com.intellij.javascript.nodejs;

/** Where a Node.js module offered by completion or resolve was found. */
public enum ModuleType {
  NODE_MODULES_DIR,
  GLOBAL_FOLDER,
  GLOBALLY_INSTALLED,
  RESOURCE_ROOT,
  EXACT_PATH
}

// Stand-in for the host: the stages at which build-process builders run.
package org.jetbrains.jps.incremental;

public enum BuilderCategory {
  TRANSLATOR, CLASS_INSTRUMENTER
}

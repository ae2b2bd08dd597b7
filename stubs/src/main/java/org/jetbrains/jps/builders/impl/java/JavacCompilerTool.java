// Stand-in for the host: the javac compiler tool of the build process.
package org.jetbrains.jps.builders.impl.java;

public class JavacCompilerTool {
}

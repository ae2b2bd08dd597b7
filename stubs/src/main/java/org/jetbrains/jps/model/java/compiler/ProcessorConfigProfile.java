// Stand-in for the host: an annotation-processing profile.
package org.jetbrains.jps.model.java.compiler;

public interface ProcessorConfigProfile {
}

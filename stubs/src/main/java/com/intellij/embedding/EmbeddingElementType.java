// Stand-in for the host: marks the type of a node that holds text of another language embedded in a file.
package com.intellij.embedding;

public interface EmbeddingElementType {
}

// Stand-in for the host: collects the words and to-do items a filter lexer finds in a file.
package com.intellij.psi.impl.cache.impl;

public class OccurrenceConsumer {
}

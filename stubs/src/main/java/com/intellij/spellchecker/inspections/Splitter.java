// Stand-in for the host: how the spellchecker cuts a token's text into words.
package com.intellij.spellchecker.inspections;

public interface Splitter {
}

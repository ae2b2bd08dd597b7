// Stand-in for the host: marks a language that exists only inside another language's files.
package com.intellij.lang;

public interface DependentLanguage {
}

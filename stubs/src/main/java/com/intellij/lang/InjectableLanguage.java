// Stand-in for the host: marks a language that may be injected into other text.
package com.intellij.lang;

public interface InjectableLanguage {
}

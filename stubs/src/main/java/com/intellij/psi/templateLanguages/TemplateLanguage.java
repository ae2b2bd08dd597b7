// Stand-in for the host: marks a language whose files are templates over another language.
package com.intellij.psi.templateLanguages;

public interface TemplateLanguage {
}

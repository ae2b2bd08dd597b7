// Stand-in for the host: the editor context a live or Emmet template is expanded in.
package com.intellij.codeInsight.template;

public class CustomTemplateCallback {
}

// Stand-in for the host: the Spring Web Flow plug-in's manager of flow models: an XML file whose root tag is <flow> is a
// flow, and its model is the Flow root of the file's DOM.
package com.intellij.spring.webflow.model;

import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.spring.webflow.model.xml.Flow;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;
import org.jetbrains.annotations.NotNull;

public class WebflowDomModelManager {
  public static @NotNull WebflowDomModelManager getInstance(@NotNull Project project) {
    return project.getService(WebflowDomModelManager.class);
  }

  public boolean isWebflow(@NotNull XmlFile file) {
    XmlTag root = file.getRootTag();
    return root != null && "flow".equals(root.getLocalName());
  }

  public @org.jetbrains.annotations.Nullable WebflowModel getWebflowModel(@NotNull XmlFile file) {
    DomFileElement<Flow> element = isWebflow(file) ? DomManager.getDomManager(file.getProject()).getFileElement(file, Flow.class) : null;
    return element == null ? null : new WebflowModel() {
      @Override
      public @NotNull XmlFile getFlowFile() {
        return file;
      }

      @Override
      public @NotNull Flow getFlow() {
        return element.getRootElement();
      }
    };
  }
}

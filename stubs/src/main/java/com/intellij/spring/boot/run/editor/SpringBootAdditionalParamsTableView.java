// Stand-in for the host: the Spring Boot plug-in's table of override parameters (an empty table here).
package com.intellij.spring.boot.run.editor;

import com.intellij.openapi.module.Module;

import javax.swing.JTable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class SpringBootAdditionalParamsTableView extends JTable {
  public void addAdditionalParameter() {
  }

  public void setAdditionalParameters(List parameters) {
  }

  public List getAdditionalParameters() {
    return new ArrayList();
  }

  public void stopEditing() {
  }

  public void setModule(Module module) {
  }
}

// Stand-in for the host: the Spring Boot plug-in's facts about the module of a running application.
package com.intellij.spring.boot.run.lifecycle;

public interface SpringBootModuleDescriptor {
  boolean isActuatorsEnabled();

  boolean isSB20();
}

// Stand-in for the host: the Spring Boot plug-in's beans of a running application.
package com.intellij.spring.boot.run.lifecycle.beans;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface LiveBeansModel {
  @NotNull List<LiveBean> getBeans();
}

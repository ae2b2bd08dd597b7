// Stand-in for the host: the Spring Boot plug-in's bean of a running application.
package com.intellij.spring.boot.run.lifecycle.beans;

public interface LiveBean {
  String getId();
}

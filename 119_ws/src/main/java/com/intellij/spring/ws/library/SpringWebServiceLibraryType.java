package com.intellij.spring.ws.library;

import com.intellij.framework.library.DownloadableLibraryType;

/**
 * The Spring Web Services library, detected by its message dispatcher servlet class.
 */
public class SpringWebServiceLibraryType extends DownloadableLibraryType {
  public SpringWebServiceLibraryType() {
    super("Spring Web Services", "spring-ws", "spring-ws", null);
  }

  @Override
  public String[] getDetectionClassNames() {
    return new String[]{"org.springframework.ws.transport.http.MessageDispatcherServlet"};
  }
}

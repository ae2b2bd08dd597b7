// Stand-in for the host: the Thymeleaf Spring Security 4 dialect.
package com.intellij.thymeleaf.dialects.springSecurity.springSecurity4;

public class ThymeleafSpringSecurityDialect4 {
  public static final String[] THYMELEAF_SECURITY_URIS = {"http://www.thymeleaf.org/thymeleaf-extras-springsecurity4"};
}

// Stand-in for the host: the Thymeleaf Spring Security 3 dialect.
package com.intellij.thymeleaf.dialects.springSecurity.springSecurity3;

public class ThymeleafSpringSecurityDialect3 {
  public static final String[] THYMELEAF_SECURITY_URIS = {"http://www.thymeleaf.org/thymeleaf-extras-springsecurity3"};
}

// Stand-in for the host: marks a string as an inspection's message.
package com.intellij.codeInspection.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface InspectionMessage {
}

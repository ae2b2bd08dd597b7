// Stand-in for the host: tokens of the built-in web server that let a request in.
package org.jetbrains.builtInWebServer

/** A token the built-in web server accepts (none is issued here). */
fun acquireToken(): String = ""

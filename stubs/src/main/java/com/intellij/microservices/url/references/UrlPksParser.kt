// Stand-in for the host: parser of URL path strings, with an optional framework-specific extractor of one segment.
package com.intellij.microservices.url.references

import com.intellij.microservices.url.UrlPath

class UrlPksParser(val customExtractor: ((String) -> UrlPath.PathSegment)? = null)

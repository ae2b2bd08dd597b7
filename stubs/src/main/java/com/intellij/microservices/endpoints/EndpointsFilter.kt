// Stand-in for the host: what part of a project the endpoints view asks endpoints of.
package com.intellij.microservices.endpoints

interface EndpointsFilter

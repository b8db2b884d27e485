// Stand-in for the host platform's external-system failure.
package com.intellij.openapi.externalSystem.model

class ExternalSystemException(message: String?) : RuntimeException(message)

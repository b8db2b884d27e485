// Stand-in for the host platform's settings of one external-system run: user data the platform hands over.
package com.intellij.openapi.externalSystem.model.settings

import com.intellij.openapi.util.UserDataHolderBase

open class ExternalSystemExecutionSettings : UserDataHolderBase()

// Stand-in for the thin client's providers of the timestamp models sent with forwarded actions.
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel

interface ActionTimestampModelProvider { fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? }

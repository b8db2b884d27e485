package com.intellij.platform.execution.frontend.split

import com.intellij.build.events.impl.AbstractBuildEvent
import com.jetbrains.rd.ide.model.BuildEventModel

/** A backend build event of a kind the front end does not know: its id, parent, time and message. */
class UnknownBuildEvent(model: BuildEventModel) : AbstractBuildEvent(model.id, model.parentId, model.eventTime, model.message)

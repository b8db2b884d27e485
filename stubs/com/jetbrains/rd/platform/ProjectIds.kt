// Stand-in for the protocol platform's project id lookup.
package com.jetbrains.rd.platform

import com.jetbrains.codeWithMe.model.ProjectIdModel

fun ProjectIdModel.toProject() = project

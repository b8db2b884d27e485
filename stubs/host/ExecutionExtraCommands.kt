// Host commands for the rest of the split execution front end: run-configuration icons and the "All configurations" toggle.
package host

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.openapi.actionSystem.*
import com.jetbrains.codeWithMe.model.runConfigurationsModel
import com.jetbrains.rdclient.actions.base.AsyncActionGroupExpandResponseElement
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel

/** `run-icon NAME [running|stopped]`: the backend (not) running NAME, then the run manager's live icon for it. */
fun Host.runIcon(args: List<String>) {
  val running = project.frontendProjectSession.protocolModel.runConfigurationsModel.running
  if (args.getOrNull(1) == "running") running += args[0] else if (args.getOrNull(1) == "stopped") running -= args[0]
  println("run icon: ${project.getService(RunManagerImpl::class.java).getConfigurationIcon(RunnerAndConfigurationSettings(args[0]), true)}")
}

/** `all-configurations [selected] [group TEXT]`: the toggle's update with the backend's group entry, if any. */
fun Host.allConfigurations(args: List<String>) {
  val id = "AllRunConfigurationsToggle"
  val action = ActionManager.getInstance().getAction(id) as ToggleAction
  if ("selected" in args) action.setSelected(AnActionEvent(DataContext { null }, "", Presentation()), true)
  val text = args.indexOf("group").takeIf { it >= 0 }?.let { args.drop(it + 1).joinToString(" ") }
  val response = text?.let { AsyncActionGroupExpandResponseElement(listOf(AsyncActionGroupExpandResponseElement.ActionPresentation(id, Presentation(it)))) }
  val p = action.templatePresentation.clone()
  action.update(AnActionEvent(DataContext { if (AsyncActionGroupExpandResponseElement.KEY.`is`(it)) response else null }, "RunToolbarPopup", p))
  println("all configurations: text=${p.text} icon=${p.icon} selected=${Toggleable.isSelected(p)}")
}

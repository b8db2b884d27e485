/*
 * Works out this project's following state and marks the UI component it applies to. The states
 * are: nobody, following a lead, full sync with a lead, being followed, or a stopped state after a
 * lead leaves. While at least one user is connected, changes to followers and to the lead
 * recompute the state through checkState. One exception: if the lead is dropped while that user is
 * still connected and a component is marked, a stopped state is held for five seconds, or until
 * the component is removed or that user disconnects. While the state is not NONE, a 200 ms timer
 * keeps re-picking the marked component, which is either a tool window decorator or an editor tab
 * container. For the following-type states, StatePaneController runs on that component for as long
 * as the component and state pair lasts.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ComponentUtil
import com.intellij.ui.tabs.impl.JBEditorTabs
import com.intellij.ui.tabs.impl.JBTabsImpl
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev

import javax.swing.JComponent
import javax.swing.Timer

@Service(Service.Level.PROJECT)
internal class CodeWithMeEditorMarkService(project: Project) {
    private val userFocusManager = UserFocusManager.getInstance(project)
    private val toolWindowManager = ToolWindowManager.getInstance(project)
    private val userManager = UserManager.getInstance(project)
    private val cwmUserFocusHost = CWMUserFocusHost.getInstance(project)
    private val fileEditorManager = FileEditorManager.getInstance(project) as FileEditorManagerImpl

    /**
     * The central value: set only by checkState and by the lead-left branch below; every component
     * lookup reads it.
     */
    private val state = Property(State.NONE)
    private val active = Property(false)
    private var activeComponentUpdater: Timer? = null
    /**
     * Null whenever the service is inactive; otherwise the component chosen by the last
     * checkMarkedComponent.
     */
    private val markedComponent: Property<JComponent?> = Property(null)
    private val statePaneController: StatePaneController

    init {
        // Mirrors whether users is non-empty, so all subscriptions below exist only while someone
        // is connected and are torn down when the last user goes.
        val anyUser = Property(false)
        val projectLifetime = project.lifetime
        userManager.users.advise(projectLifetime) { anyUser.set(userManager.users.isNotEmpty()) }

        val userForResume = Property<RdUserModel?>(null)
        // The supplier yields the border thickness of the current editor tabs
        statePaneController = StatePaneController(userManager, state, {
            (fileEditorManager.splitters.currentWindow?.tabbedPane?.tabs as? JBTabsImpl)?.borderThickness ?: JBUI.scale(1)
        }, userForResume)

        anyUser.view(projectLifetime) { lifetime, any ->
            if (!any) return@view

            userManager.followers.advise(lifetime) {
                checkState()
            }
            // Each next() ends the previous child lifetime, so a new lead change cancels any
            // stopped state still pending.
            val stateEventSequencer = SequentialLifetimes(lifetime)
            userManager.lead.adviseWithPrev(lifetime) { lastLead, lead ->
                val childLifetime = stateEventSequencer.next()
                val lastValue = lastLead.asNullable
                val component = markedComponent.value
                // Recompute with clear=true, overriding a stopped state, when there is a new lead,
                // no previous lead, the previous lead has disconnected, or nothing is marked.
                // Example: lead A becomes null while A is still connected and a tab is marked, so
                // the code falls through to the stopped branch.
                if (lead != null || lastValue == null || !userManager.users.contains(lastValue) || component == null) {
                    checkState(true)
                    return@adviseWithPrev
                }
                // The lead left: show the stopped state until it expires or the component is gone
                val wasFullSync = userManager.followers.contains(lastValue)
                state.set(if (wasFullSync) State.FULL_SYNC_STOPPED else State.FOLLOWING_STOPPED)
                userForResume.set(lastValue)
                // After 5000 ms the child lifetime is ended, which runs the cleanup registered
                // below.
                val resume = Timer(5000) {
                    stateEventSequencer.terminateCurrent()
                }
                // Attached to the marked component only for this child lifetime and detached when
                // it ends.
                val listener = CodeWithMeEditorMarkServiceRemovalListener(stateEventSequencer)
                component.addAncestorListener(listener)
                // checkState(true) is required here, because checkState without clear leaves a
                // stopped state untouched.
                childLifetime.onTermination {
                    component.removeAncestorListener(listener)
                    resume.stop()
                    checkState(true)
                    userForResume.set(null)
                }
                statePaneController.start(component, childLifetime)
                resume.start()

                // If the former lead disconnects during the stopped state, end it at once instead
                // of waiting for the timer.
                userManager.users.adviseAddRemove(childLifetime) { addRemove, _, user ->
                    if (addRemove == AddRemove.Remove && user == lastValue) {
                        stateEventSequencer.terminateCurrent()
                    }
                }
            }

            // Each time active turns true, a fresh polling timer is created; the view's lifetime
            // ends when active turns false.
            active.view(lifetime) { lt, activeValue ->
                if (activeValue) {
                    activeComponentUpdater = Timer(200) {
                        checkMarkedComponent()
                        activeComponentUpdater?.start()
                    }
                    activeComponentUpdater?.start()
                    // Stops polling and clears the mark, which also ends every nested view keyed
                    // on the component.
                    lt.onTerminationIfAlive {
                        activeComponentUpdater?.stop()
                        activeComponentUpdater = null
                        markedComponent.set(null)
                    }
                }

                // The pane is restarted whenever the marked component or the state changes;
                // stopped states are left out because the lead-left branch starts the pane itself.
                markedComponent.view(lt) { componentLifetime, component ->
                    if (component == null) return@view
                    state.view(componentLifetime) { stateLifetime, state ->
                        when (state) {
                            State.FOLLOWED_BY, State.FOLLOWING, State.FULL_SYNC -> {
                                statePaneController.start(component, stateLifetime)
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }

    /**
     * A tool window relevant to the state takes precedence over the editor.
     */
    private fun checkMarkedComponent() {
        val editorComponent = getToolWindowComponent() ?: getEditorComponent()
        markedComponent.set(editorComponent)
    }

    private fun getEditorComponent(): JComponent? {
        val currentEditor = fileEditorManager.selectedEditor
        val editor = if (currentEditor is TextEditor) currentEditor.editor else null
        // In stopped and FOLLOWED_BY states the local selection is used. Otherwise the selected
        // editor is kept if it is the lead's; failing that, the first open text editor that
        // cwmUserFocusHost reports as the lead's is used.
        val activeEditor = if (isSelectedEditorActive()) editor else
            editor?.let { selected ->
                if (cwmUserFocusHost.isLeadEditor(selected)) selected
                else fileEditorManager.allEditors.filterIsInstance<TextEditor>().map { it.editor }
                    .filter { cwmUserFocusHost.isLeadEditor(it) }.firstOrNull()
            }
        if (activeEditor !is EditorEx) return null
        // Marks the container around the JBEditorTabs holding the editor's scroll pane; returns
        // null if the editor is not inside such tabs.
        val parentEditorTab = ComponentUtil.getParentOfType(JBEditorTabs::class.java, activeEditor.scrollPane) ?: return null
        return parentEditorTab.parent as? JComponent
    }

    private fun isSelectedEditorActive(): Boolean {
        return when(state.value) {
            State.FULL_SYNC_STOPPED, State.FOLLOWING_STOPPED, State.FOLLOWED_BY -> true
            else -> false
        }
    }

    private fun getToolWindowComponent(): JComponent? {
        // Following states use the lead's active tool window, the others use the local one, and
        // NONE yields no component.
        val toolWindowId = when (state.value) {
            State.FULL_SYNC -> cwmUserFocusHost.leadActiveToolWindowId
            State.FOLLOWING -> cwmUserFocusHost.leadActiveToolWindowId
            State.FOLLOWED_BY -> userFocusManager.getCurrentActiveToolWindowId()
            State.FOLLOWING_STOPPED -> userFocusManager.getCurrentActiveToolWindowId()
            State.FULL_SYNC_STOPPED -> userFocusManager.getCurrentActiveToolWindowId()
            else -> null
        } ?: return null
        val toolWindow = toolWindowManager.getToolWindow(toolWindowId) ?: return null

        // A hidden tool window is opened only when this user follows a lead; its component is
        // still returned either way.
        if (!toolWindow.isVisible) {
            if (state.value == State.FOLLOWING) CodeWithMeToolWindowCookie.autoOpen {
                toolWindow.show()
            }
            if (state.value == State.FULL_SYNC) CodeWithMeToolWindowCookie.autoOpen {
                toolWindow.show()
            }
        }

        // Returns null unless the tool window sits inside an InternalDecoratorImpl.
        return toolWindow.component.parent as? InternalDecoratorImpl
    }

    /**
     * Stopped states hold until a call passes clear=true.
     */
    private fun checkState(clear: Boolean = false) {
        if (state.value == State.FOLLOWING_STOPPED || state.value == State.FULL_SYNC_STOPPED) {
            if (!clear) return
        }
        val users = userManager.users
        // Example: users non-empty, no lead, followers {B} gives FOLLOWED_BY. A lead with full
        // sync gives FULL_SYNC, and no users gives NONE.
        val newState = when {
            users.size > 0 -> {
                val lead = userManager.lead.value
                when {
                    lead != null -> {
                        if (userManager.isFullSyncWith(lead)) {
                            State.FULL_SYNC
                        } else {
                            State.FOLLOWING
                        }
                    }
                    userManager.followers.isEmpty() -> {
                        State.NONE
                    }
                    else -> {
                        State.FOLLOWED_BY
                    }
                }
            }
            else -> State.NONE
        }
        state.set(newState)
        // Any state but NONE switches active on, which starts polling for the marked component.
        active.set(state.value != State.NONE)
    }

    companion object {
        fun getInstance(project: Project): CodeWithMeEditorMarkService = project.service()
    }
}

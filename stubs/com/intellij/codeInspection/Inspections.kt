// Stand-in for the host platform's local inspections: tools, problems and quick fixes.
package com.intellij.codeInspection

import com.intellij.codeInspection.options.OptPane
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING, WEAK_WARNING, WARNING, ERROR, GENERIC_ERROR, INFORMATION, LIKE_UNUSED_SYMBOL }

interface QuickFix<D> {
  fun getName(): String = getFamilyName()
  fun getFamilyName(): String
  fun applyFix(project: Project, descriptor: D)
}

interface LocalQuickFix : QuickFix<ProblemDescriptor> {
  fun startInWriteAction(): Boolean = true
}

interface CommonProblemDescriptor {
  val descriptionTemplate: String
  val fixes: Array<out QuickFix<*>>?
}

interface ProblemDescriptor : CommonProblemDescriptor {
  val psiElement: PsiElement?
  val startElement: PsiElement? get() = psiElement
  val textRangeInElement: TextRange?
  val highlightType: ProblemHighlightType
  val isAfterEndOfLine: Boolean get() = false
  /** HTML shown in the problem's popup; the description when there is none. */
  val tooltipTemplate: String get() = descriptionTemplate
  val lineNumber: Int
}

open class ProblemDescriptorBase(
  override val psiElement: PsiElement?,
  override val descriptionTemplate: String,
  override val fixes: Array<out LocalQuickFix>?,
  override val highlightType: ProblemHighlightType,
  override val textRangeInElement: TextRange?,
  private val tooltip: String? = null,
) : com.intellij.openapi.util.UserDataHolderBase(), ProblemDescriptor {
  override val tooltipTemplate: String get() = tooltip ?: descriptionTemplate
  /** 0-based line of the problem's start. */
  override val lineNumber: Int
    get() {
      val element = psiElement ?: return 0
      val text = element.containingFile?.text ?: return 0
      val offset = element.textRange.startOffset + (textRangeInElement?.startOffset ?: 0)
      return text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' }
    }
}

abstract class InspectionManager {
  abstract val project: Project

  /**
   * The onTheFly argument is dropped and rangeInElement is not checked against the element in this
   * stub; the platform's descriptor keeps the on-the-fly flag and reports a range that falls
   * outside its element.
   */
  fun createProblemDescriptor(psiElement: PsiElement, rangeInElement: TextRange?, descriptionTemplate: String,
                              highlightType: ProblemHighlightType, onTheFly: Boolean, vararg fixes: LocalQuickFix): ProblemDescriptor =
    ProblemDescriptorBase(psiElement, descriptionTemplate, arrayOf(*fixes), highlightType, rangeInElement)

  fun createProblemDescriptor(psiElement: PsiElement, descriptionTemplate: String, fix: LocalQuickFix?,
                              highlightType: ProblemHighlightType, onTheFly: Boolean): ProblemDescriptor =
    ProblemDescriptorBase(psiElement, descriptionTemplate, listOfNotNull(fix).toTypedArray(), highlightType, null)

  /** A problem of the whole [module], as global inspections report. */
  fun createProblemDescriptor(descriptionTemplate: String, module: com.intellij.openapi.module.Module, vararg fixes: QuickFix<*>): ModuleProblemDescriptor =
    ModuleProblemDescriptor(descriptionTemplate, module, arrayOf(*fixes))

  companion object {
    @JvmStatic fun getInstance(project: Project): InspectionManager = project.getService(InspectionManager::class.java)
  }
}

class ProblemsHolder(val manager: InspectionManager, val file: PsiFile, val isOnTheFly: Boolean) {
  val project: Project get() = manager.project
  private val problems = mutableListOf<ProblemDescriptor>()
  val results: List<ProblemDescriptor> get() = problems

  fun registerProblem(problemDescriptor: ProblemDescriptor) { problems += problemDescriptor }

  fun registerProblem(element: PsiElement, descriptionTemplate: String, vararg fixes: LocalQuickFix) {
    problems += manager.createProblemDescriptor(element, null, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, isOnTheFly, *fixes)
  }

  fun registerProblem(element: PsiElement, descriptionTemplate: String, highlightType: ProblemHighlightType, vararg fixes: LocalQuickFix) {
    problems += manager.createProblemDescriptor(element, null, descriptionTemplate, highlightType, isOnTheFly, *fixes)
  }
}

abstract class InspectionProfileEntry {
  /** The inspection's id: the class name without "Inspection", as plugin.xml may override. */
  open val shortName: String get() = host.Extensions.inspectionShortName(this) ?: javaClass.simpleName.removeSuffix("Inspection")
  open fun getDisplayName(): String = shortName
  open fun getOptionsPane(): OptPane = OptPane.EMPTY
}

abstract class LocalInspectionTool : InspectionProfileEntry() {
  open fun runForWholeFile(): Boolean = false

  open fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? = null

  /** By default visits the file and reports what [checkFile] finds. */
  open fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
    override fun visitFile(file: PsiFile) {
      checkFile(file, holder.manager, isOnTheFly)?.forEach(holder::registerProblem)
    }
  }
}

abstract class GlobalInspectionTool : InspectionProfileEntry() {
  open fun isGraphNeeded(): Boolean = true
  open fun runInspection(scope: com.intellij.analysis.AnalysisScope, manager: InspectionManager, globalContext: GlobalInspectionContext,
                         problemDescriptionsProcessor: ProblemDescriptionsProcessor) {}
}

// Host stand-in: runs the registered global inspections over the whole project (Code | Inspect Code).
package host

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.CommonProblemDescriptor
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.GlobalInspectionTool
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptionsProcessor
import com.intellij.codeInspection.QuickFix
import com.intellij.codeInspection.RefEntity
import com.intellij.openapi.application.ApplicationManager

/** `inspect-all [--fix NAME]`: prints `problem: MODULE: MESSAGE [fixes]` per problem; `--fix` applies the first fix NAME. */
fun Host.inspectAll(args: List<String>) {
  val fixName = args.indexOf("--fix").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) ?: throw CommandFailure("inspect-all [--fix NAME]") }
  awaitSettled()
  val problems = mutableListOf<Pair<RefEntity?, CommonProblemDescriptor>>()
  val processor = object : ProblemDescriptionsProcessor {
    override fun addProblemElement(refEntity: RefEntity?, vararg commonProblemDescriptors: CommonProblemDescriptor) {
      commonProblemDescriptors.forEach { problems += refEntity to it }
    }
  }
  val context = GlobalInspectionContext(project)
  // Every registered global tool runs, whether or not it is enabled; the IDE's Code | Inspect Code
  // runs only the tools that the chosen inspection profile enables.
  for (tool in Extensions.inspections(project).filterIsInstance<GlobalInspectionTool>()) {
    tool.runInspection(AnalysisScope(project), InspectionManager.getInstance(project), context, processor)
  }
  if (problems.isEmpty()) println("no problems")
  for ((ref, problem) in problems) {
    println("problem: ${ref?.name}: ${problem.descriptionTemplate} [${problem.fixes.orEmpty().joinToString(", ") { it.getName() }}]")
  }
  if (fixName != null) {
    val problem = problems.map { it.second }.firstOrNull { p -> p.fixes.orEmpty().any { it.getName() == fixName } } ?: throw CommandFailure("no fix '$fixName'")
    @Suppress("UNCHECKED_CAST")
    val fix = problem.fixes.orEmpty().first { it.getName() == fixName } as QuickFix<CommonProblemDescriptor>
    ApplicationManager.getApplication().invokeAndWait { fix.applyFix(project, problem) }
    println("fixed: $fixName")
  }
}

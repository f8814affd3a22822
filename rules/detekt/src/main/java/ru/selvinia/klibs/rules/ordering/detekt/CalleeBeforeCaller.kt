/*
 * Checks top-level declarations and each class body as separate scopes of named functions. For
 * each scope it collects the sibling names every function calls and indexes functions by their
 * earliest position. A caller is reported once per distinct callee whose first declaration lies
 * below it. Callees that lead back to the caller through the merged call graph are skipped.
 */
package ru.selvinia.klibs.rules.ordering.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtClassBody
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtQualifiedExpression
import org.jetbrains.kotlin.psi.KtThisExpression
import org.jetbrains.kotlin.psi.psiUtil.collectDescendantsOfType

/**
 * Order declarations top-down: a function is declared above the functions that call it.
 *
 * Self-calls and mutual recursion are exempt. Mutual recursion is allowed transitively
 * too: a helper may be declared below its caller as long as it reaches back to it through
 * other functions of the same scope (e.g. caller -> a -> b -> caller).
 *
 * Extension-function calls are treated like sibling calls even with an explicit
 * `receiver.`.
 */
class CalleeBeforeCaller(config: Config) : Rule(config, DESCRIPTION) {

    override fun visitKtFile(file: KtFile) {
        super.visitKtFile(file)
        // Only the file's direct declarations form this scope; member functions are checked
        // separately through visitClassBody.
        checkScope(file.declarations)
    }

    override fun visitClassBody(classBody: KtClassBody) {
        super.visitClassBody(classBody)
        checkScope(classBody.declarations)
    }

    private fun checkScope(declarations: List<KtDeclaration>) {
        val functions = declarations.filterIsInstance<KtNamedFunction>()
        // These are extension functions declared in this scope; a call to one of them counts as a
        // sibling call whatever receiver it uses.
        val extensionNames = functions.mapNotNull { function ->
            if (function.receiverTypeReference != null) function.name else null
        }.toSet()

        // Iterating in reverse makes the earliest index win for overloaded names.
        val firstIndexByName = functions.withIndex().reversed()
            .associateBy({ it.value.name }, { it.index })

        val calls = functions.map { function -> calledNames(function, extensionNames) }
        // Overloads share one entry whose call sets are unioned, so callsBack follows every
        // overload of a name.
        val callsByName = functions.mapIndexed { index, function -> function.name to calls[index] }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.flatten().toSet() }

        functions.forEachIndexed { callerIndex, caller ->
            val callerName = caller.name ?: return@forEachIndexed
            calls[callerIndex]
                .filter { calleeName -> calleeName != callerName }
                .mapNotNull { calleeName ->
                    val calleeIndex = firstIndexByName[calleeName] ?: return@mapNotNull null
                    // A callee with any overload at or above the caller passes. For example, a
                    // caller at index 2 calling foo, declared at 0 and 5, resolves foo to 0 and is
                    // not reported.
                    if (calleeIndex <= callerIndex) return@mapNotNull null
                    calleeName
                }
                .filterNot { calleeName -> callsBack(callsByName, calleeName, callerName) }
                .forEach { calleeName ->
                    report(
                        Finding(
                            Entity.from(caller),
                            "'$callerName' calls '$calleeName', which is declared below it: " +
                                "move '$calleeName' above '$callerName'.",
                        ),
                    )
                }
        }
    }

    private fun callsBack(
        callsByName: Map<String?, Set<String>>,
        calleeName: String,
        callerName: String,
    ): Boolean {
        // Breadth-first search from the callee; visited stops cycles, and names with no entry,
        // such as library calls, yield no callees. For caller -> a -> b -> caller, a gives {b} and
        // b gives {caller}, so the result is true.
        val visited = mutableSetOf(calleeName)
        val queue = ArrayDeque(listOf(calleeName))
        while (queue.isNotEmpty()) {
            val callees = callsByName[queue.removeFirst()].orEmpty()
            if (callerName in callees) return true
            callees.filter(visited::add).forEach(queue::addLast)
        }
        return false
    }

    /**
     * Collects calls anywhere inside the function, including lambdas and local functions; calls
     * whose callee is not a plain name, such as foo()(), are skipped.
     */
    private fun calledNames(function: KtNamedFunction, extensionNames: Set<String>): Set<String> =
        function.collectDescendantsOfType<KtCallExpression>()
            .mapNotNull { call ->
                val name = (call.calleeExpression as? KtNameReferenceExpression)?.getReferencedName()
                    ?: return@mapNotNull null
                val receiver = receiverOf(call)
                // A call like obj.foo() is ignored unless foo is an extension declared in this
                // scope; this.foo() counts.
                val isSiblingCall = receiver == null || receiver is KtThisExpression ||
                    name in extensionNames
                name.takeIf { isSiblingCall }
            }
            .toSet()

    private fun receiverOf(call: KtCallExpression): KtExpression? {
        val parent = call.parent as? KtQualifiedExpression ?: return null
        // When the call is the receiver part, as foo() in foo().bar(), it has no receiver of its
        // own and counts as unqualified.
        if (parent.selectorExpression != call) return null
        return parent.receiverExpression
    }

    private companion object {
        const val DESCRIPTION = "A function is declared above the functions that call it."
    }
}

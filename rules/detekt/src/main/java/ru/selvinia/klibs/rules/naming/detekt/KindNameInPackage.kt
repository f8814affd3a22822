package ru.selvinia.klibs.rules.naming.detekt

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.RequiresAnalysisApi
import dev.detekt.api.Rule
import dev.detekt.api.config
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtClassOrObject
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.detekt.util.isTechnologySegment
import ru.selvinia.klibs.rules.detekt.util.projectTechnologyWords
import ru.selvinia.klibs.rules.detekt.util.unitContextOrNull

/**
 * Flags role-less names (`Helper`, `Util`, `Utils`, `Manager`); a domain type under `model/`
 * (first `model` segment, so `core/model/App` counts) that carries the `Model` or `Entity` suffix;
 * and a type that is evidently a service (a subtype of, or annotated as, one) outside the `service/`
 * package. The service heuristic recognizes the types and annotations below plus the configured
 * ones; an unrecognized type stays silent.
 */
// <docs>
class KindNameInPackage(
    config: Config,
) : Rule(
    config = config,
    description = DESCRIPTION,
),
    RequiresAnalysisApi {
    private val technologyWords: List<String> by config(emptyList())
    private val serviceBaseTypes: List<String> by config(emptyList())
    private val serviceAnnotations: List<String> by config(emptyList())
    /**
     * Lazy, so the project word list is built once, on first use, from the config and the
     * `technologyWords` entries.
     */
    private val allTechnologyWords: List<String> by lazy { config.projectTechnologyWords(technologyWords) }

    private fun isDomainModelPackage(segments: List<String>): Boolean {
        // `core/model/*` counts, but not `<tech>/model/*`, so the first `model` segment carries the intent.
        val modelIndex = segments.indexOf(MODEL_SEGMENT).takeIf { it >= 0 } ?: return false
        // Only segments before the first `model` are checked: `core/model/App` gives ["core"] and
        // counts. A technology segment there, or a package with no `model`, does not count.
        return segments.take(modelIndex).none { isTechnologySegment(it, allTechnologyWords) }
    }

    private fun serviceEvidence(classOrObject: KtClassOrObject): String? =
        analyze(classOrObject) {
            // With no class symbol there is no evidence, so the type stays silent.
            val symbol = classOrObject.classSymbol ?: return@analyze null
            val type = symbol.defaultType
            // Built-in names are tried before configured ones, and the first match names the
            // evidence.
            val base =
                (SERVICE_BASE_TYPES + serviceBaseTypes)
                    .firstOrNull { type.isSubtypeOf(ClassId.topLevel(FqName(it))) }
            if (base != null) {
                return@analyze "subtype of $base"
            }
            // Annotations are matched by exact fully qualified name, so configured entries need
            // the full name too.
            val annotations = symbol.annotations
                .mapNotNull { it.classId?.asSingleFqName()?.asString() }
            (SERVICE_ANNOTATIONS + serviceAnnotations)
                .firstOrNull(annotations::contains)
                ?.let { "@$it" }
        }

    private fun serviceViolation(
        classOrObject: KtClassOrObject,
        name: String,
        segments: List<String>,
    ): String? {
        // A `service` segment anywhere in the package satisfies the rule, not only the last one.
        if (SERVICE_SEGMENT in segments) return null
        // The platform entry point hosts its own service artifact; keep it.
        if (config.unitContextOrNull()?.kind == UnitKind.ENTRY_POINT) return null
        val evidence = serviceEvidence(classOrObject) ?: return null
        return "Place '$name' in a service package or the platform entry point: recognized as $evidence. " +
            "Service detection covers known types and annotations only; extend serviceBaseTypes/" +
            "serviceAnnotations with fully qualified names for another framework. " +
            "An unrecognized type is not proven to be a domain value."
    }

    private fun findViolations(
        classOrObject: KtClassOrObject,
        name: String,
        segments: List<String>,
    ): List<String> =
        buildList {
            // Each matching suffix becomes its own finding, and the checks below still run, so one
            // class can get several findings.
            ROLELESS_SUFFIXES
                .filter(name::endsWith)
                .forEach { add("Name '$name' after its role instead of the '$it' suffix.") }
            serviceViolation(classOrObject, name, segments)?.let(::add)
            if (isDomainModelPackage(segments)) {
                MODEL_SUFFIXES
                    .filter(name::endsWith)
                    .forEach { add("Remove the '$it' suffix from the domain type '$name'.") }
            }
        }

    /**
     * The superclass call comes first so nested declarations are still visited.
     */
    override fun visitClassOrObject(classOrObject: KtClassOrObject) {
        super.visitClassOrObject(classOrObject)
        // Anonymous objects have no name and are skipped.
        val name = classOrObject.name ?: return
        val segments = classOrObject.containingKtFile.packageFqName.pathSegments().map { it.asString() }
        findViolations(classOrObject, name, segments).forEach { message ->
            report(Finding(Entity.from(classOrObject), message))
        }
    }

    private companion object {
        const val SERVICE_SEGMENT = "service"
        const val MODEL_SEGMENT = "model"
        val MODEL_SUFFIXES = listOf("Model", "Entity")

        // Fully qualified so the heuristic is explicit.
        val SERVICE_BASE_TYPES =
            listOf(
                "android.app.Service",
                "ru.selvinia.astralibs.service.Service",
            )

        val SERVICE_ANNOTATIONS = listOf("com.intellij.openapi.components.Service")

        val ROLELESS_SUFFIXES = listOf("Helper", "Util", "Utils", "Manager")

        const val DESCRIPTION = "Kind words in a type name match the package that holds the type."
    }
}
// </docs>

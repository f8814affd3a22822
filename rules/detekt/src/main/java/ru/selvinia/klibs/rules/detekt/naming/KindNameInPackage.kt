package ru.selvinia.klibs.rules.detekt.naming

import dev.detekt.api.Config
import dev.detekt.api.Entity
import dev.detekt.api.Finding
import dev.detekt.api.Rule
import org.jetbrains.kotlin.psi.KtClassOrObject
import kotlin.jvm.JvmField

/**
 * Kind words in a type name match the package that holds the type.
 *
 * - A type name ends with its role, such as `RetryStrategy` and `LevelResolver`; the suffixes
 *   `Helper`, `Util`, `Utils`, and `Manager` do not describe a role.
 * - The word `Service` appears in a type name only when the `service` package holds the type.
 * - A class of the domain model does not take a `Model` or `Entity` suffix when the package
 *   path contains `model`. Wire-level types below a `data` segment, such as `data/model/request`,
 *   are not part of the domain model.
 */
class KindNameInPackage(config: Config) :
    Rule(config, DESCRIPTION) {

    override fun visitClassOrObject(classOrObject: KtClassOrObject) {
        super.visitClassOrObject(classOrObject)
        val name = classOrObject.name ?: return
        // For example, `app.data.model.request` gives [app, data, model, request]. The root
        // package gives an empty list, so any `Service` name there is reported.
        val segments = classOrObject.containingKtFile.packageFqName.pathSegments().map { it.asString() }
        findViolations(name, segments).forEach { message ->
            report(Finding(Entity.from(classOrObject), message))
        }
    }

    private fun findViolations(name: String, segments: List<String>): List<String> {
        val findings = mutableListOf<String>()
        ROLELESS_SUFFIXES.forEach { suffix ->
            if (name.endsWith(suffix)) {
                findings.add("Name '$name' after its role instead of the '$suffix' suffix.")
            }
        }
        // `contains` is case-sensitive and matches anywhere, so `ServiceLocator` and
        // `UserServiceCache` are both reported. The segment must equal `service` exactly, so a
        // `services` package does not count.
        if (name.contains(SERVICE_WORD) && SERVICE_SEGMENT !in segments) {
            findings.add("Move '$name' to a '$SERVICE_SEGMENT' package, or drop '$SERVICE_WORD' from its name.")
        }
        if (isDomainModelPackage(segments)) {
            MODEL_SUFFIXES.forEach { suffix ->
                if (name.endsWith(suffix)) {
                    findings.add("Remove the '$suffix' suffix from the domain type '$name'.")
                }
            }
        }
        return findings
    }

    // A package belongs to the domain model when `model` appears and is not nested below `data`.
    private fun isDomainModelPackage(segments: List<String>): Boolean {
        // Only the first occurrence of each segment is compared. [app, data, model] is wire-level,
        // while [app, model] and [app, model, data] are domain model.
        val modelIndex = segments.indexOf(MODEL_SEGMENT)
        if (modelIndex < 0) return false
        val dataIndex = segments.indexOf(DATA_SEGMENT)
        val belowData = dataIndex >= 0 && dataIndex < modelIndex
        return !belowData
    }

    private companion object {
        const val SERVICE_WORD = "Service"
        const val SERVICE_SEGMENT = "service"
        const val MODEL_SEGMENT = "model"
        const val DATA_SEGMENT = "data"

        @JvmField
        val MODEL_SUFFIXES = listOf("Model", "Entity")

        @JvmField
        val ROLELESS_SUFFIXES = listOf("Helper", "Util", "Utils", "Manager")
        const val DESCRIPTION = "Kind words in a type name match the package that holds the type."
    }
}

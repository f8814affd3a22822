/*
 * Derives architecture findings for a UnitBuild, each pointing at build.gradle.kts.
 * findBuildFindings joins three independent checks: api-configuration use, explicit API mode
 * against publication status, and platform dependencies in units meant to stay platform-free. The
 * platform check prefers typed ExternalDependency records carrying source set and compilation
 * metadata. It reads the plain coordinate strings only when no typed record exists. Platform
 * detection compares the group part of a coordinate with fixed prefix lists.
 */
package ru.selvinia.klibs.rules.gradle.linter.util

import ru.selvinia.klibs.rules.core.unit.model.ProductKind
import ru.selvinia.klibs.rules.core.unit.model.UnitKind
import ru.selvinia.klibs.rules.gradle.linter.model.ArchitectureFinding
import ru.selvinia.klibs.rules.gradle.linter.model.UnitBuild
import ru.selvinia.klibs.rules.gradle.linter.model.UnitBuild.ExternalDependency

private const val BUILD_FILE = "build.gradle.kts"
private const val STRICT = "strict"

/**
 * Matched with startsWith, so "androidx." covers every AndroidX group unless the exempt list below
 * names it.
 */
private val PLATFORM_GROUP_PREFIXES = listOf(
    "io.papermc",
    "org.spigotmc",
    "org.bukkit",
    "net.md-5",
    "com.velocitypowered",
    "net.fabricmc",
    "net.minecraftforge",
    "net.neoforged",
    "com.android",
    "androidx.",
)

/** `androidx.` groups that are not treated as platform dependencies. */
private val PLATFORM_FREE_ANDROIDX_PREFIXES = listOf(
    "androidx.compose",
    "androidx.annotation",
    "androidx.collection",
)

/**
 * The checks do not depend on each other, and the result keeps the api, explicit API and platform
 * findings in that order.
 */
internal fun UnitBuild.findBuildFindings(): List<ArchitectureFinding> = findApiConfigurationFindings() +
    findExplicitApiFindings() +
    findPlatformDependencyFindings()

/**
 * Each entry is expected as "configuration: coordinate", and the coordinate after ": " is compared
 * with exportedDependencies. For example, "api: org.foo:bar:1.0" is checked as "org.foo:bar:1.0".
 * An entry without ": " is compared whole.
 */
private fun UnitBuild.findApiConfigurationFindings(): List<ArchitectureFinding> =
    apiDependencies.filterNot { it.substringAfter(": ") in exportedDependencies }.map { dependency ->
        ArchitectureFinding(
            "ApiConfiguration",
            path = BUILD_FILE,
            subject = dependency,
            message = "Declare ${dependency.substringAfter(": ")} with implementation: api is only for a type " +
                "exported through a Multiplatform framework.",
        )
    }

private fun UnitBuild.findExplicitApiFindings(): List<ArchitectureFinding> {
    if (!isKotlin) return emptyList()
    // An unpublished unit is flagged for any explicitApiMode value that is not null, strict
    // included.
    if (!isPublished) {
        if (explicitApiMode == null) return emptyList()
        return listOf(
            ArchitectureFinding(
                "UnpublishedExplicitApi",
                path = BUILD_FILE,
                subject = "explicitApi",
                message = "Switch off explicit API mode in this unit: only a published library uses it, " +
                    "application and plugin units never do.",
            ),
        )
    }
    // A published library is flagged for null as well as for any mode other than "strict".
    if (explicitApiMode != STRICT) {
        return listOf(
            ArchitectureFinding(
                "PublishedLibraryExplicitApi",
                path = BUILD_FILE,
                subject = "explicitApi",
                message = "Switch on kotlin { explicitApi() } in this published library: every public " +
                    "declaration of a library is deliberate.",
            ),
        )
    }
    return emptyList()
}

private fun UnitBuild.findPlatformDependencyFindings(): List<ArchitectureFinding> {
    if (isPublished) return emptyList()
    // A non-empty typed list replaces the string check entirely, so platformDependencies is then
    // never read. Only production dependencies with a platform group are considered.
    if (externalDependencies.isNotEmpty()) return externalDependencies
        .filter { it.production }
        .filter { it.coordinate.isPlatformGroup() }
        .mapNotNull { findTypedPlatformDependencyFinding(it) }
    // The string-based fallback applies only to API and CORE_API units, with no origin information
    // available.
    if (unitKind != UnitKind.API && unitKind != UnitKind.CORE_API) return emptyList()
    return platformDependencies.filter { it.isPlatformGroup() }.map { dependency ->
        ArchitectureFinding(
            "ApiUnitPlatformDependency",
            path = BUILD_FILE,
            subject = dependency,
            message = "Move the platform dependency $dependency out of this api unit: the api unit holds " +
                "platform-free code, and its platform unit depends on it.",
        )
    }
}

private fun String.isPlatformGroup(): Boolean {
    val group = substringBefore(':')
    val isPlatform = PLATFORM_GROUP_PREFIXES.any { prefix -> group.startsWith(prefix) }
    // The exemption wins: "androidx.compose.ui:ui" matches "androidx." but is still not a platform
    // group.
    val isPlatformFree = PLATFORM_FREE_ANDROIDX_PREFIXES.any { prefix -> group.startsWith(prefix) }
    return isPlatform && !isPlatformFree
}

/**
 * Returns null when the unit kind is not API, CORE_API or CORE, and when an APP product takes an
 * Android dependency from an Android-only compilation. Otherwise it returns a finding.
 */
private fun UnitBuild.findTypedPlatformDependencyFinding(dependency: ExternalDependency): ArchitectureFinding? {
    if (unitKind !in setOf(UnitKind.API, UnitKind.CORE_API, UnitKind.CORE)) return null
    val subject = "${dependency.configuration}: ${dependency.coordinate}"
    if (productKind == ProductKind.APP && dependency.isAndroidDependency() && dependency.isAndroidOrigin()) {
        return null
    }
    // A null product kind is always reported as missing metadata. APP reaches this check only when
    // the dependency is not exempt, and it is reported here when its origin is unknown.
    if (productKind == null || (productKind == ProductKind.APP && dependency.isOriginUnknown())) {
        return ArchitectureFinding(
            "PlatformDependencyMetadata",
            path = BUILD_FILE,
            subject = subject,
            message = "Cannot verify the platform origin of ${dependency.coordinate}: configuration " +
                "${dependency.configuration} needs a known product kind, declaring source set and " +
                "production compilation target. Supply the missing build metadata.",
        )
    }
    // Only PLATFORM_PLUGIN gets the move-out wording. Every other known kind is told to move the
    // dependency to a platform source set.
    val message = if (productKind == ProductKind.PLATFORM_PLUGIN) {
        "Move the platform dependency ${dependency.coordinate} out of this api unit: the api unit " +
            "holds platform-free code, and its platform unit depends on it."
    } else {
        val wrongSourceSet = dependency.sourceSet
        "Move ${dependency.coordinate} to its matching platform source set: declaration in $wrongSourceSet is not " +
            "permitted for $unitKind. Keep common contracts and models platform-free."
    }
    return ArchitectureFinding(
        "ApiUnitPlatformDependency",
        path = BUILD_FILE,
        subject = subject,
        message = message,
    )
}

/**
 * commonMain counts as known even without compilation platforms. Any other named source set is
 * unknown when no compilation platform was recorded.
 */
private fun ExternalDependency.isOriginUnknown(): Boolean {
    val source = sourceSet ?: return true
    return source != "commonMain" && compilationPlatforms.isEmpty()
}

/**
 * True only for a named, non-common source set whose compilation platforms are non-empty and all
 * "androidJvm".
 */
private fun ExternalDependency.isAndroidOrigin(): Boolean = when {
    sourceSet == "commonMain" || sourceSet == null -> false
    compilationPlatforms.isNotEmpty() && compilationPlatforms.all { it == "androidJvm" } -> true
    else -> false
}

private fun ExternalDependency.isAndroidDependency(): Boolean {
    val group = coordinate.substringBefore(':')
    return group.startsWith("androidx.") || group.startsWith("com.android")
}

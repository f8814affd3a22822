package ru.selvinia.klibs.rules.gradle.linter.service

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import ru.selvinia.klibs.rules.core.unit.model.ProductKind

/**
 * Shared build service holding the unit metadata, the ownership metadata and the product kind.
 */
internal abstract class ArchitectureGraphService : BuildService<ArchitectureGraphService.Parameters> {
    /**
     * Each metadata entry is a single string line. The service declares no behaviour beyond
     * holding these values and the product kind.
     */
    interface Parameters : BuildServiceParameters {
        val unitMetadata: ListProperty<String>
        val ownershipMetadata: ListProperty<String>
        val productKind: Property<ProductKind>
    }
}

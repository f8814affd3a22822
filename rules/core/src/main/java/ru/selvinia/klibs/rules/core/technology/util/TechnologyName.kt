package ru.selvinia.klibs.rules.core.technology.util

/** Concrete storage and transport technologies, as unit names and package segments spell them. */
private val TECHNOLOGY_NAMES = setOf(
    "exposed",
    "grpc",
    "http",
    "jdbc",
    "kafka",
    "ktor",
    "mongo",
    "mysql",
    "okhttp",
    "postgres",
    "rabbitmq",
    "redis",
    "retrofit",
    "room",
    "sqldelight",
    "sqlite",
    "websocket",
)

/** Exact, case-sensitive match of a whole unit name or package segment. */
fun isTechnologyName(name: String): Boolean = name in TECHNOLOGY_NAMES

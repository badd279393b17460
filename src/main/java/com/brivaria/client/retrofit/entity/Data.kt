/*
 * Pairs one App with its Version in a single immutable value.
 */
package com.brivaria.client.retrofit.entity

data class Data(
    val app: App,
    val version: Version
)

/*
 * Immutable record of one app's metadata: identifiers, platform, download counts, release version
 * fields, and nested TodayDownloadCount and GrayStrategy values.
 */
package com.brivaria.client.retrofit.entity

/**
 * Every field is non-null with no default, so every value must be supplied when constructing it.
 */
data class App(
    val createAt: String,
    val autoPublish: Boolean,
    val updateMode: String,
    val totalDownloadCount: Int,
    val todayDownloadCount: TodayDownloadCount,
    val grayStrategy: GrayStrategy,
    val _id: String,
    val appName: String,
    val bundleId: String,
    val platform: String,
    val creator: String,
    val creatorId: String,
    val icon: String,
    val shortUrl: String,
    val ownerId: String,
    val currentVersion: String,
    val __v: Int,
    val releaseVersionCode: String,
    val releaseVersionId: String
)

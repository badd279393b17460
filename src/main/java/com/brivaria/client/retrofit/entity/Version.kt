/*
 * Immutable record of one uploaded build, holding version identifiers, download and install URLs,
 * size, visibility flags, update mode, changelog and uploader details.
 */
package com.brivaria.client.retrofit.entity

data class Version(
    val uploadAt: String,
    val downloadCount: Int,
    val showOnDownloadPage: Boolean,
    val hidden: Boolean,
    val updateMode: String,
    val _id: String,
    val versionCode: String,
    val bundleId: String,
    val versionStr: String,
    val downloadUrl: String,
    val uploader: String,
    val uploaderId: String,
    val size: Int,
    val appId: String,
    val installUrl: String,
    val __v: Int,
    val changelog: String
)

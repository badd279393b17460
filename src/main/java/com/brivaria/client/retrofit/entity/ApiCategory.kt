/*
 * Nested data classes describe one category response: a code, then a payload holding a page of
 * topics, each with its category, author and teaser posts. Every property is a nullable var, so
 * consumers must handle null for any field. Being data classes, equality and copy cover all
 * constructor properties, including the nested lists.
 */
package com.brivaria.client.retrofit.entity

data class ApiCategory(
    var code: String?,
    var payload: Payload?
) {
    /**
     * Paging values nextStart and topicCount are typed Int, unlike the String counters on each
     * topic.
     */
    data class Payload(
        var nextStart: Int?,
        var topics: List<Topic>?,
        var topicCount: Int?
    ) {
        /**
         * Counts, times and flags such as postcount, timestamp, locked and pinned are Strings
         * here, so callers must parse them before numeric or boolean use.
         */
        data class Topic(
            var tid: String?,
            var uid: String?,
            var cid: String?,
            var mainPid: String?,
            var title: String?,
            var slug: String?,
            var timestamp: String?,
            var lastposttime: String?,
            var postcount: String?,
            var viewcount: String?,
            var locked: String?,
            var deleted: String?,
            var pinned: String?,
            var teaserPid: String?,
            var titleRaw: String?,
            var timestampISO: String?,
            var lastposttimeISO: String?,
            var category: Category?,
            var user: User?,
            var content: String?,
            var teasers: List<Teaser>?,
            var isOwner: Boolean?
        ) {
            data class Category(
                var cid: String?,
                var name: String?,
                var slug: String?,
                var icon: String?,
                var bgColor: String?,
                var color: String?,
                var disabled: Boolean?
            )

            data class User(
                var uid: String?,
                var username: String?,
                var userslug: String?,
                var reputation: String?,
                var postcount: String?,
                var picture: String?,
                var signature: String?,
                var banned: String?,
                var status: String?
            )

            data class Teaser(
                var pid: String?,
                var uid: String?,
                var timestamp: String?,
                var tid: String?,
                var content: String?,
                var user: User?,
                var timestampISO: String?
            ) {
                /**
                 * This User is a separate, four-field type from Topic.User, so the two are not
                 * interchangeable.
                 */
                data class User(
                    var uid: String?,
                    var username: String?,
                    var userslug: String?,
                    var picture: String?
                )
            }
        }
    }
}

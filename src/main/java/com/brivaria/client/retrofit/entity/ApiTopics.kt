/*
 * Models a response holding a code string and one post payload, with the post's author and topic
 * nested inside it. Every property is a nullable var, so any field may be absent and must be
 * null-checked.
 */
package com.brivaria.client.retrofit.entity

data class ApiTopics(
    var code: String?,
    var payload: Payload?
) {
    /**
     * Id types are mixed: pid is an Int while uid, tid and cid are Strings, so matching pid
     * against Topic.mainPid needs a conversion.
     */
    data class Payload(
        var pid: Int?,
        var uid: String?,
        var tid: String?,
        var content: String?,
        var timestamp: Long?,
        var deleted: Int?,
        var cid: String?,
        var isMain: Boolean?,
        var user: User?,
        var topic: Topic?,
        var index: Int?,
        var votes: Int?,
        var bookmarked: Boolean?,
        var display_edit_tools: Boolean?,
        var display_delete_tools: Boolean?,
        var display_moderator_tools: Boolean?,
        var display_move_tools: Boolean?,
        var selfPost: Boolean?,
        var timestampISO: String?
    ) {
        /**
         * postcount and mainPid are Strings, so arithmetic on them needs parsing first.
         */
        data class Topic(
            var tid: String?,
            var title: String?,
            var slug: String?,
            var cid: String?,
            var postcount: String?,
            var mainPid: String?
        )

        /**
         * groupTitle is typed Any? and custom_profile_info holds Any? elements, so reading either
         * requires a runtime type check or cast.
         */
        data class User(
            var uid: String?,
            var username: String?,
            var userslug: String?,
            var reputation: String?,
            var postcount: String?,
            var picture: String?,
            var signature: String?,
            var banned: Boolean?,
            var status: String?,
            var lastonline: String?,
            var groupTitle: Any?,
            var lastonlineISO: String?,
            var custom_profile_info: List<Any?>?
        )
    }
}

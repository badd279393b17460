// Stand-in for the update library's ezy.boost.update.UpdateInfo: what a parser found about the
// newest version.
package ezy.boost.update

class UpdateInfo {
    var hasUpdate = false
    var isSilent = false
    var isForce = false
    var url: String? = null
    var md5: String? = null
    var size: Long = 0
    var updateContent: String? = null
    var versionName: String? = null
}

// Stand-in for the update library's ezy.boost.update.IUpdateParser: turns the text the update url
// answers into an UpdateInfo.
package ezy.boost.update

interface IUpdateParser {
    fun parse(source: String): UpdateInfo?
}

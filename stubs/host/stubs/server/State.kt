// Stand-in for the community server's records (the accounts, homes and door stations behind
// RetrofitHelper's base URL): the shapes of seed.json and of what CommunityServer keeps while it runs.
// Every seed property has a default, so Gson builds these through their no-argument constructors.
package stubs.server

class City(var city: String = "", var cityCode: Int = 0, var areas: String = "")

class Estate(var estateId: Int = 0, var estateName: String = "", var cityCode: Int = 0, var mustIdCard: Int = 1)

class Alley(var alleyId: Int = 0, var alleyName: String = "", var alleyCode: String = "", var estateId: Int = 0,
            var createDate: String = "")

class Device(var deviceUuid: String = "", var name: String = "", var mac: String = "")

class Building(var buildingId: Int = 0, var buildingName: String = "", var alleyId: Int = 0,
               var devices: MutableList<Device> = mutableListOf())

/** indoorUnits holds the uuids of the indoor units bound to the room (room/device). */
class Room(var roomId: Int = 0, var roomNumber: String = "", var roomName: String = "", var buildingId: Int = 0,
           var indoorUnits: MutableList<String> = mutableListOf())

class User(var userId: Int = 0, var mobile: String = "", var password: String = "", var nickname: String? = null,
           var sex: Int? = null, var birthday: String? = null, var headPic: String? = null, var closeTips: Int = 0,
           var createTime: String = "", var loginTime: Long = 0)

/** A person living in a room; userId is the account with the household's number, if any. */
class Household(var houseHoldId: Int = 0, var roomId: Int = 0, var userId: Int? = null, var name: String = "",
                var mobile: String = "", var customerType: Int = 2, var sex: String = "", var nation: String = "",
                var identityCode: String = "", var birthday: String = "", var permanentAddress: String = "",
                var issuingAuthority: String = "", var identityPeriod: String = "", var idCardFront: String = "",
                var headerPic: String = "", var careType: Int = 1, var isForeign: Int = 0, var enableNotice: Int = 1,
                var createDate: String = "", var expireDate: String = "")

/** applyStatus: 0 waiting, 1 allowed (the household then has the same id), 2 refused. */
class Application(var houseHoldId: Int = 0, var userId: Int = 0, var roomId: Int = 0, var mobile: String = "",
                  var name: String = "", var sex: String = "", var nation: String = "", var identityCode: String = "",
                  var birthday: String = "", var issuingAuthority: String = "", var identityPeriod: String = "",
                  var permanentAddress: String = "", var idCardFront: String = "", var applyStatus: Int = 0,
                  var createDate: String = "", var customerType: Int = 2)

/** authStatus: 0 normal, 2 disabled, 3 cancelled; a normal card past expireDate is answered as 1 (expired). */
class DoorCard(var id: Int = 0, var houseHoldId: Int = 0, var cardType: Int = 0, var cardNumber: String = "",
               var createCardDate: String = "", var expireDate: String = "", var authStatus: Int = 0)

class Notice(var newsId: String = "", var estateId: Int = 0, var title: String = "", var subTitle: String = "",
             var content: String = "", var newsType: Int = 1, var createDate: String = "")

/** The release the update check offers; the app updates when versionCode is above its own. */
class Version(var versionCode: String = "1", var versionStr: String = "", var changelog: String = "",
              var updateMode: String = "normal", var size: Int = 0, var installUrl: String = "")

class Seed(var cities: MutableList<City> = mutableListOf(), var estates: MutableList<Estate> = mutableListOf(),
           var alleys: MutableList<Alley> = mutableListOf(), var buildings: MutableList<Building> = mutableListOf(),
           var rooms: MutableList<Room> = mutableListOf(), var users: MutableList<User> = mutableListOf(),
           var households: MutableList<Household> = mutableListOf(), var doorCards: MutableList<DoorCard> = mutableListOf(),
           var notices: MutableList<Notice> = mutableListOf(), var version: Version = Version(), var agreement: String = "")

class Code(val code: String, val time: Long)

class Face(val idCard: String, var faceUrl: String, var buildingId: Int?, var estateId: Int?, var roomNumber: String,
           val createDate: String, var updateDate: String)

class DoorLog(val _id: String, val deviceUuid: String, val pic: String, val openDoorDate: String, val operator: String,
              val openType: String)

class DoorKey(val _id: String, val deviceUuid: String, val userId: Int, val key: String, val createDate: String,
              val expireDate: Long)

/** A shared link that opens the device authData until expireTime. */
class Grant(val _id: String, val uuid: String, val userId: Int, val authData: String, val createDate: String,
            val expireDate: String, val expireTime: Long)

/** A visitor's call from a door station; state is ringing, connected or ended. */
class DoorCall(val guid: String, val mac: String, val roomNumber: String, val pic: String, val expireTime: Long,
               val clientQiniuToken: String, val deviceUuid: String, val roomId: Int, var state: String = "ringing")

/** A feedback or a message to the property office. */
class Message(val userId: Int, val mobile: String, val content: String, val roomId: String, val createDate: String)

/*
 * Models a room-list reply with a code, a message and a page of rooms, all fields nullable. Room
 * alone is Parcelable for passing between screens. Its id goes out as a presence flag and then the
 * value, followed by the number, name and building strings, and createFromParcel reads them back
 * in that same order.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class ApiRoomList(
    var code: Int?,
    var msg: String?,
    var page: Page?
) {
    data class Page(
        var list: List<Room>?
    ) {
        data class Room(
            var roomId: Int?,
            var roomNumber: String?,
            var roomName: String?,
            var buildingName: String?
        ) : Parcelable {
            companion object CREATOR : Parcelable.Creator<Room?> {

                /**
                 * Reads must follow the order of writeToParcel: a flagged int, then three strings.
                 */
                override fun createFromParcel(parcel: Parcel): Room = with(parcel) {
                    Room(
                        if (readInt() != 0) readInt() else null,
                        readString(),
                        readString(),
                        readString()
                    )
                }

                override fun newArray(size: Int): Array<Room?> {
                    return arrayOfNulls(size)
                }

            }

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.run {
                    // Room id 12 writes 1 then 12, while a null id writes only 0. This keeps the
                    // three strings after it aligned for the reader.
                    if (roomId != null){
                        writeInt(1)
                        writeInt(roomId!!)
                    }else writeInt(0)
                    writeString(roomNumber)
                    writeString(roomName)
                    writeString(buildingName)
                }
            }
        }
    }
}

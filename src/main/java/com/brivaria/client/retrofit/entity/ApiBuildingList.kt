/*
 * Moves a paged list of buildings, each with its devices, through an Android Parcel by writing and
 * reading every field in one fixed order. The outer result holds a code, a Page and a message. The
 * Page holds counters and Building entries, and each Building holds address and room fields plus
 * Device entries. Each writeToParcel writes its own fields and then its children, and each parcel
 * constructor reads them back in the same order through the child's CREATOR. Nullable numbers,
 * nested objects and list items each carry a 1/0 presence flag, so reader and writer must stay in
 * step field by field.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * Top of the tree: code and msg are single values, while page carries all the nested data.
 */
data class ApiBuildingList(
    var code: Int?,
    var page: Page?,
    var msg: String?
) : Parcelable {
    /**
     * Reads code, page and msg in the order writeToParcel writes them. A flag of 0 yields null and
     * consumes nothing more; any other flag reads the value that follows.
     */
    constructor(parcel: Parcel) : this(
        parcel.run {
            // For code = 200 the parcel holds 1 then 200; for a null code it holds only 0.
            when (readInt()) {
                0 -> null
                else -> readInt()
            }
        },
        parcel.run {
            // The Page is read in place from the same parcel, so all its fields, lists included,
            // are consumed before msg.
            when (readInt()) {
                0 -> null
                else -> Page.CREATOR.createFromParcel(parcel)
            }
        },
        parcel.readString(),
    )

    /**
     * Paging counters plus building entries; single entries in list may be null.
     */
    data class Page(
        var totalCount: Int?,
        var pageSize: Int?,
        var totalPage: Int?,
        var currPage: Int?,
        var list: List<Building?>?
    ) : Parcelable {
        // Reads the four flagged counters in declaration order, then the list.
        constructor(parcel: Parcel) : this(
            parcel.run {
                when (readInt()) {
                    0 -> null
                    else -> readInt()
                }
            },
            parcel.run {
                when (readInt()) {
                    0 -> null
                    else -> readInt()
                }
            },
            parcel.run {
                when (readInt()) {
                    0 -> null
                    else -> readInt()
                }
            },
            parcel.run {
                when (readInt()) {
                    0 -> null
                    else -> readInt()
                }
            },
            parcel.run {
                // List layout is a presence flag, then the size, then one flag per item, with the
                // item following only when that flag is nonzero.
                when (readInt()) {
                    0 -> null
                    else -> ArrayList<Building?>().apply {
                        (1..readInt()).forEach {
                            // The range 1..size runs size times, so a size of 0 gives the empty
                            // range 1..0 and an empty, non-null list. Example: 1, 2, 0, 1,
                            // <building> reads as [null, building].
                            val item: Building? = when (readInt()) {
                                0 -> null
                                else -> Building.CREATOR.createFromParcel(parcel)
                            }
                            // Null items are kept so positions match the written list.
                            add(item)
                        }
                    }
                }
            }
        )

        // The empty-string and -1 defaults apply only when the primary constructor is called
        // without those arguments. The parcel constructor passes whatever it reads, null included.
        data class Building(
            var estateName: String? = "",
            var estateId: Int? = -1,
            var alleyName: String? = "",
            var buildingName: String? = "",
            var alleyId: Int? = -1,
            var buildingId: Int? = -1,
            var customerType: Int? = -1,
            var expireDate: String? = "",
            var roomId: Int? = -1,
            var roomNumber: String? = "",
            var position: String? = "",
            var houseHoldId: Int? = -1,
            var identityCode: String? = "",
            var openDoorTypeList: String? = "",
            var deviceList: List<Device?>? = null
        ) : Parcelable {
            // Reads fifteen values in declaration order: strings with readString, Int fields
            // behind a presence flag, and deviceList last.
            constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.run {
                    when (readInt()) {
                        0 -> null
                        else -> readInt()
                    }
                },
                parcel.readString(),
                parcel.readString(),
                parcel.run {
                    when (readInt()) {
                        0 -> null
                        else -> readInt()
                    }
                },
                parcel.run {
                    when (readInt()) {
                        0 -> null
                        else -> readInt()
                    }
                },
                parcel.run {
                    when (readInt()) {
                        0 -> null
                        else -> readInt()
                    }
                },
                parcel.readString(),
                parcel.run {
                    when (readInt()) {
                        0 -> null
                        else -> readInt()
                    }
                },
                parcel.readString(),
                parcel.readString(),
                parcel.run {
                    when (readInt()) {
                        0 -> null
                        else -> readInt()
                    }
                },
                parcel.readString(),
                parcel.readString(),
                parcel.run {
                    // Same flag, size and per-item layout as Page.list, read through
                    // Device.CREATOR.
                    when (readInt()) {
                        0 -> null
                        else -> ArrayList<Device?>().apply {
                            (1..readInt()).forEach {
                                val item: Device? = when (readInt()) {
                                    0 -> null
                                    else -> Device.CREATOR.createFromParcel(parcel)
                                }
                                add(item)
                            }
                        }
                    }
                }
            )

            // current is not nullable and defaults to false, so it is written without a presence
            // flag.
            data class Device(
                var deviceName: String?,
                var deviceId: String?,
                var deviceStatus: String?,
                var deviceType: Int?,
                var bluetoothName: String?,
                var deviceUuid: String?,
                var onlineStatus: String?,
                var current: Boolean = false
            ) : Parcelable {
                // deviceType is the only flagged field. current comes back as an int where any
                // nonzero value means true.
                constructor(parcel: Parcel) : this(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.run {
                        when (readInt()) {
                            0 -> null
                            else -> readInt()
                        }
                    },
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt() != 0
                )

                // Mirrors the Device parcel constructor: three strings, flagged deviceType, three
                // strings, then current as 1 or 0.
                override fun writeToParcel(parcel: Parcel, flags: Int) {
                    with(parcel) {
                        writeString(deviceName)
                        writeString(deviceId)
                        writeString(deviceStatus)
                        // let writes flag 1 and the value when deviceType is non-null. Its result
                        // is the Unit from writeInt, which is non-null, so the elvis branch runs
                        // only for a null deviceType.
                        deviceType?.let {
                            writeInt(1)
                            writeInt(it)
                        } ?: writeInt(0)
                        writeString(bluetoothName)
                        writeString(deviceUuid)
                        writeString(onlineStatus)
                        writeInt(if (current) 1 else 0)
                    }
                }

                // 0 because none of the values written here are file descriptors.
                override fun describeContents(): Int {
                    return 0
                }

                // Named CREATOR so the companion becomes the static CREATOR field that Parcelable
                // unparceling looks up.
                companion object CREATOR : Parcelable.Creator<Device> {
                    override fun createFromParcel(parcel: Parcel): Device {
                        return Device(parcel)
                    }

                    /**
                     * Returns an array of the requested size filled with nulls.
                     */
                    override fun newArray(size: Int): Array<Device?> {
                        return arrayOfNulls(size)
                    }
                }
            }

            // Field order here must match the Building parcel constructor exactly. A new field has
            // to go at the same position in both.
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                with(parcel) {
                    writeString(estateName)
                    estateId?.let {
                        writeInt(1)
                        writeInt(it)
                    } ?: writeInt(0)
                    writeString(alleyName)
                    writeString(buildingName)
                    alleyId?.let {
                        writeInt(1)
                        writeInt(it)
                    } ?: writeInt(0)
                    buildingId?.let {
                        writeInt(1)
                        writeInt(it)
                    } ?: writeInt(0)
                    customerType?.let {
                        writeInt(1)
                        writeInt(it)
                    } ?: writeInt(0)
                    writeString(expireDate)
                    roomId?.let {
                        writeInt(1)
                        writeInt(it)
                    } ?: writeInt(0)
                    writeString(roomNumber)
                    writeString(position)
                    houseHoldId?.let {
                        writeInt(1)
                        writeInt(it)
                    } ?: writeInt(0)
                    writeString(identityCode)
                    writeString(openDoorTypeList)
                    // Writes flag 1, the size, then for each item a 1 plus the item or a bare 0.
                    // For example, [d, null] becomes 1, 2, 1, <d>, 0.
                    deviceList?.let { d ->
                        writeInt(1)
                        writeInt(d.size)
                        for (i in d) {
                            // apply returns the Device itself, so the elvis writes 0 only when the
                            // item is null.
                            i?.apply {
                                writeInt(1)
                                // The nested Device writes straight into the same parcel with
                                // flags 0.
                                writeToParcel(parcel, 0)
                            } ?: writeInt(0)
                        }
                    } ?: writeInt(0)
                }
            }

            override fun describeContents(): Int {
                return 0
            }

            // Used by the Page constructor to rebuild each non-null list entry.
            companion object CREATOR : Parcelable.Creator<Building> {
                override fun createFromParcel(parcel: Parcel): Building {
                    return Building(parcel)
                }

                override fun newArray(size: Int): Array<Building?> {
                    return arrayOfNulls(size)
                }
            }
        }

        // Writes four flagged counters, then the list in the flag, size and items layout that the
        // Page constructor reads.
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            with(parcel) {
                totalCount?.let {
                    writeInt(1)
                    writeInt(it)
                } ?: writeInt(0)
                pageSize?.let {
                    writeInt(1)
                    writeInt(it)
                } ?: writeInt(0)
                totalPage?.let {
                    writeInt(1)
                    writeInt(it)
                } ?: writeInt(0)
                currPage?.let {
                    writeInt(1)
                    writeInt(it)
                } ?: writeInt(0)
                list?.let { l ->
                    writeInt(1)
                    writeInt(l.size)
                    for (i in l) {
                        // As with devices, apply yields the non-null Building, so 0 is written
                        // only for null entries.
                        i?.apply {
                            writeInt(1)
                            writeToParcel(parcel, 0)
                        } ?: writeInt(0)
                    }
                } ?: writeInt(0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Page> {
            override fun createFromParcel(parcel: Parcel): Page {
                return Page(parcel)
            }

            override fun newArray(size: Int): Array<Page?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Writes code, page and msg in the order the ApiBuildingList parcel constructor reads them.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            code?.let {
                writeInt(1)
                writeInt(it)
            } ?: writeInt(0)
            // page?.apply returns page, so the fallback 0 is written only when page is null.
            // Inside apply, this is the Page, so this@with names the parcel.
            page?.apply {
                writeInt(1)
                writeToParcel(this@with, 0)
            } ?: writeInt(0)
            // msg needs no flag because writeString and readString carry null themselves.
            writeString(msg)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Entry point the framework uses to rebuild the whole tree from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<ApiBuildingList> {
        override fun createFromParcel(parcel: Parcel): ApiBuildingList {
            return ApiBuildingList(parcel)
        }

        override fun newArray(size: Int): Array<ApiBuildingList?> {
            return arrayOfNulls(size)
        }
    }
}

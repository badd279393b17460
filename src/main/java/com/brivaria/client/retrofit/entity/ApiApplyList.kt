/*
 * Holds a paged list response as data classes that Android can pass through a Parcel. ApiApplyList
 * contains a Page, and the Page contains a list of Household records. Each writeToParcel writes
 * fields in declaration order, and each Parcel constructor must read them back in exactly that
 * order. A nullable Int is written as a flag int, 1 for present or 0 for null, followed by the
 * value when present. The nested objects are written inline, so the outer reader calls the inner
 * CREATOR directly.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class ApiApplyList(
    val code: Int?,
    val page: Page?
) : Parcelable {
    /**
     * Kotlin evaluates constructor arguments left to right, so the reads follow the write order.
     * For example, code=200 with a null page is written as [1, 200, 0]. Reading takes 1 and then
     * 200 as the code, then 0, which gives a null page.
     */
    constructor(parcel: Parcel) : this(
        with(parcel) { if (readInt() != 0) readInt() else null },
        with(parcel) { if (readInt() != 0) Page.CREATOR.createFromParcel(parcel) else null }
    )

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int = 0

    /**
     * The flag argument is ignored. Any change to the order of fields here must also be made in
     * the Parcel constructor above.
     */
    override fun writeToParcel(p: Parcel, flag: Int) =
        with(p) {
            if (code != null) {
                writeInt(1)
                writeInt(code)
            } else
                writeInt(0)

            if (page != null) {
                writeInt(1)
                // The Page is written inline without its class name and with flag 0. The reader
                // can therefore only rebuild it through Page.CREATOR.
                page.writeToParcel(p, 0)
            } else
                writeInt(0)
        }

    class Creator : Parcelable.Creator<ApiApplyList> {
        override fun createFromParcel(p: Parcel): ApiApplyList = ApiApplyList(p)
        override fun newArray(size: Int): Array<ApiApplyList?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ApiApplyList> = Creator()
    }

    /**
     * Holds the paging counters and the current page of Household rows. Each counter can be null
     * on its own, and each uses its own presence flag.
     */
    data class Page(
        val totalCount: Int?,
        val pageSize: Int?,
        val totalPage: Int?,
        val currPage: Int?,
        val list: List<Household>?
    ) : Parcelable {
        constructor(parcel: Parcel) : this(
            with(parcel) { if (readInt() != 0) readInt() else null },
            with(parcel) { if (readInt() != 0) readInt() else null },
            with(parcel) { if (readInt() != 0) readInt() else null },
            with(parcel) { if (readInt() != 0) readInt() else null },
            with(parcel) {
                if (readInt() != 0) {
                    // The element count comes after the presence flag. An empty list is written as
                    // [1, 0] and reads back as an empty list, while a null list is only [0].
                    val size = readInt()
                    ArrayList<Household>(size).apply {
                        // Each Household is read inline with its own fixed layout, and there is no
                        // per-element null flag.
                        repeat(size) { add(Household.CREATOR.createFromParcel(parcel)) }
                    }
                } else
                    null
            }
        )

        override fun describeContents(): Int = 0

        override fun writeToParcel(p: Parcel, flag: Int) =
            with(p) {
                if (totalCount != null) {
                    writeInt(1)
                    writeInt(totalCount)
                } else
                    writeInt(0)

                if (pageSize != null) {
                    writeInt(1)
                    writeInt(pageSize)
                } else
                    writeInt(0)

                if (totalPage != null) {
                    writeInt(1)
                    writeInt(totalPage)
                } else
                    writeInt(0)

                if (currPage != null) {
                    writeInt(1)
                    writeInt(currPage)
                } else
                    writeInt(0)

                if (list != null) {
                    writeInt(1)
                    writeInt(list.size)
                    // Elements are written back to back after the count. A reader that stops early
                    // would misread every field after the list.
                    list.forEach { it.writeToParcel(p, 0) }
                } else
                    writeInt(0)
            }

        class Creator : Parcelable.Creator<Page> {
            override fun createFromParcel(p: Parcel): Page = Page(p)

            override fun newArray(size: Int): Array<Page?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Page> = Creator()
        }

        /**
         * Describes one apply record. Its two Int fields use the presence-flag scheme, while its
         * String fields rely on writeString and readString to carry null. createDate is the only
         * mutable field.
         */
        data class Household(
            val roomId: Int?,
            val mobile: String?,
            val name: String?,
            val sex: String?,
            val nation: String?,
            val identityCode: String?,
            val birthday: String?,
            val issuingAuthority: String?,
            val identityPeriod: String?,
            val permanentAddress: String?,
            val idCardFront: String?,
            val roomNumber: String?,
            val buildingName: String?,
            val alleyName: String?,
            val estateName: String?,
            val applyStatus: Int?,

            var createDate: String?
        ) : Parcelable {
            /**
             * The reads run in this order: the roomId flag and value, fourteen strings, the
             * applyStatus flag and value, and finally createDate.
             */
            constructor(parcel: Parcel) : this(
                with(parcel) { if (readInt() != 0) readInt() else null },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { readString() },
                with(parcel) { if (readInt() != 0) readInt() else null },
                with(parcel) { readString() }
            )

            override fun describeContents(): Int = 0

            override fun writeToParcel(p: Parcel, flag: Int) =
                with(p) {
                    if (roomId != null) {
                        writeInt(1)
                        writeInt(roomId)
                    } else
                        writeInt(0)

                    // The strings are written in declaration order. Swapping two of these lines
                    // would silently swap their values on read, because each slot is just a
                    // string.
                    writeString(mobile)
                    writeString(name)
                    writeString(sex)
                    writeString(nation)
                    writeString(identityCode)
                    writeString(birthday)
                    writeString(issuingAuthority)
                    writeString(identityPeriod)
                    writeString(permanentAddress)
                    writeString(idCardFront)
                    writeString(roomNumber)
                    writeString(buildingName)
                    writeString(alleyName)
                    writeString(estateName)

                    if (applyStatus != null) {
                        writeInt(1)
                        writeInt(applyStatus)
                    } else
                        writeInt(0)

                    // createDate comes last, after the applyStatus flag, which matches the final
                    // readString in the constructor.
                    writeString(createDate)
                }

            class Creator : Parcelable.Creator<Household> {
                override fun createFromParcel(p: Parcel): Household = Household(p)

                override fun newArray(size: Int): Array<Household?> = arrayOfNulls(size)
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Household> = Creator()
            }
        }
    }
}

/*
 * Models a paged list response of verification records: a result code, page counters and a list of
 * Verify entries. Verify implements Parcelable by hand, so writeToParcel and
 * Creator.createFromParcel must stay in the same field order and types. The CREATOR field ties the
 * two together for the Android framework.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

data class ApiVerifyList(
        val code: Int,
        val page: Page
) {
    /**
     * Holds the paging counters next to the records of the current page; nothing here checks that
     * the counters agree with each other or with list.size.
     */
    data class Page(
            val totalCount: Int,
            val pageSize: Int,
            val totalPage: Int,
            val currPage: Int,
            val list: List<Verify>
    ) {
        /**
         * The nullable String fields here are the same ones the Creator reads without a non-null
         * assertion, so nullability must be changed in both places together.
         */
        data class Verify(
                val houseHoldId: Int,
                val roomId: Int,
                val mobile: String,
                val name: String,
                val sex: String,
                val nation: String,
                val identityCode: String,
                val birthday: String,
                val issuingAuthority: String?,
                val identityPeriod: String?,
                val permanentAddress: String?,
                val idCardFront: String?,
                val roomNumber: String,
                val buildingName: String,
                val alleyName: String?,
                val estateName: String,
                val applyStatus: Int,
                val createDate: String
        ) : Parcelable {
            /**
             * Returns 0 because no field is a file descriptor.
             */
            override fun describeContents(): Int = 0

            /**
             * Parcels are positional, so this order of writes is the only layout createFromParcel
             * can read; adding or moving a field means changing both methods.
             */
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                with(parcel) {
                    writeInt(houseHoldId)
                    writeInt(roomId)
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
                    writeInt(applyStatus)
                    writeString(createDate)
                }
            }

            class Creator : Parcelable.Creator<Verify> {
                /**
                 * Each non-null field read is asserted with !!, so a null in any of those
                 * positions throws NullPointerException instead of building a Verify.
                 */
                override fun createFromParcel(parcel: Parcel): Verify {
                    with(parcel) {
                        return Verify(
                                readInt(),
                                readInt(),
                                readString()!!,
                                readString()!!,
                                readString()!!,
                                readString()!!,
                                readString()!!,
                                readString()!!,
                                readString(),
                                readString(),
                                readString(),
                                readString(),
                                readString()!!,
                                readString()!!,
                                readString(),
                                readString()!!,
                                readInt(),
                                readString()!!
                        )
                    }
                }

                /**
                 * For size 3 this returns an array of three null slots for the framework to fill.
                 */
                override fun newArray(size: Int): Array<Verify?> = arrayOfNulls(size)
            }

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Verify> = Creator()
            }
        }
    }
}

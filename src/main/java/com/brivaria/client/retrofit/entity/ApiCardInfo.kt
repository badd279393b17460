/*
 * Carries a response code and an optional nested Info record of a person's ID-card and face data,
 * and flattens both into Android Parcels and back. Writing puts the code first, then a 1/0
 * presence flag, then the Info fields. Each Parcel constructor reads in exactly that order, so any
 * field that is added, removed or reordered must change writer and reader together. Info itself
 * writes three strings, then three flag-prefixed nullable ints, then thirteen more strings.
 */
package com.brivaria.client.retrofit.entity

import android.os.Parcel
import android.os.Parcelable

/**
 *  智能门卡电子信息
 */
data class ApiCardInfo(

        val code: Int
        ,
        val info: Info?

) : Parcelable {
    /**
     * A nonzero flag means an Info follows, and Info's Parcel constructor reads it in place; a
     * zero flag leaves info null and reads nothing more.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt().takeIf { it != 0 }?.let { Info(parcel) }

    ) {


    }

    /**
     * The flag is written before Info so the reader knows whether to consume it; a null info
     * writes only the code and a 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        if (info != null) {
            parcel.writeInt(1);
            info.writeToParcel(parcel, 0);
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so its static field is the creator Android looks up to rebuild an ApiCardInfo
     * from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ApiCardInfo> {
        override fun createFromParcel(parcel: Parcel): ApiCardInfo {
            return ApiCardInfo(parcel)
        }

        override fun newArray(size: Int): Array<ApiCardInfo?> {
            return arrayOfNulls(size)
        }
    }

    data class Info(
         val _id: String?,
        //身份证号码
        val idCard: String?,
        //人脸基础模型
        val faceModel: String?,
         val type: Int? = 0,
         val buildingId: Int? = 0,
         val estateId: Int? = 0,
         val createDate: String?,
         val updateDate: String?,
         val faceUrl: String?,
         val name: String?,
         val sex: String?,
         val birthday: String?,
         val nation: String?,
         val address: String?,
         val organization: String?,
         val expireDate: String?,
         val idCardFrontUrl: String?,
         val idCardBackUrl: String?,
         val portraitLink: String?
    ) :
            Parcelable {
        /**
         * Each nullable int is a flag, followed by a value only when the flag is nonzero; a zero
         * flag passes null explicitly, so the 0 defaults never apply here.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
                parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
                parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()) {

        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(_id)
            parcel.writeString(idCard)
            parcel.writeString(faceModel)
            // Example: type 5 writes 1 then 5, and a null type writes only 0; the reader then
            // reads 1 and 5, or reads 0 and yields null.
            if (type != null) {
                parcel.writeInt(1)
                parcel.writeInt(type)
            } else {
                parcel.writeInt(0)
            }
            if (buildingId != null) {
                parcel.writeInt(1)
                parcel.writeInt(buildingId)
            } else {
                parcel.writeInt(0)
            }
            if (estateId != null) {
                parcel.writeInt(1)
                parcel.writeInt(estateId)
            } else {
                parcel.writeInt(0)
            }
            // The remaining strings follow in declaration order, matching the thirteen readString
            // calls in the Parcel constructor.
            parcel.writeString(createDate)
            parcel.writeString(updateDate)
            parcel.writeString(faceUrl)
            parcel.writeString(name)
            parcel.writeString(sex)
            parcel.writeString(birthday)
            parcel.writeString(nation)
            parcel.writeString(address)
            parcel.writeString(organization)
            parcel.writeString(expireDate)
            parcel.writeString(idCardFrontUrl)
            parcel.writeString(idCardBackUrl)
            parcel.writeString(portraitLink)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Plays the same role as the outer CREATOR, for Info objects.
         */
        companion object CREATOR : Parcelable.Creator<Info> {
            override fun createFromParcel(parcel: Parcel): Info {
                return Info(parcel)
            }

            override fun newArray(size: Int): Array<Info?> {
                return arrayOfNulls(size)
            }
        }
    }
}

/*
 * Keeps one shared building record behind a lazily created singleton. Call init before update; get
 * falls back to a new default Building when nothing is stored.
 */
package com.brivaria.client.Helper

import com.brivaria.client.retrofit.entity.ApiBuildingList

class BuildingHelper private constructor(){
    private var buildingInfo: ApiBuildingList.Page.Building? = null

    companion object {
        private var instance: BuildingHelper? = null

        fun init(){
            if (instance == null) {
                instance = BuildingHelper()
            }
        }

        @Synchronized
        fun get(): ApiBuildingList.Page.Building {
            // Before init, each call returns a fresh default Building that is not kept, so changes
            // made to it are lost.
            if (instance == null) return ApiBuildingList.Page.Building()
            if (instance!!.buildingInfo == null) {
                instance!!.buildingInfo = ApiBuildingList.Page.Building()
            }
            return instance!!.buildingInfo!!
        }

        /**
         * Throws a NullPointerException if init has not run yet, because instance is dereferenced
         * with !!.
         */
        fun update(info: ApiBuildingList.Page.Building){
            instance!!.buildingInfo = info
        }
    }
}

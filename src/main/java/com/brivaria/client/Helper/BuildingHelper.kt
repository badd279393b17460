package com.brivaria.client.Helper

import com.brivaria.client.retrofit.entity.ApiBuildingList

class BuildingHelper private constructor(){
    private var buildingInfo: ApiBuildingList.Page.Item0? = null

    companion object {
        private var instances: BuildingHelper? = null

        fun init(){
            if (instances == null) {
                instances = BuildingHelper()
            }
        }

        @Synchronized
        fun get(): ApiBuildingList.Page.Item0 {
            if (instances == null) return ApiBuildingList.Page.Item0()
            if (instances!!.buildingInfo == null) {
                instances!!.buildingInfo = ApiBuildingList.Page.Item0()
            }
            return instances!!.buildingInfo!!
        }

        fun update(info: ApiBuildingList.Page.Item0){
            instances!!.buildingInfo = info
        }
    }
}

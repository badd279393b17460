package com.brivaria.client.Helper

import com.brivaria.client.retrofit.entity.ApiBuildingList

class BuildingHelper private constructor(){
    private var buildingInfo: ApiBuildingList.Page.Building? = null

    companion object {
        private var instances: BuildingHelper? = null

        fun init(){
            if (instances == null) {
                instances = BuildingHelper()
            }
        }

        @Synchronized
        fun get(): ApiBuildingList.Page.Building {
            if (instances == null) return ApiBuildingList.Page.Building()
            if (instances!!.buildingInfo == null) {
                instances!!.buildingInfo = ApiBuildingList.Page.Building()
            }
            return instances!!.buildingInfo!!
        }

        fun update(info: ApiBuildingList.Page.Building){
            instances!!.buildingInfo = info
        }
    }
}

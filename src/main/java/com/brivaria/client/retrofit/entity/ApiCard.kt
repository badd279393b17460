/*
 * Models a paged card result: a code wrapping a Page, which carries paging counters and a list of
 * Card records.
 */
package com.brivaria.client.retrofit.entity

/**
 * Unlike ApiAuthList, no parameter has a default, so every argument must be passed, even when
 * null.
 */
data class ApiCard(
    var code :Int?,
    var page:Page?
)
{
    data class Page(
        var totalCount :Int?,
        var pageSize:Int?,
        var totalPage:Int?,
        var currPage:Int?,
        var list:List<Card?>?

    )
    {
        /**
         * Entries in Page.list may themselves be null, and Any? fields such as cardNumber and
         * roomId have no fixed type.
         */
        data class  Card(
        var id:Int?,
        var deptId:Int?,
        var houseHoldId:Int?,
        var cardStatus:Int?,
        var cardType:Int?,
        var createCardDate:String?,
        var expireDate:String?,
        var cardNumber:Any?,
        var houseHoldName:String?,
        var roomId:Any?,
        var authStatus:Int?,
        var authCode:String?,
        var operator:Any?,
        var mobile:String?,
        var createDate:String?,
        var remarks:String?,
        var isCancel:Int?,
        var landlordId:Any?
        )
    }
}

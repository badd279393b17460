/*
 * Plain data holders for the user info response: a code plus nested profile fields and last-login
 * details. Every field is nullable, so callers must handle null for each one.
 */
package com.brivaria.client.retrofit.entity

data class ApiUserInfo(
    var code: Int?,
    var info:Info?
){
    data class Info(
        var userId:Int?,
        var username:String?,
        var mobile:String?, //手机号码
        var createTime:String?,//创建时间
        var nickname:String?,
        var birthday:String?,// 生日
        var sex:Int?, //性别
        var headPic:String?,
        var nodebbId:Int? ,  //nodebb 的用户ID
        var nodebbToken:String?,
        var closeTips:Int?,
        var isOnline:Int? ,//是否在线
        var loginInfo:LoginInfo?
    ){
        /**
         * Holds the last login time as a Long and a remark.
         */
        data class LoginInfo(
            var loginTime:Long?,
            var remark:String?
        )
    }
}

/*
 * Declares the client's REST endpoints for Retrofit and holds the server address lists they are
 * sent to. The API object is built against SERVER_URL, and ServerSwitchInterceptor rewrites that
 * prefix to each entry of base_url in turn when a server fails. Suspend methods return the decoded
 * ApiResponse directly, while refresh and refreshByUser return a Call that the caller must execute
 * or enqueue itself. Every response body passes through LenientGsonConverterFactory.
 */
package com.network.naiyou.app.network

import com.network.naiyou.data.model.bean.ApiResponse
import com.network.naiyou.data.model.bean.AppUpdateInfo
import com.network.naiyou.data.model.bean.Node
import com.network.naiyou.data.model.bean.PolicyConfig
import com.network.naiyou.data.model.bean.RenewalEntry
import com.network.naiyou.data.model.bean.SySConfig
import com.network.naiyou.data.model.bean.User
import com.network.naiyou.data.model.bean.UserInfoBase
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    companion object{
        // JVM property naiyou.server (e.g. http://127.0.0.1:8383): both server lists are just that URL.
        val updateBaseUrl= System.getProperty("naiyou.server")?.let { arrayListOf(it) } ?: arrayListOf(
        "https://api.update1.example",
        "https://api.update2.example",
        "http://203.0.113.1:8383",
        "http://203.0.113.2:8383"
            )
    /**
     * When naiyou.server is set, this equals that property; otherwise it is the first entry of the
     * update list.
     */
    val  UPDATE_SERVER_URL=updateBaseUrl.first()////更新
    /**
     * Order matters: ServerSwitchInterceptor walks this list from first to last once the primary
     * request has failed.
     */
    val base_url= System.getProperty("naiyou.server")?.let { arrayListOf(it) } ?: arrayListOf("https://api.primary1.example",
        "https://api.primary2.example",
        "https://api.mirror1.example",
        "https://api.mirror2.example",
        "https://api.mirror3.example",
        "https://api.primary3.example",
            "http://203.0.113.1:8383",
            "http://203.0.113.2:8383"
             )
        /**
         * Used as a literal prefix to replace in request URLs. The endpoint paths start with a
         * slash, so Retrofit resolves them from the host root of whichever base is in use.
         */
        val SERVER_URL=base_url.first()////主接口页面
    }

    @GET("/api/client/v6/authUser")
    suspend fun authUser(
    ): ApiResponse<Node>

    /**
     * Credentials travel as query parameters here, unlike login, which sends them form-encoded in
     * the POST body.
     */
    @GET("/api/client/v3/getconfig")
    suspend fun getconfig(@Query("email") email: String?, @Query("password") pwd: String?
    ): ApiResponse<SySConfig>

    @FormUrlEncoded
    @POST("/api/client/v6/login")
    suspend fun login(
        @Field("email") email: String?, @Field("password") pwd: String?
    ): ApiResponse<UserInfoBase>
  @GET("/api/client/v2/register")
    suspend fun reg(@Query("username") name: String?,
                    @Query("email") email: String?, @Query("password") pwd: String?
    ): ApiResponse<UserInfoBase>
@GET("/api/client/v6/nodes")
    suspend fun getnode(@Query("vless") vless: Int
    ): ApiResponse<ArrayList<Node>>
@GET("/api/client/v6/userinfo")
    suspend fun getuserinfo(
    ): ApiResponse<User>

    /**
     * Not suspend: the returned Call can be run synchronously with execute() outside a coroutine.
     */
    @GET("/api/client/v3/refresh")
    fun refresh(
    ): Call<ApiResponse<UserInfoBase>>

    @GET("/api/client/v6/logout")
    suspend fun logout(
    ): ApiResponse<String>
    @FormUrlEncoded
    @POST("/api/client/v3/refreshByUser")
    fun refreshByUser(
        @Field("email") email: String?, @Field("password") pwd: String?
    ): Call<ApiResponse<UserInfoBase>>

    /**
     * The server reads the version under the query key appverion, spelled exactly as declared.
     */
    @GET("/api/client/v3/version")
    suspend fun getversion(  @Query("tag")tag: String,
                         @Query("appverion") appversion: String
    ): ApiResponse<AppUpdateInfo>

    /** 线路探测：data 为服务器时间（毫秒）。 */
    @GET("/api/client/v3/ping")
    suspend fun ping(
    ): ApiResponse<Long>

    /** 网页入口（to = tickets|profile|services|aff）。 */
    @GET("/api/client/v3/entry")
    suspend fun entry(@Query("to") to: String
    ): ApiResponse<RenewalEntry>

    /** 策略组配置。 */
    @GET("/api/client/v3/policy")
    suspend fun getPolicy(@Query("tag") tag: String, @Query("version") version: Long
    ): ApiResponse<PolicyConfig?>

}

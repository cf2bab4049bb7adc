/*
 * Retrofit interface for the qr.php endpoint; both methods send the same five query parameters
 * roomId, action, ip, mac and sign, and differ only in the response bean each call parses into.
 */
package com.sylavik.metotv.http;

import com.sylavik.metotv.bean.RuiJieResponseBean;
import com.sylavik.metotv.bean.RuiJieStatusBean;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 服务端接口
 */

public interface RetrofitApiService {
    @GET("/local/auth/php/qr.php")
    Call<RuiJieStatusBean> getStatus(@Query("roomId") String roomno, @Query("action") String action, @Query("ip") String ip, @Query("mac") String mac, @Query("sign") String sign);

    @GET("/local/auth/php/qr.php")
    Call<RuiJieResponseBean> getUrl(@Query("roomId") String roomno, @Query("action") String action, @Query("ip") String ip, @Query("mac") String mac, @Query("sign") String sign);
}

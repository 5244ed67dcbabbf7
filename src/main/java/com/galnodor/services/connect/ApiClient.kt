/*
 * Builds a Retrofit client for one GET endpoint that takes a latitude and longitude and returns a
 * Place parsed by Gson. An OkHttp interceptor adds the token to each request. baseUrl must be set
 * before service() is called.
 */
package com.galnodor.services.connect

import com.galnodor.services.connect.models.Place
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The reverse-geocoding web service. The base URL is a setting in resources; the token goes
 * with every request as its key.
 */
object ApiClient {

    /**
     * Read by service(). Reading it unset throws UninitializedPropertyAccessException, and
     * Retrofit rejects a base URL whose path does not end in a slash.
     */
    lateinit var baseUrl: String

    interface ReverseService {
        @GET("reverse")
        fun reverse(@Query("lat") latitude: Double, @Query("lon") longitude: Double): Call<Place>
    }

    fun service(token: String): ReverseService {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            // Keeps the lat and lon already in the query and appends key, e.g.
            // reverse?lat=1.0&lon=2.0&key=token.
            val url = request.url().newBuilder().addQueryParameter("key", token).build()
            chain.proceed(request.newBuilder().url(url).build())
        }.build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ReverseService::class.java)
    }
}

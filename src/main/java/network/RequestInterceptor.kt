/*
 * Adds the web view's cookies for a request's URL as a Cookie header before the request goes on.
 */
package network

import android.webkit.CookieManager
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Gives the app's requests the web view's cookies for their url, so that downloads made for the page
 * carry its session.
 */
class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val cookies = CookieManager.getInstance().getCookie(request.url.toString())
        // A Cookie header already on the request is kept as it is, not merged; with no cookies the
        // request passes unchanged.
        if (cookies.isNullOrEmpty() || request.header("Cookie") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Cookie", cookies).build())
    }
}

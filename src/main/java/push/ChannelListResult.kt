/*
 * Result of listing channels: a JS array or an error message.
 */
package push

import com.getcapacitor.JSArray

sealed class ChannelListResult
{
    class ChannelListSuccess(val channels: JSArray): ChannelListResult()
    class ChannelListError(val errorMessage: String): ChannelListResult()
}

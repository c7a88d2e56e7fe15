/*
 * Carries the country code and phone number for the setUserPhone RPC method, and construction
 * throws IllegalArgumentException when either one is empty.
 */
package com.appsflyer.pluginbridge.model

/**
 * RPC request model for SetUserPhone method
 */
data class SetUserPhoneRequest(
    val countryCode: String,
    val phoneNumber: String
) : RpcRequest() {
    
    override val methodName: String = "setUserPhone"
    
    init {
        // Validate that both parameters are provided
        require(countryCode.isNotEmpty()) { "countryCode cannot be empty" }
        require(phoneNumber.isNotEmpty()) { "phoneNumber cannot be empty" }
    }
}

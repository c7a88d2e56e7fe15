/*
 * Carries the uninstall token for the updateServerUninstallToken RPC method, and construction
 * throws IllegalArgumentException when the token is empty.
 */
package com.appsflyer.pluginbridge.model

/**
 * RPC request model for UpdateServerUninstallToken method
 */
data class UpdateServerUninstallTokenRequest(
    val token: String
) : RpcRequest() {
    
    override val methodName: String = "updateServerUninstallToken"
    
    init {
        // Validate that token is provided
        require(token.isNotEmpty()) { "token cannot be empty" }
    }
}

/*
 * Carries purchase details for the validateAndLogInAppPurchase RPC method, and construction throws
 * IllegalArgumentException when the type, token or product id is empty.
 */
package com.appsflyer.pluginbridge.model

/**
 * RPC request model for ValidateAndLogInAppPurchase method
 */
data class ValidateAndLogInAppPurchaseRequest(
    val purchaseType: String,
    val purchaseToken: String,
    val productId: String,
    val additionalParameters: Map<String, String>?
) : RpcRequest() {
    
    override val methodName: String = "validateAndLogInAppPurchase"
    
    /**
     * additionalParameters is not checked here, so it may be null or an empty map.
     */
    init {
        // Validate that required parameters are provided
        require(purchaseType.isNotEmpty()) { "purchaseType cannot be empty" }
        require(purchaseToken.isNotEmpty()) { "purchaseToken cannot be empty" }
        require(productId.isNotEmpty()) { "productId cannot be empty" }
    }
}

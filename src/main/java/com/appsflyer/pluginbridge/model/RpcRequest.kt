/*
 * Base of the RPC request models: each names the RPC method that it carries the arguments for.
 */
package com.appsflyer.pluginbridge.model

abstract class RpcRequest {
    abstract val methodName: String
}

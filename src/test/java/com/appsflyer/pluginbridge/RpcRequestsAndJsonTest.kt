/*
 * Checks the bridge's request models and its JSONObject helpers under Robolectric, which supplies
 * org.json. Each request keeps its constructor arguments and its fixed method name, and throws
 * IllegalArgumentException when a required field is empty. The helpers turn missing keys and JSON
 * null into null or an empty list.
 */
package com.appsflyer.pluginbridge

import com.appsflyer.pluginbridge.model.SetUserPhoneRequest
import com.appsflyer.pluginbridge.model.UpdateServerUninstallTokenRequest
import com.appsflyer.pluginbridge.model.ValidateAndLogInAppPurchaseRequest
import com.appsflyer.pluginbridge.parser.optNullableBoolean
import com.appsflyer.pluginbridge.parser.optNullableString
import com.appsflyer.pluginbridge.parser.optStringList
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RpcRequestsAndJsonTest {
    @Test
    fun requestsKeepTheirFieldsAndMethodName() {
        val phone = SetUserPhoneRequest("+1", "5550100")
        // Comparing whole lists checks the method name and every field in one assertion, and a
        // mismatch shows all the values at once.
        assertEquals(listOf("setUserPhone", "+1", "5550100"), listOf(phone.methodName, phone.countryCode, phone.phoneNumber))
        val token = UpdateServerUninstallTokenRequest("t-1")
        assertEquals(listOf("updateServerUninstallToken", "t-1"), listOf(token.methodName, token.token))
        val purchase = ValidateAndLogInAppPurchaseRequest("subscription", "p-1", "gold", mapOf("a" to "b"))
        assertEquals(
            listOf("validateAndLogInAppPurchase", "subscription", "p-1", "gold", mapOf("a" to "b")),
            listOf(purchase.methodName, purchase.purchaseType, purchase.purchaseToken, purchase.productId, purchase.additionalParameters),
        )
        // additionalParameters is the one optional field, so null is kept here rather than
        // refused.
        assertNull(ValidateAndLogInAppPurchaseRequest("one_time", "p-2", "coins", null).additionalParameters)
    }

    @Test
    fun requestsRefuseEachEmptyRequiredField() {
        // Each lambda empties one required field while the others stay filled, so each throw is
        // tied to that field alone.
        listOf(
            { SetUserPhoneRequest("", "5550100") },
            { SetUserPhoneRequest("+1", "") },
            { UpdateServerUninstallTokenRequest("") },
            { ValidateAndLogInAppPurchaseRequest("", "p", "g", null) },
            { ValidateAndLogInAppPurchaseRequest("s", "", "g", null) },
            { ValidateAndLogInAppPurchaseRequest("s", "p", "", null) },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    @Test
    fun jsonHelpersTurnAbsentAndNullIntoNullOrEmpty() {
        val json = JSONObject("""{"name":"a","count":3,"flag":true,"odd":"maybe","none":null,"list":["x",1],"notList":"x"}""")
        // The number 3 comes back as the string "3", and both JSON null and an absent key give
        // null rather than the text "null".
        assertEquals(listOf("a", "3", null, null), listOf("name", "count", "none", "absent").map { json.optNullableString(it) })
        // A string that is neither true nor false, here "maybe", gives false, not null; only JSON
        // null and absent keys give null.
        assertEquals(listOf(true, false, null, null), listOf("flag", "odd", "none", "absent").map { json.optNullableBoolean(it) })
        // Items that are not strings are turned into strings, so 1 becomes "1".
        assertEquals(listOf("x", "1"), json.optStringList("list"))
        // A plain string value, JSON null and an absent key all give an empty list, never null.
        assertEquals(listOf(emptyList<String>(), emptyList(), emptyList()), listOf("notList", "none", "absent").map { json.optStringList(it) })
    }
}

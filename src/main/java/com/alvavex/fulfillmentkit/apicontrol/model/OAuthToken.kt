package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * The token endpoint's answer, as Gson maps it.
 */
class OAuthToken(val access_token: String? = null)

/*
 * Realm record of web view settings, mobile URL and fonts, keyed by a random UUID.
 */
package com.dorrivan.dorrivan.realmmodels

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class WebViewConfiguration(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var mobileUrl: String? = null,
    var fontsConfig: String? = null
) : RealmObject()

// Part of the stand-in for the phone's document storage: Robolectric's ContentResolver hands a
// five-argument query straight to the provider, in the form that DocumentsProvider refuses, where
// the platform's turns it into the bundle form first; this does as the platform does. Registered in
// robolectric.properties. Compiled with the tests only.
package com.example.cibeia

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

@Implements(ContentResolver::class)
class PlatformQueryContentResolver : ShadowContentResolver() {
    @Implementation
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
}

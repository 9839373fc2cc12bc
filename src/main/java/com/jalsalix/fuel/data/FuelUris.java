/*
 * Root content URIs for the fuel provider and a separate session authority.
 */
package com.jalsalix.fuel.data;

import android.net.Uri;

public class FuelUris {
	public static final Uri baseUri = Uri.parse("content://com.jalsalix.fuel");
	public static final Uri sessionBaseUri = Uri
			.parse("content://com.jalsalix.fuel.session");
}

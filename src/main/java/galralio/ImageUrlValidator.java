package galralio;

import android.net.Uri;
import android.text.TextUtils;

public class ImageUrlValidator {

	/**
	 * Rejects empty URLs, the literal string "null", placeholder images
	 * ending in "/_LRG.jpg" and URLs without a host.
	 */
	public static boolean isValidImageUrl(String imageUrl) {
		// A relative or schemeless URL parses with no host, so it is rejected.
		return !TextUtils.isEmpty(imageUrl) && !imageUrl.endsWith("/_LRG.jpg")
		        && !"null".equalsIgnoreCase(imageUrl) && Uri.parse(imageUrl).getHost() != null;
	}
}

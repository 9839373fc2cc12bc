/*
 * AsyncQueryHandler with no completion callbacks, so finished operations go unreported.
 */
package galralio;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;

final class StatusUpdateQueryHandler extends AsyncQueryHandler {

    StatusUpdateQueryHandler(ContentResolver cr) {
        super(cr);
    }

}

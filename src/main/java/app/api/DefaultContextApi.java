/*
 * ApiClient bound to MujiApplication.appContext, which must already be set when it is constructed.
 */
package app.api;

import net.velnebex.passport.android.common.MujiApplication;

public class DefaultContextApi extends ApiClient {
    public DefaultContextApi() {
        super(MujiApplication.appContext);
    }
}

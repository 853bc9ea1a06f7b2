/*
 * Keeps a reference to a NetStoreRegisterFragment as a CartHeaderRequest.HeaderListener; its body
 * adds nothing beyond that reference.
 */
package app.web.client;

import app.api.CartHeaderRequest;

import net.velnebex.passport.android.fragment.web.NetStoreRegisterFragment;

public class NetStoreRegisterCallback implements CartHeaderRequest.HeaderListener {
    public final NetStoreRegisterFragment fragment;
    public NetStoreRegisterCallback(NetStoreRegisterFragment fragment) {
        this.fragment = fragment;
    }

}

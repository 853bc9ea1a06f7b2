/*
 * Stores a fixed MyShopFragment reference so it can be passed where a news-detail listener is
 * expected; it declares no methods of its own.
 */
package myshop.nav;

import app.api.ListenerApi;

import net.velnebex.passport.android.view.fragment.myshop.MyShopFragment;

/**
 * MyShopFragmentへの参照を保持するリスナー。
 */
public class MyShopFragmentHolder implements ListenerApi.NewsDetailListener {

    public final MyShopFragment fragment;

    public MyShopFragmentHolder(MyShopFragment fragment) {
        this.fragment = fragment;
    }
}

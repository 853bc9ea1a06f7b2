/*
 * Container for the sections of a home screen. slots starts with one placeholder object per
 * MyShopViewType value, so its size equals the number of view types. The news, featured news,
 * nearby store and event lists start empty rather than null, while banner, promotion and header
 * stay null until set.
 */
package app.model.home;

import app.myshop.home.MyShopCallback;
import app.myshop.home.MyShopNewsHandler;
import app.myshop.home.MyShopSection;
import app.myshop.home.MyShopViewType;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.model.News;
import net.velnebex.passport.android.model.myshop.Events;
import net.velnebex.passport.android.model.myshop.NearByInfoDigestList;

public class HomeContent {

    public List<Object> slots = new ArrayList<>();
    public List<News> news;
    public List<News> featuredNews;
    public MyShopSection banner;
    public MyShopCallback promotion;
    public List<NearByInfoDigestList> nearbyStores;
    public List<Events> events;
    public MyShopNewsHandler header;

    public HomeContent() {
        for (int i = 0; i < MyShopViewType.values().length; i++) {
            Object o = new Object();
            slots.add(o);
        }
        news = new ArrayList<>();
        news = new ArrayList<>();
        featuredNews = new ArrayList<>();
        nearbyStores = new ArrayList<>();
        events = new ArrayList<>();
    }
}

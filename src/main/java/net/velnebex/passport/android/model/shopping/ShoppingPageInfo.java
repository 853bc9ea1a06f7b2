/*
 * Builds ten lists from one page object, each element parsed by its own model's parse: maintenance
 * strings, special articles, search results, five banner sections through parseBanners, category
 * nodes and service links. The constructor runs parse and only prints a JSONException. A bad
 * element therefore leaves the lists before it filled and the ones after it null. toJson returns
 * the received object.
 */
package net.velnebex.passport.android.model.shopping;

import app.model.JsonModel;
import app.model.category.CategoryNode;
import app.model.category.ServiceLink;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shopping page: one list per section. A missing key gives an empty list.
 */
public class ShoppingPageInfo extends JsonModel {

    public List<String> maintenanceMessages;
    public List<SpecialArticle> specialArticles;
    public List<SearchResultProductList> searchResultLists;
    public List<ShoppingBanner> freeAreaFirst;
    public List<ShoppingBanner> menuBanners;
    public List<ShoppingBanner> freeAreaSecond;
    public List<ShoppingBanner> freeAreaThird;
    public List<ShoppingBanner> serviceAdvertisings;
    public List<CategoryNode> categoryNodes;
    public List<ServiceLink> serviceLinks;

    public JSONObject json;

    public ShoppingPageInfo(JSONObject json) {
        try {
            parse(json);
        } catch (Exception e) {
            // parse() throws JSONException without declaring it; anything else passes through
            if (!(e instanceof JSONException)) {
                // Rethrowing the caught Exception compiles because the try body declares no
                // checked exceptions, so the compiler knows only unchecked ones can reach here.
                throw e;
            }
            // After a JSONException the object stays partly filled, and the caller gets no sign of
            // it besides the printed stack trace.
            e.printStackTrace();
        }
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @SneakyThrows
    @Override
    public void parse(JSONObject json) {
        this.json = json;
        JSONArray array = getJsonArray(json, "maintenance_message_list");
        maintenanceMessages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            maintenanceMessages.add(array.getString(i));
        }
        array = getJsonArray(json, "special_article_list");
        specialArticles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            SpecialArticle article = new SpecialArticle();
            // getJSONObject throws when an element is not an object; through @SneakyThrows that
            // stops parse and leaves every later section unset.
            article.parse(array.getJSONObject(i));
            specialArticles.add(article);
        }
        array = getJsonArray(json, "search_result_list");
        searchResultLists = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            SearchResultProductList product = new SearchResultProductList();
            product.parse(array.getJSONObject(i));
            searchResultLists.add(product);
        }
        // Each banner section gets its own new list from parseBanners, so sections never share
        // contents.
        freeAreaFirst = parseBanners(json, "free_area_first_list");
        menuBanners = parseBanners(json, "menu_banner_list");
        freeAreaSecond = parseBanners(json, "free_area_second_list");
        freeAreaThird = parseBanners(json, "free_area_third_list");
        serviceAdvertisings = parseBanners(json, "service_advertising_list");
        array = getJsonArray(json, "category_list");
        categoryNodes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            CategoryNode node = new CategoryNode();
            node.parse(array.getJSONObject(i));
            categoryNodes.add(node);
        }
        array = getJsonArray(json, "service_link_list");
        serviceLinks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ServiceLink link = new ServiceLink();
            link.parse(array.getJSONObject(i));
            serviceLinks.add(link);
        }
    }

    @SneakyThrows
    public final List<ShoppingBanner> parseBanners(JSONObject json, String key) {
        JSONArray array = getJsonArray(json, key);
        List<ShoppingBanner> banners = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ShoppingBanner banner = new ShoppingBanner();
            banner.parse(array.getJSONObject(i));
            banners.add(banner);
        }
        return banners;
    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }
}

package app.myshop.home;

/**
 * @description define the page to present
 * with their initial display order
 * <ul>
 *     <li>UPPER_ARTICLE : Upper news</li>
 *     <li>FOLLOW_SHOP_NEARBY_INFO : Follow shop nearby info</li>
 *     <li>FOLLOW_SHOP_EVENT : Follow shop event</li>
 *     <li>LOWER_ARTICLE : Lower news</li>
 *     <li>BOTTOM_VIEW : Bottom footer</li>
 * </ul>
 * <p>
 * see {@link MyShopAdapter#getItemViewType}
 */
public enum MyShopViewType {
    /**
     * These values double as RecyclerView view types and match the positions in
     * MyShopAdapter.getItemViewType. They must stay distinct.
     */
    UPPER_ARTICLE(0),
    FOLLOW_SHOP_NEARBY_INFO(1),
    FOLLOW_SHOP_EVENT(2),
    LOWER_ARTICLE(3),
    BOTTOM_VIEW(4);

    public int viewType;

    /**
     * Constructor
     *
     * @param value
     */
    MyShopViewType(int value) {
        this.viewType = value;
    }

    /**
     * Gets the view type of item
     *
     * @return viewType
     */
    public int getViewType() {
        return this.viewType;
    }
}

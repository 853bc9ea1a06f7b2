package app.myshop.home;

/**
 * Callback implemented by the my shop screen.
 */
public interface MyShopCallback {
}

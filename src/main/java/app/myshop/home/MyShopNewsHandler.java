package app.myshop.home;

/**
 * Handler for news clicks, implemented by the my shop screen.
 * See {@link NewsAdapter}
 */
public interface MyShopNewsHandler {
}

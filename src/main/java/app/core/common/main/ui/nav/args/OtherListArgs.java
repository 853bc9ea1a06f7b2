package app.core.common.main.ui.nav.args;

/**
 * Navigation arguments of other_list_web_view and product_list_web_view: web_view_url (required,
 * non-null). OtherListWebViewFragment reads it from the bundle itself, with this class's loader.
 */
public class OtherListArgs {
}

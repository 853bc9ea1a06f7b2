package app.lib.core.common.view.shopping.card;

import app.model.category.Subcategory;

/**
 * Told when a subcategory card of the CMS category list is tapped. The card opens its page
 * itself, so a listener may leave this empty.
 */
public interface CategoryListener {
    default void onCategorySelected(Subcategory subcategory) {
    }
}

/*
 * An empty interface that declares no methods, constants or nested types.
 */
package app.myshop.home;

public interface MyShopSection {
}

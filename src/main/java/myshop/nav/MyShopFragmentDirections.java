/*
 * Empty class; the nearby-info action takes an instance as a constructor argument.
 */
package myshop.nav;

public class MyShopFragmentDirections {
}

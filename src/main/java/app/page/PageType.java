/*
 * Page kinds, each holding a fixed int code from 0 to 4 in declaration order.
 */
package app.page;

public enum PageType {

  OtherList(0),
  OtherDetail(1),
  ProductList(2),
  ProductDetail(3),
  SettingProcess(4);

  public int type;

  private PageType(int value) {
    type = value;
  }

  public int getType() {
    return type;
  }
}

/*
 * Plain holder pairing a type code with a label and a code. ItemKind supplies the type codes: 0
 * for CATEGORY and 1 for SKU.
 */
package app.model;

public class ItemRef {

    public int type;
    public String label;
    public String code;

    public ItemRef(int type, String label, String code) {
        this.type = type;
        this.label = label;
        this.code = code;
    }

    public enum ItemKind {

        CATEGORY(0),
        SKU(1);

        public int type;

        ItemKind(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}

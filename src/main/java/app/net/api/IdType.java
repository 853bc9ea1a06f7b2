/*
 * Maps each kind of user ID to the short code string returned by getIdType; LINE and LINE2 have
 * distinct codes "L" and "L2".
 */
package app.net.api;

/**
 * ユーザーIDの列挙クラス
 *
 */
public enum IdType {
    /**
     * バーコードID
     */
    BARCODE("A"),
    /**
     * メールID
     */
    MAIL("N"),
    /**
     * カードID
     */
    CARD("C"),
    /**
     * LineID
     */
    LINE("L"),
    /**
     * LineID
     */
    LINE2("L2"),
    /**
     * 電話
     */
    TELEPHONE("T"),
    /**
     * FACE_BOOK
     */
    FACE_BOOK("FACEBOOK"),
    /**
     * apple
     */
    APPLE("apple"),
    /**
     * google
     */
    GOOGLE("google"),
    ;

    public String idType;

    IdType(String type) {
        this.idType = type;
    }

    public String getIdType() {
        return idType;
    }
}

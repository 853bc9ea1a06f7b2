/*
 * Enumerates the kinds of account link, unlink and alert actions. Each constant carries a numeric
 * code and a Japanese description, read through public fields or getters.
 */
package app.common;

/**
 * アカウント連携処理の種類を表す列挙型
 */
public enum AccountLinkType {
    /**
     * Codes run 1 to 10 in declaration order, so each equals ordinal() plus one; keep codes unique
     * when adding constants.
     */
    LOGIN(1, "LINEアカウント以外の連携"),
    LINK_LINE(2, "LINEアカウントの連携"),
    UNLINK_DIALOG_MEMBER(3, "ネットストアアカウントの連携解除"), //ネットストアアカウントの連携解除
    UNLINK_DIALOG_TWITTER(4, "Twitterアカウントの連携解除"), //Twitterの連携解除
    UNLINK_DIALOG_CARD(5, "MUJICard情報の連携解除"), //MUJICardの連携解除
    UNLINK_DIALOG_LINE(6, "LINEアカウントの連携解除"), //LINEアカウントの連携解除
    RESTORE_LINE_ALERT(7, "LINEアカウントが他のpassportIDに紐づけ済み時のアラート表示"),
    UNLINK_DIALOG_FACE_BOOK(8,"FaceBookアカウントの連携解除"), //FaceBookの連携解除
    UNLINK_DIALOG_GOOGLE(9,"Googleの連携解除"), //Googleの連携解除
    UNLINK_DIALOG_APPLE(10,"Appleの連携解除"); //Appleの連携解除

    // int用の変数を作成
    public int code;
    public String requestName;

    // コンストラクタを作成
    private AccountLinkType(int aCode,String aName){
        code = aCode;
        requestName = aName;
    }

    // intのゲッターを作成
    public int getCode() {
        return code;
    }
    // stringのゲッターを作成
    public String getRequestName() {
        return requestName;
    }
}

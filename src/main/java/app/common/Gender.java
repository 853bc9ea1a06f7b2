/*
 * Lists the gender values, each holding a string equal to its constant name, read through
 * getGenderName.
 */
package app.common;

/**
 * 性別の種類を表す列挙型
 */
public enum Gender {
    Male("Male"),
    Female("Female"),
    Unknown("Unknown");

    // 性別の種類を表す文字列
    public String genderName;

    // 性別の種類を表す文字列を保持するコンストラクタ
    private Gender(String genderName) {
        this.genderName = genderName;
    }

    // 性別の種類を表す文字列のゲッター
    public String getGenderName() {
        return genderName;
    }
}

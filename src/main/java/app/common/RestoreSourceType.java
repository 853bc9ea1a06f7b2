/*
 * Lists external restore sources, each with a setting string.
 */
package app.common;

/**
 * 外部媒体名の種類を表す列挙型
 */
public enum RestoreSourceType {
    /**
     * NetStore maps to "Netstore", not its constant name, so read restoreSettingName rather than
     * name().
     */
    NetStore("Netstore"),
    MUJICard("MUJICard"),
    Line("Line"),
    Facebook("Facebook"),
    Twitter("Twitter"),
    Apple("Apple"),
    Google("Google");

    public String restoreSettingName;

    private RestoreSourceType(String restoreSettingName) {
        this.restoreSettingName = restoreSettingName;
    }

    public String getRestoreSettingName() {
        return restoreSettingName;
    }
}

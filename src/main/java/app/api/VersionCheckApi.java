/*
 * Decides whether the installed app must be updated. It reads the cached general list, finds the
 * "config" list and takes option1 of its "requiedversion" item as the required version.
 * compareVersions then checks that against the installed versionName. The listener given at
 * construction hears onUpdateRequired or onUpToDate, and the application's isInitialized flag is
 * set to match. Errors, failures, an empty required version or a failed package lookup all count
 * as up to date.
 */
package app.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Iterator;

import app.image.RequestParams;
import app.model.JsonModel;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.model.GeneralList;

import org.json.JSONObject;

public class VersionCheckApi extends PagedLoader<GeneralList> {

    /**
     * Exactly one of these methods is called for each load result handled by the loader listener.
     */
    public interface VersionCheckListener {
        void onUpToDate();

        void onUpdateRequired();
    }

    /**
     * Compares the versions number by number between the dots and returns a negative value when
     * version1 is lower. Each component's leading digits are read, so a suffix such as "-beta" is
     * ignored; missing components count as zero. For example, 1.2.10 is lower than 1.3.
     */
    public int compareVersions(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // replaceAll("\\D.*", "") keeps only the leading digits, so "0-rc1" becomes "0" and
            // "beta" becomes "", read as 0. For example, "2.0-rc1" against "2" compares 2 with 2,
            // then 0 with 0, and returns 0. A run of digits too long for a long makes parseLong
            // throw NumberFormatException.
            String p1 = i < parts1.length ? parts1[i].trim().replaceAll("\\D.*", "") : "";
            String p2 = i < parts2.length ? parts2[i].trim().replaceAll("\\D.*", "") : "";
            long n1 = p1.isEmpty() ? 0 : Long.parseLong(p1);
            long n2 = p2.isEmpty() ? 0 : Long.parseLong(p2);
            if (n1 != n2) {
                return n1 < n2 ? -1 : 1;
            }
        }
        return 0;
    }

    public VersionCheckApi(Context context) {
        super(context);
    }

    /**
     * Installs a PagedLoader listener that turns load results into VersionCheckListener calls;
     * without this constructor no listener is set here.
     */
    public VersionCheckApi(Context context, final VersionCheckListener listener) {
        super(context);
        this.listener = new PagedLoader.LoadListener() {
            @Override
            public void onSuccess(JSONObject object) {
                boolean updateRequired;
                String requiredVersion = VersionCheckApi.this.getRequiredVersion();
                if (!TextUtils.isEmpty(requiredVersion)) {
                    try {
                        // Versions are compared component by component.
                        String installed = VersionCheckApi.this.ownContext.getPackageManager().getPackageInfo(VersionCheckApi.this.ownContext.getPackageName(), 128).versionName;
                        // An update is required only when the installed version is strictly lower;
                        // equal versions count as up to date.
                        updateRequired = VersionCheckApi.this.compareVersions(installed, requiredVersion) < 0;
                    } catch (PackageManager.NameNotFoundException e) {
                        updateRequired = false;
                    }
                } else {
                    updateRequired = false;
                }
                if (updateRequired) {
                    // isInitialized is set true when an update is required and false otherwise,
                    // before the listener is called.
                    MujiApplication.instance.isInitialized = true;
                    VersionCheckListener versionCheckListener = listener;
                    if (versionCheckListener != null) {
                        versionCheckListener.onUpdateRequired();
                    }
                } else {
                    MujiApplication.instance.isInitialized = false;
                    VersionCheckListener versionCheckListener = listener;
                    if (versionCheckListener != null) {
                        versionCheckListener.onUpToDate();
                    }
                }
            }

            @Override
            public void onError(int i) {
                VersionCheckListener versionCheckListener = listener;
                if (versionCheckListener != null) {
                    versionCheckListener.onUpToDate();
                }
            }

            @Override
            public void onFail(PagedLoader<?> loader) {
                VersionCheckListener versionCheckListener = listener;
                if (versionCheckListener != null) {
                    versionCheckListener.onUpToDate();
                }
            }
        };
    }

    /**
     * When several "requiedversion" items exist, the last one wins; returns null when there is no
     * config list, it is empty, or no item matches. findConfigList runs up to three times here,
     * and each run reads the cache again.
     */
    public String getRequiredVersion() {
        GeneralList configList = findConfigList();
        String requiredVersion = null;
        if (configList != null && findConfigList().items.size() > 0) {
            for (GeneralItem item : findConfigList().items) {
                if (item.code.equals("requiedversion")) {
                    requiredVersion = item.option1;
                }
            }
        }
        return requiredVersion;
    }

    @Override
    public RequestParams newParams() {
        Context context = this.ownContext;
        return new AuthParams(context).buildSavedParams();
    }

    @Override
    public String apiPath() {
        // Uses the general list URL, the same URL that sendRequest treats as a success when the
        // result code is 40001.
        Context context = this.ownContext;
        return new ApiUrls(context).getGeneralListUrl();
    }

    /**
     * Returns the first cached list whose masterCategory is "config", or null; loadCachedItems
     * must not return null.
     */
    public GeneralList findConfigList() {
        Iterator<GeneralList> iterator = loadCachedItems().iterator();
        while (iterator.hasNext()) {
            GeneralList generalList = iterator.next();
            if (generalList.masterCategory.equals("config")) {
                return generalList;
            }
        }
        return null;
    }

    @Override
    public String buildQueryUrl(String url, RequestParams requestParams) {
        return apiPath() + "forVersionCheck";
    }

    @Override
    public JsonModel newItem() {
        return new GeneralList();
    }

    @Override
    public String listKey() {
        return "masterList";
    }
}

/*
 * Asks the user to confirm removing one favourite event and, on confirmation, sends a request that
 * sets its favourite flag to "0", handing the reply to the adapter's shared callback. The event
 * and its ID are fixed when the adapter binds the row. If the row is rebound before the user
 * answers, the request and the later pendingEvent assignment still refer to that same item.
 * Cancelling, pressing back or tapping outside the dialog sends nothing.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.net.favorite.FavoriteEventRequest;
import app.image.RequestParams;

import app.util.TextBuilder;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.favorite.FavoriteEvent;

/*
 * お気に入りイベント削除ボタンをクリックしたときに呼ばれるクリックリスナー
 */
public class EventDeleteClickListener implements View.OnClickListener {

    /*
     * お気に入りイベントのアダプタ
     */
    public final FavoriteEventAdapter adapter;


    /*
     * お気に入り登録したイベント
     */
    public final FavoriteEvent event;


    /*
     * お気に入りイベントのID
     */
    public final String eventId;

    public EventDeleteClickListener(FavoriteEventAdapter a, FavoriteEvent favoriteEvent, String eventId) {
        adapter = a;
        event = favoriteEvent;
        this.eventId = eventId;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder =new AlertDialog.Builder(adapter.context);
        builder.setMessage(adapter.context.getString(R.string.favorite_delete_button_message))
                .setCancelable(true)
                .setPositiveButton(adapter.context.getString(R.string.favorite_delete_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        FavoriteEventRequest request = new FavoriteEventRequest(adapter.context);
                        ApiUrls apiUrls = new ApiUrls(request.context);
                        // The URL is the static base URL, then the path for the Event server at
                        // API v1, then the api_update_favorite_event resource appended by
                        // TextBuilder.
                        StringBuilder urlBuilder = new StringBuilder().append(ApiUrls.baseUrl)
                                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Event, ApiUrls.ApiVersion.v1));
                        String url = TextBuilder.appendResource(ApiUrls.context, R.string.api_update_favorite_event, urlBuilder);
                        // お気に入りフラグを外すリクエストを送信する
                        RequestParams params = new AuthParams(request.context).buildSavedParams();
                        // event_id comes from this listener's own field, not from the adapter's
                        // list, so it always matches the captured event.
                        params.params.put("event_id", eventId);
                        params.params.put("favorite_flag", "0");
                        // The reply stores its own event in pendingEvent just before callback
                        // handles a success. Cancelling leaves pendingEvent untouched.
                        request.sendRequest(url, new DeleteReplyCallback(adapter.callback, new Runnable() {
                            @Override
                            public void run() {
                                adapter.pendingEvent = event;
                            }
                        }), params, false);
                    }
                }) .setNegativeButton(adapter.context.getString(R.string.favorite_delete_button_cancel), null);
        // Only the positive button acts; the negative button has no listener and just closes the
        // dialog.
        builder.create().show();

    }


}

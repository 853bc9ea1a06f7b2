/*
 * Picks the first back-facing camera when the fragment is created and closes the activity if there
 * is none, then builds a BarcodeScanner for that camera and the current display rotation and adds
 * it to the layout. Each resume reports the page to IdentityTracker and starts scanning. Each
 * pause releases the camera and clears the scanner's callbacks and pending runnables. When a
 * barcode is detected, the frame animation plays and, 500 ms later, a
 * MultipleChoiceProductWebFragment opens with the decoded text as its jan_code argument.
 */
package net.velnebex.passport.android.fragment.search.product;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.zxing.Result;

import app.util.IdentityTracker;
import app.model.analytics.AnalyticsParams;
import app.barcode.BarcodeScanner;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.fragment.web.MultipleChoiceProductWebFragment;

public class ScanBarcodeFragment extends MujiBaseFragment {
    /**
     * Index handed to BarcodeScanner in onCreateView; it stays 0 when no back camera is found.
     */
    public int cameraId = 0;
    /**
     * Created in onCreateView; onResume and onPause dereference it, so they rely on the view
     * having been built first.
     */
    public BarcodeScanner scanView = null;

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.page_title_scan_barcode));
        showBackButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        boolean exists = false;
        // Cameras are checked in index order and the loop stops at the first back-facing one; with
        // a front camera at 0 and a back camera at 1, cameraId becomes 1.
        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                // 背面カメラが見つかったのでカメラ ID を保存する
                cameraId = camIdx;
                exists = true;
                break;
            }
        }
        // 背面カメラが無い場合は画面を閉じる
        if (!exists) {
            // finish only asks the activity to close; onCreate still returns normally with
            // cameraId left at 0.
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LayoutInflater inflate = getActivity().getLayoutInflater();
        View view = inflate.inflate(R.layout.scan_barcode, container, false);

        scanView = new BarcodeScanner(
                getActivity(),
                view.findViewById(R.id.barcode_scan_area),
                getActivity().getWindowManager().getDefaultDisplay().getRotation(),
                cameraId
                );

        // バーコードの検出をリッスンするハンドラ
        scanView.setScanBarcodeListener(new BarcodeScanner.ScanListener() {
            @Override
            public void onBarcodeDetected(final Result result) {
                // 画面が既に破棄されている場合は何もしない
                if (getActivity() == null) {
                    return;
                }
                if (getView() == null) {
                    return;
                }

                // バーコードスキャン成功時のエフェクト
                AnimationDrawable animation = (AnimationDrawable)
                        getView().findViewById(R.id.barcode_frame).getBackground();
                // The barcode_frame background must be an AnimationDrawable, or the cast throws
                // ClassCastException.
                animation.start();

                // Navigation is posted 500 ms later on a Handler created on the calling thread, so
                // the success animation is visible before the product page replaces this screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("jan_code", result.getText());
                        // The key is present but holds null, so the product fragment's containsKey
                        // check succeeds and its category list comes back null rather than an
                        // empty list.
                        bundle.putStringArrayList("all_category_string", null);
                        bundle.putString("product_name", "");
                        bundle.putString("share_url", "");
                        final MultipleChoiceProductWebFragment fragment =
                                new MultipleChoiceProductWebFragment();
                        ScanBarcodeFragment.openProductFragment(ScanBarcodeFragment.this, fragment, bundle);
                    }
                }, 500);
            }
        });
        ConstraintLayout barcodeLayout = (ConstraintLayout)view.findViewById(R.id.barcode_layout);
        barcodeLayout.addView(scanView);
        return view;
    }

    @Override
    public void onResume() {
        // Trackerにページ情報をセット
        Context context = getContext();
        IdentityTracker identityTracker = new IdentityTracker(context);
        identityTracker.trackState(
                this.getActivity(),
                this.getString(R.string.page_name_search_barcode),
                new AnalyticsParams()
                );
        super.onResume();

        // Scanning restarts on every resume because onPause tears down the camera and the
        // scanner's runnables.
        scanView.startScanning();
    }

    /**
     * 画面から離れる際に呼び出される
     */
    @Override
    public void onPause() {
        super.onPause();

        // カメラへの接続を解除する
        Camera camera = scanView.camera;
        // The preview is stopped and the callback detached before release, so no further frames
        // arrive for a camera that has been released; nulling the field marks it as gone for the
        // next cycle.
        if (camera != null) {
            camera.stopPreview();
            scanView.camera.setPreviewCallback(null);
            scanView.camera.release();
            scanView.camera = null;
        }
        scanView.focusCallback = null;
        scanView.previewCallback = null;
        // removeCallbacks matches by instance, so each runnable is removed before its reference is
        // cleared; in the other order the pending posts would stay queued.
        scanView.getHandler().removeCallbacks(scanView.focusRunnable);
        scanView.focusRunnable = null;
        scanView.getHandler().removeCallbacks(scanView.scanRunnable);
        scanView.scanRunnable = null;
    }

    /**
     * Static helper the anonymous Runnable uses to reach openFragment through the owning fragment;
     * the two extra arguments are passed as null.
     */
    public static void openProductFragment(ScanBarcodeFragment owner, Fragment fragment, Bundle bundle) {
        owner.openFragment(fragment, bundle, null, null);
    }
}

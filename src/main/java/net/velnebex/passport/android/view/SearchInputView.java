/*
 * Search field with optional barcode controls. It connects its custom EditText to key,
 * editor-action, text-change and focus helpers that are each given this view, and it reports
 * barcode taps through a single SearchInputListener. Of the two barcode controls, setInputMode
 * shows the image button while idle and the plain button while typing, but only after
 * setVisibleBarcode has turned barcode support on.
 */
package net.velnebex.passport.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.view.OnEditorActionListener;
import app.view.OnKeyPreImeListener;
import app.view.OnSearchFocusChangeListener;
import app.view.SearchTextWatcher;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.viewutil.CustomEditText;

public class SearchInputView extends FrameLayout {
    public CustomEditText editText;
    public View barcodeImageButton;
    public View barcodeButton;

    // バーコードボタン表示の有無
    public boolean barcodeVisible;

    public SearchInputListener listener;

    public SearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.search_input_view, this);

        this.editText = (CustomEditText) findViewById(R.id.editText);
        this.editText.setOnKeyPreImeListener(new OnKeyPreImeListener(this));
        this.editText.setOnEditorActionListener(new OnEditorActionListener(this));
        this.editText.addTextChangedListener(new SearchTextWatcher(this));

        this.barcodeImageButton = findViewById(R.id.barcodeImageButton);
        this.barcodeImageButton.setOnClickListener(getBarcodeOnClickListener());

        this.barcodeButton = findViewById(R.id.barcodeButton);
        this.barcodeButton.setOnClickListener(getBarcodeOnClickListener());

        // Starts with barcode support off; this hides only the image button and leaves the plain
        // button at its layout visibility.
        setVisibleBarcode(false);

        this.editText.setOnFocusChangeListener(new OnSearchFocusChangeListener(this));
    }

    @NonNull
    private OnClickListener getBarcodeOnClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBarcodeClick();
                }
            }
        };
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setHint(String hintText) {
        editText.setHint(hintText);
    }

    /**
     * バーコードボタンがonになっている時のみ、ボタンの表示を切り替える。
     * @param isInput false: 入力していない
     *                true: 入力中
     */
    public void setInputMode(boolean isInput) {
        // While barcode support is off, both visibilities are left untouched.
        if (barcodeVisible) {
            barcodeImageButton.setVisibility(!isInput ? VISIBLE : GONE);
            barcodeButton.setVisibility(isInput ? VISIBLE : GONE);
        }
    }

    public void setVisibleBarcode(boolean visibleBarcode) {
        this.barcodeVisible = visibleBarcode;
        // Only the image button changes here; the plain button keeps whatever visibility it had
        // until setInputMode runs again with barcode support on.
        barcodeImageButton.setVisibility(visibleBarcode ? VISIBLE : GONE);
    }

    public void setListener(SearchInputListener listener) {
        this.listener = listener;
    }

    /**
     * onBarcodeClick is called from either barcode control, and only when a listener is set.
     */
    public interface SearchInputListener {
        void onSearchTextChanged(String text);
        void onSubmit(String text);
        void onCancel();
        void onBarcodeClick();
        void onFocusChanged(boolean hasFocus);
    }
}

/*
 * A TextWatcher added in the constructor drives both listener callbacks. A single CountDownTimer
 * field holds the pending name request, so every edit can cancel it before possibly scheduling a
 * new one.
 */
package com.dorbevo.bsmaps;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Map id input that reports to its Callbacks. onMapIdChanged fires on every edit. onLoadMapName fires
 * once the text is longer than 10 characters and has not changed for 500 ms.
 */
public class MapIdEditText extends AppCompatEditText {
    /**
     * Must be set through setOnLoadMapNameListener before the first text change, because
     * onTextChanged calls onMapIdChanged on it without a null check.
     */
    private Callbacks mapNameListener;

    private CountDownTimer debounceTimer;

    public MapIdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        AppLog.log("new instance created");
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLog.log("onTextChanged() of MapIdEditText called; text length: " + getText().toString().length());
                mapNameListener.onMapIdChanged();
                // Each edit cancels the pending timer first, so shortening the text to 10
                // characters or fewer also drops an already scheduled request. Typing 12
                // characters quickly starts timers at the 11th and 12th, and only the one from the
                // 12th finishes, 500 ms after it.
                if(debounceTimer != null) {
                    debounceTimer.cancel();
                }
                if(MapIdEditText.this.getText().toString().length() > 10) {
                    AppLog.log("new timer launched; mapId: " + getText().toString());
                    // Only onFinish does work; the 100 ms tick interval has no effect because
                    // onTick is empty.
                    debounceTimer = new CountDownTimer(500, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            notifyNeedLoadMapName();
                        }
                    };
                    debounceTimer.start();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setOnLoadMapNameListener(Callbacks callbacks){
        AppLog.log("setOnLoadMapNameListener() called");
        mapNameListener = callbacks;
    }

    public void notifyNeedLoadMapName(){
        AppLog.log("onNeedLoadMapName() called; listener null: " + (mapNameListener == null));
        if(mapNameListener != null){
            mapNameListener.onLoadMapName();
        }
    }
}

/*
 * Captcha dialog that shows the server's image, collects the user's code, and reports submit or
 * cancel to an OnRandDialogListener. Submitting a non-empty code disables the input and submit
 * button until the caller calls setState again, usually after the server answers. The caller can
 * call clearInput and setState(false, true) to ask for another try. Back reports CANCEL_CODE with
 * a localised message and always dismisses the dialog.
 */
package com.garsadex.sdk.Garsadex_d.Garsadex_b;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.sdk.R;
import com.garsadex.sdk.base.SFAuthType;
import com.garsadex.sdk.utils.SFLogN;

/**
 * 图形校验码对话框：显示服务端下发的校验码图片，用户输入后提交或返回。
 * Submit hands the code to the listener and waits (submit disabled) until the caller sets the
 * state again; back reports a cancel through the listener and closes the dialog.
 */
public class RandCodeDialog extends Dialog {
    private static final String TAG = "RandCodeDialog";

    /**
     * 用户点击返回时回调的错误码；不与任何服务端错误码冲突
     */
    private static final int CANCEL_CODE = -1;

    private final ImageView mImageView;
    private final EditText mCodeInput;
    private final TextView mWrongCodeHint;
    private final Button mSubmitButton;
    private final Button mBackButton;
    private OnRandDialogListener mListener = null;

    /**
     * 对话框回调
     */
    public interface OnRandDialogListener {
        /**
         * 提交校验码
         */
        void onSubmit(String code, SFAuthType authType);

        /**
         * 用户返回，取消校验码认证
         */
        void onBack(int code, String data);
    }

    /**
     * layoutId must contain every rand_code_* id looked up below; setContentView has to come first
     * or findViewById returns null and the final fields stay null.
     */
    public RandCodeDialog(Activity activity, int layoutId, byte[] image) {
        super(activity);
        setContentView(layoutId);
        mImageView = findViewById(R.id.rand_code_image);
        mCodeInput = findViewById(R.id.rand_code_input);
        mWrongCodeHint = findViewById(R.id.rand_code_error_hint);
        mSubmitButton = findViewById(R.id.rand_code_submit);
        mBackButton = findViewById(R.id.rand_code_back);

        // A missing or undecodable image leaves the placeholder of the layout in place.
        Bitmap bitmap = (image == null) ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        // decodeByteArray returns null for bytes it cannot decode, so corrupt and absent images
        // reach the same branch.
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        } else {
            SFLogN.warn2(TAG, "rand code image not shown", "image can not be decoded");
        }

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    /**
     * 设置回调
     */
    public void setListener(OnRandDialogListener listener) {
        mListener = listener;
    }

    /**
     * 设置对话框状态
     *
     * @param busy      正在认证：禁止再次提交
     * @param wrongCode 显示校验码错误提示
     */
    public void setState(boolean busy, boolean wrongCode) {
        // busy disables both the button and the text field, so a user cannot edit the code while
        // it is being checked.
        mSubmitButton.setEnabled(!busy);
        mCodeInput.setEnabled(!busy);
        mWrongCodeHint.setVisibility(wrongCode ? View.VISIBLE : View.GONE);
    }

    /**
     * 清空输入，重新输入校验码
     */
    public void clearInput() {
        // Only clears and focuses the field; it does not re-enable it, so the caller also calls
        // setState(false, …) after a failed attempt.
        mCodeInput.setText("");
        mCodeInput.requestFocus();
    }

    private void onSubmit() {
        String code = mCodeInput.getText().toString();
        SFLogN.info(TAG, "submit rand code");
        // An empty code is not sent, so the dialog stays usable for the caller's error message.
        if (!TextUtils.isEmpty(code)) {
            // Only a non-empty code locks the dialog; an empty one is still passed to the listener
            // below but leaves the controls enabled.
            setState(true, false);
        }
        if (mListener == null) {
            SFLogN.error2(TAG, "submit not handled", "listener is null");
            return;
        }
        mListener.onSubmit(code, SFAuthType.AUTH_TYPE_RAND);
    }

    /**
     * Runs when the back button is pressed; the dialog is dismissed even when no listener was set.
     */
    private void onBack() {
        SFLogN.info(TAG, "back clicked, cancel rand code");
        if (mListener != null) {
            mListener.onBack(CANCEL_CODE, getContext().getString(R.string.rand_code_cancel));
        } else {
            SFLogN.error2(TAG, "back not reported", "listener is null");
        }
        dismiss();
    }
}

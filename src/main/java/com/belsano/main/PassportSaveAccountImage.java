/*
 * Shows a dialog listing a username, password and support contact, and on confirm saves a picture
 * of that layout to the device. The confirm handler first tries the system image gallery; if any
 * step throws, saveImagePermission writes a PNG to the public Downloads folder instead, requesting
 * storage permission first when needed. Resource ids are resolved by name at runtime through
 * GetResourceIDUtils rather than generated R constants. The dismiss override forwards closing to
 * the caller's onLister, and this path is reached from the cancel button, the success path and the
 * permission callbacks.
 */
package com.belsano.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsano.XXPermissions.OnPermission;
import com.belsano.XXPermissions.XXPermissions;
import com.belsano.helper.utils.GetResourceIDUtils;
import com.belsano.helper.utils.NBUtils;
import com.belsano.helper.utils.ViewSaveUtils;
import com.belsano.ui.dialog.BaseDialog;
import com.belsano.ui.dialog.PromptDialog;
import com.belsano.ui.toast.ToastUtil;

import java.util.List;

public class PassportSaveAccountImage extends BaseDialog {

    /**
     * The constructor's context cast to Activity; used for string lookups, the prompt dialog and
     * the permission request.
     */
    private Activity sContext;
    private LinearLayout saveImage;
    private Button cancelBt;
    private Button determineBt;
    private Button userNameBt;
    private Button passWordBt;
    private Button qqBt;
    private TextView tv_title;
    private String userName;
    private String passWord;
    /**
     * Notified from the dismiss override each time this dialog is dismissed.
     */
    private  onLister onLister;
    private final static String TAG = "PassportSaveAccountImage";


    public PassportSaveAccountImage(Context context, String userName, String passWord, onLister onLister) {
        super(context);
        // The cast requires an Activity; passing any other Context fails here with
        // ClassCastException at construction.
        sContext= (Activity) context;
        this.userName = userName;
        this.passWord = passWord;
        this.onLister = onLister;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by resource name, so the layout must define
        // ll_save_image, btn_cancel, btn_determine, btn_user, btn_pwd, btn_qq and tv_title under
        // exactly these names.
        setContentView(GetResourceIDUtils.getResourceId(sContext, "layout", "passport_save_account_image"));
        saveImage = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "ll_save_image"));
        cancelBt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_cancel"));
        determineBt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_determine"));
        userNameBt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_user"));
        passWordBt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_pwd"));
        qqBt = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "btn_qq"));
        tv_title = findViewById(GetResourceIDUtils.getResourceId(sContext, "id", "tv_title"));
        // Each label is a localized prefix string followed by the raw value, so the username and
        // password appear unmasked on screen and in the saved image.
        userNameBt.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_username")) + userName);
        passWordBt.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_password")) + passWord);
        qqBt.setText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_kefu_qq")) + ConstSDK.KEFU_QQ);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

            }
        });
        determineBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title gets the app name, black colour and 18 sp size before the capture
                // below; these changes are not reverted on either outcome.
                tv_title.setText(NBUtils.getAppName(sContext));
                tv_title.setTextColor(Color.BLACK);
                tv_title.setTextSize(18);
                try {
                    // Renders ll_save_image to a bitmap, inserts it into MediaStore images with no
                    // title or description, and parses the returned content URI string.
                    Bitmap bitmap = ViewSaveUtils.viewConversionBitmap(saveImage);
                    String url = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, null, null);
                    Uri uri = Uri.parse(url);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The success toast and dismissal run only if every step above completes
                    // without throwing.
                    ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_saved_account_image")));
                    dismiss();
                }catch(Exception e){
                    // Saving to the gallery failed; fall back to saving a file, which needs storage permission
                    saveImagePermission();
                }

            }
        });
    }

    /**
     * Builds the prompt up front. If both storage permissions are already granted, the PNG is
     * written directly and the prompt is never shown; otherwise the prompt is shown and its right
     * button starts the permission request.
     */
    private void saveImagePermission() {
        PromptDialog promptDialog = new PromptDialog(sContext).
                setTitleText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_prompt"))).
                setPromptText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_prompt_save_get_permission"))).
                setLeftBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_cancel"))).
                setRightBtnText(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_ok"))).
                setViewWidth(290);
        if (XXPermissions.hasPermission(sContext, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                // The file name is "nb" plus the raw username, e.g. username abc123 gives
                // Download/nbabc123.png in public external storage.
                ViewSaveUtils.saveView(sContext, saveImage, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/nb" + userName + ".png");
                dismiss();
                promptDialog.dismiss();
                ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_saved_account_image")));
            } catch (Exception e) {
                // On this branch a failure only shows a toast; the dialog stays open so the user
                // can try again.
                ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_saveFailed")));
            }
        } else {
            promptDialog.setDialogClickListener(new PromptDialog.onLister() {
                @Override
                public void leftBtnCallback() {
                    ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_save_permission_failed")));
                }

                @Override
                public void rightBtnCallback() {
                    // Asks for read and write storage together; the result arrives in one of the
                    // two callbacks below.
                    XXPermissions.with(sContext)
                            .constantRequest()
                            .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request(new OnPermission() {
                                @Override
                                public void noPermission(List<String> denied, boolean quick) {
                                    // On denial this dialog closes first, then the quick flag
                                    // chooses between the refused and the failed message.
                                    dismiss();
                                    if (quick) {
                                        ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_save_permission_refused")));
                                    } else {
                                        ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_save_permission_failed")));
                                    }
                                }

                                @Override
                                public void hasPermission(List<String> granted, boolean all) {
                                    // Saving happens only when all requested permissions were
                                    // granted; with a partial grant nothing is saved and no toast
                                    // is shown.
                                    if (all) {
                                        try {
                                            ViewSaveUtils.saveView(sContext, saveImage, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/nb" + userName+ ".png");
                                            ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_saved_account_image")));
                                        } catch (Exception e) {
                                            ToastUtil.showShortToastCenter(sContext.getString(GetResourceIDUtils.getResourceId(sContext, "string", "nb_toast_save_failed")));
                                        }

                                    }
                                    // Closes the dialog whether or not the save ran or succeeded.
                                    dismiss();
                                }
                            });
                }
            }).show();
        }
    }

    /**
     * Implemented by the caller to react when the dialog closes.
     */
    interface onLister {
        void dismissCallback();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the base dismissal on every call, so the caller's listener is notified for
        // cancel, success and each permission outcome.
        onLister.dismissCallback();
    }
}
